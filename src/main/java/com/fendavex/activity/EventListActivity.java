/*
 * Shows a device's history in one of two forms, chosen by EVCamera.isVST on the camera id. For
 * those ids it fetches a record list through RecordQueryUtil, swaps in RecordListAdapter when the
 * query ends, and opens VideoPlayBackActivity on a tap. For other ids it asks EventQueryUtil for
 * events, shows them through EventListAdapter, allows select-and-delete, and opens
 * EventViewerActivity. Query callbacks only post messages, and the handler then updates the list
 * and the pull-to-refresh spinner. Each query is paired with a delayed timeout message so the
 * spinner stops even without a result, and an offline device is polled until it connects.
 */
package com.fendavex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.fendavex.adapter.EventListAdapter;
import com.fendavex.adapter.RecordListAdapter;
import com.fendavex.bean.RecordInfoBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.utils.EventQueryUtil;
import com.fendavex.utils.EventQueryUtil.IEventQueryListener;
import com.fendavex.utils.RecordQueryUtil;
import com.fendavex.utils.RecordQueryUtil.IRecordQueryListener;

public class EventListActivity extends BaseActivity {
	/**
	 * Milliseconds before a pending query's spinner is dropped; the first query for VST ids waits
	 * twice as long.
	 */
	private static final int TIMEOUT = 5000;
	private static final int MESSAGE_WAIT_ONLINE = 1;
	private static final int MESSAGE_QUERY_EVENT = 2;
	private static final int MESSAGE_QUERY_RECORD_FINISH = 3;
	private static final int MESSAGE_TIMEOUT = 4;
	private Button btnSelectAll, btnSelectReverse;
	private Button btnDel;
	private SwipeRefreshLayout swipeLayout;
	private EventListAdapter adapter = null;
	private RecordListAdapter record_adapter = null;
	private ListView listView = null;
	private View viewDelete = null;
	private RecordQueryUtil recordQueryUtil = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
		setCustomActionBar(false, true);
		// Only the event list can be edited, so the edit button is offered for non-VST ids only.
		if(!EVCamera.isVST(camera.getID()))
		{
			showEditButton(true);
		}
		
		showTitle(deviceName);
		
		viewDelete = findViewById(R.id.layout_delete);
		btnSelectAll = findViewById(R.id.button_all);
		btnSelectReverse = findViewById(R.id.button_reverse);
		btnDel = findViewById(R.id.button_delete);
		swipeLayout = findViewById(R.id.layout_swipe);
		listView = findViewById(R.id.list_event);
		adapter = new EventListAdapter(this);
		// This event adapter is installed even for VST ids; it stays until
		// MESSAGE_QUERY_RECORD_FINISH replaces it with record_adapter.
		adapter.setCondition(deviceDid, 0);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		record_adapter = new RecordListAdapter(this);
		
		DBHelper.clearAlarmCount(this, deviceDid);
		
		btnSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.selectAll();
			}
		});
		
		btnSelectReverse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.reverse();
			}
		});
		
		btnDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelect();
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startEventViewer(position);
			}
		});
		
		recordQueryUtil = new RecordQueryUtil(EventListActivity.this, camera);
		
		// A pull starts the same query as the first load, with its own 5 s timeout; when offline
		// the spinner stops at once.
		swipeLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (camera.isConnected()) {
					if(EVCamera.isVST(camera.getID()))
					{
						recordQueryUtil.start(new IRecordQueryListener() {
							@Override
							public void OnFinish(String did, int total) {
								Log.i("event","record count:"+total);
								handler.sendEmptyMessage(MESSAGE_QUERY_RECORD_FINISH);
							}
						});
					}else
					{
						EventQueryUtil.add(EventListActivity.this, camera, false);
					}
					handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, TIMEOUT);
				} else {
					swipeLayout.setRefreshing(false);
				}
			}
		});
		
		if(!EVCamera.isVST(camera.getID()))
		{
			// Event results reach this screen only through this listener, which onDestroy removes
			// again.
			EventQueryUtil.setQueryListener(eventQueryListener);
		}
		if (camera.isConnected()) {
			swipeLayout.setRefreshing(true);
			Log.i("event","EventListActivity add query " + camera);
			if(EVCamera.isVST(camera.getID()))
			{
				recordQueryUtil.start(new IRecordQueryListener() {
					@Override
					public void OnFinish(String did, int total) {
						Log.i("event","record count:"+total);
						handler.sendEmptyMessage(MESSAGE_QUERY_RECORD_FINISH);
					}
				});
			}else
			{
				EventQueryUtil.add(this, camera, false);
			}
		} else {
			// While offline, MESSAGE_WAIT_ONLINE re-posts itself every 2 s until the camera
			// connects or the screen closes.
			handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONLINE, 2000);
		}
		// This first timeout is posted whether the camera is online or not: 10 s for VST ids, 5 s
		// otherwise.
		if(EVCamera.isVST(camera.getID()))
		{
			handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, TIMEOUT*2);
		}else
		{
			handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, TIMEOUT);
		}
	}

	/**
	 * Only callbacks whose id equals deviceDid are acted on; both kinds post MESSAGE_QUERY_EVENT
	 * so the redraw happens in the handler.
	 */
	IEventQueryListener eventQueryListener = new IEventQueryListener() {
		@Override
		public void OnFinish(String id, int total) {
			Log.i("event","OnFinish:" + id + " total:"+total+" id:"+deviceDid);
			if (id.equals(deviceDid)) {
				handler.sendEmptyMessage(MESSAGE_QUERY_EVENT);
			}
		}
		
		@Override
		public void OnEventList(String id, int count) {
			Log.i("event","OnEventList:" + id + " count:"+count);
			if(id.equals(deviceDid)) {
				handler.sendEmptyMessage(MESSAGE_QUERY_EVENT);
			}
		}
		
		@Override
		public void OnEvent(String id, int eventIndex, String picturePath) {
		}
	};

	@Override
	protected void onDestroy() {
		// Later query results are no longer posted to this closed screen.
		EventQueryUtil.setQueryListener(null);
		// The wait for the device and the timeouts end with the screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Redraws the event list each time the screen comes back to the foreground.
		adapter.notifyDataSetChanged();
		super.onResume();
	}
	
	private void deleteSelect() {
		// Deletes the checked rows, then leaves edit mode the same way onDoneClick does.
		adapter.deleteSelect();
		adapter.setEditable(false);
		showDoneButton(false);
		showEditButton(true);
		viewDelete.setVisibility(View.GONE);
	}
	
	@Override
	protected void onEditClick(View v) {
		if(EVCamera.isVST(camera.getID())) return;//回放列表不支持删除
		adapter.setEditable(true);
		showDoneButton(true);
		showEditButton(false);
		viewDelete.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDoneClick(View v) {
		adapter.setEditable(false);
		showDoneButton(false);
		showEditButton(true);
		viewDelete.setVisibility(View.GONE);
	}
	
	protected void startEventViewer(int position) {
		if(EVCamera.isVST(camera.getID()))
		{
			// Taps past the end of the record list are ignored.
			if(position<record_adapter.getCount())
			{
				RecordInfoBean recordInfoBean=(RecordInfoBean)record_adapter.getItem(position);
				String filepath = recordInfoBean.getFileName();
				// The first 14 characters of the file name are passed as the video time; a shorter
				// name makes substring throw.
				String videotime = filepath.substring(0,14);
				
				Intent intent = new Intent(EventListActivity.this, VideoPlayBackActivity.class);
				intent.putExtra("did", camera.getID());
				intent.putExtra("filepath", filepath);
				intent.putExtra("videotime", videotime);
				intent.putExtra("filesize", recordInfoBean.getFileSize());
				Log.i("info", "filepath:"+filepath+"---mess:"+videotime+"---");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}else
		{
			// Non-VST rows open the viewer at the tapped offset within category 0, the category
			// the adapter was set to.
			Intent intent = new Intent(EventListActivity.this, EventViewerActivity.class);
			intent.putExtra("device_did", deviceDid);
			intent.putExtra("event_category", 0);
			intent.putExtra("offset", position);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is built during construction on the main thread, so every case of
			// _handleMessage runs there.
			_handleMessage(msg);
		}
	};
	private void _handleMessage(Message msg) {
		switch (msg.what) {
			// Once connected, this starts the query and breaks; otherwise it re-posts itself and
			// falls into the redraw below, which also drops the spinner.
			case MESSAGE_WAIT_ONLINE:
				if (camera.isConnected()) {
					swipeLayout.setRefreshing(true);
					if(EVCamera.isVST(camera.getID()))
					{
						recordQueryUtil.start(new IRecordQueryListener() {
							@Override
							public void OnFinish(String did, int total) {
								Log.i("event","record count:"+total);
								handler.sendEmptyMessage(MESSAGE_QUERY_RECORD_FINISH);
							}
						});
					}else
					{
						EventQueryUtil.add(EventListActivity.this, camera, false);
					}
					// The spinner shows until the results or the timeout come.
					handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, TIMEOUT);
					break;
				} else {
					handler.sendEmptyMessageDelayed(MESSAGE_WAIT_ONLINE, 2000);
				}
				// fall through while still offline
			case MESSAGE_QUERY_EVENT:
				adapter.notifyDataSetChanged();
				swipeLayout.setRefreshing(false);
				break;
			// The first arrival swaps the list view over to record_adapter; later refreshes reload
			// that same adapter.
			case MESSAGE_QUERY_RECORD_FINISH:
				record_adapter.setRecordList(recordQueryUtil.getRecordList());
				listView.setAdapter(record_adapter);
				swipeLayout.setRefreshing(false);
				break;
			// Only stops the spinner; results that arrive after it still update the list.
			case MESSAGE_TIMEOUT:
				swipeLayout.setRefreshing(false);
				break;
		}
	}
}
