/*
 * Shows a device's stored events one at a time in a swipeable pager, each with its time, its
 * picture and, when it has one, its recorded video clip. onCreate reads the starting offset and
 * category, wires the buttons and pager, and then showFirstEvent finds that event in the list of
 * all categories. Each page change goes through showEvent into showEventInfo, which fills the
 * shared fields (event, event_key_id, record_key_id, record_index, videoPath) that the play,
 * download, export and delete buttons read. Camera answers for missing pictures and video
 * downloads arrive on callbacks and are posted to handler, so views are changed only on the
 * handler's thread. Deleting an event recounts the list and moves to a neighbour, or closes the
 * screen when none is left.
 */
package com.fendavex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.adapter.EventPagerAdapter;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.easyring.R;
import com.fendavex.listener.IDownloadListener;
import com.fendavex.listener.IRespondListener;
import com.fendavex.utils.Pub;

import java.io.File;
import java.util.List;
import java.util.Map;

public class EventViewerActivity extends BaseActivity {
	
	/**
	 * Position of the shown event within the list for event_category; the pager's pages use the
	 * same positions.
	 */
	private int _offset = 0;
	/**
	 * 0 selects every category; showFirstEvent switches to it after locating the starting event.
	 */
	private int event_category = 0;
	private String videoPath = null;
	/**
	 * -1 marks that the shown event has no record row; delete_event and the download-finish
	 * message check it.
	 */
	private int record_key_id = -1;
	private int event_key_id = -1;
	private int record_index = 0;

	
	private ImageView imageEvent;
	private ImageView imageDown;
	private ImageView imagePlay;
	private ImageView imageLocalPlay;
	private ImageView imageNext;
	private ImageView imagePrev;
	private TextView textTime;
	private boolean turnImage = true;
	private View viewRecord = null;
	private View viewDown = null;
	private ViewPager viewPager = null;
	private EventPagerAdapter pagerAdapter = null;
	private ImageView imageSetAs = null;
	private ImageView imageDelete = null;
	
	private List<Integer> eventTypelist = null;
	private Map<String, String> event = null;
	
	private static final int MESSAGE_DOWN_PROGRESS = 1;
	private static final int MESSAGE_DOWN_FINISH = 2;
	private static final int MESSAGE_QUERY_EVENT = 3;
	/**
	 * Number of events in the current list, recomputed only in showFirstEvent and delete_event,
	 * and used by showEvent for the "n / total" title.
	 */
	private int count;
	ViewPager.OnPageChangeListener onEventPageChange = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int pos) {
			// The pager is already on this page after a swipe, so it is not moved again.
			showEvent(pos, false);
			
		}
		
	};
	
	Handler handler = new Handler() {
		// Callbacks from the camera reach the views only through these messages, which run on the
		// handler's looper.
		public void handleMessage(Message msg) {
			Bundle b = null;
			switch(msg.what){
			case MESSAGE_DOWN_PROGRESS:
				b = msg.getData();
				int cur = b.getInt("cur");
				int total = b.getInt("total");
				// Bytes become megabytes: cur 524288 of total 2097152 shows " 0.50M / 2.00M" and "
				// 25.0%".
				float curSize = (float)cur/(1024*1024);
				float totalSize = (float)total/(1024*1024);
				TextView text = findViewById(R.id.text_down_text);
				text.setText(String.format(" %.2fM / %.2fM", curSize, totalSize));
				text = findViewById(R.id.text_down_percent);
				text.setText(String.format(" %.1f%%", 100f*curSize/totalSize));
				break;
			case MESSAGE_DOWN_FINISH:
				b = msg.getData();
				String fileName = b.getString("fileName");
				// The row is chosen by the record key captured when the download began (arg1), not
				// by the record shown now.
				RecordTable.update(EventViewerActivity.this, msg.arg1, fileName);
				viewDown.setVisibility(View.GONE);
				// An event swiped to meanwhile keeps its own buttons and video.
				if (msg.arg1 != record_key_id)
					break;
				imagePlay.setVisibility(View.GONE);
				imageDown.setVisibility(View.GONE);
				imageLocalPlay.setVisibility(View.VISIBLE);
				videoPath = fileName;
				break;
				
			case MESSAGE_QUERY_EVENT:
				pagerAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_viewer);
		setCustomActionBar(false, true);
		Intent it = getIntent();
		if(it != null){
			_offset = it.getIntExtra("offset", 0);
			event_category = it.getIntExtra("event_category", 0);
		}
		
		imageEvent = findViewById(R.id.image_event);
		imageDown = findViewById(R.id.image_record_down);
		imagePlay = findViewById(R.id.image_record_play);
		imageLocalPlay = findViewById(R.id.image_record_local_play);
		viewPager = findViewById(R.id.viewpager);
		textTime = findViewById(R.id.text_time);
		viewRecord = findViewById(R.id.layout_record);
		viewDown = findViewById(R.id.layout_down);
		imageSetAs = findViewById(R.id.image_set_as);
		imageDelete = findViewById(R.id.image_delete);
		setListener();
		
		turnImage = true;
		pagerAdapter = new EventPagerAdapter(this, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTurnImage();
			}
		});
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(onEventPageChange);
		// Ten-pixel gap between neighbouring pages.
		viewPager.setPageMargin(10);
		// showFirstEvent sets the adapter's condition and the pager position, so it needs both set
		// up first.
		showFirstEvent();
	}
	
	
	
	void setListener(){		
		
		imageEvent.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTurnImage();
			}
		});
		
		imagePlay.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				remotePlayRecord();
				
			}
		});
		
		imageLocalPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playRecord();
			}
		});
		
		imageSetAs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				media_scan();
			}
		});
		
		imageDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delete_event();
			}
		});
		
	}
	
	
	private void showFirstEvent(){
		
		// The offset from the intent counts within the launching category's list, so that list is
		// used to find the starting event.
		eventTypelist = Pub.getEventTypeList(event_category);
		event = EventTable.getAt(this,
				deviceDid, eventTypelist, _offset);
		int evtType = EventTable.getEventType(event);
		// The title and event_category set here are replaced below once the event is placed in the
		// all-categories list.
		if(evtType == 1)
		{
			showTitle("MOTION");
			event_category = 2;
		}else
		{
			showTitle("RING");
			event_category = 1;
		}
		
		// browse across all event categories
		event_category = 0;
		
		showEventInfo(event);		
		eventTypelist = Pub.getEventTypeList(event_category);
		// The starting event's key finds its position in the all-categories list, e.g. the third
		// motion event may be the seventh event overall, giving _offset 6 and the title "7 /
		// count".
		int kid = EventTable.getKeyID(event);
		_offset = EventTable.getOffset(this,
				deviceDid, eventTypelist, kid);
		// The adapter gets the same device and category before the pager moves, so page positions
		// match _offset.
		pagerAdapter.setCondition(deviceDid, event_category);
		viewPager.setCurrentItem(_offset);
		count = EventTable.count(this, deviceDid, eventTypelist);
		showTitle(String.format("%d / %d", (_offset+1), count));
		Log.i("Event", "id:"+kid+" offset:"+_offset);
		
	}
	private void showEvent(int offset, boolean movePager){	
		// A negative offset resets to the first position without redrawing anything.
		if(offset < 0){
			_offset = 0;
			return;
		}
		_offset = offset;
		List<Integer> eventTypelist = Pub.getEventTypeList(event_category);
		event = EventTable.getAt(this, deviceDid,
				eventTypelist, _offset);
		if(event != null)
			showEventInfo(event);
		else{
			// When no event exists at the offset, this falls back to the last event in the list.
			_offset = EventTable.count(this, deviceDid, eventTypelist)-1;
			event = EventTable.getAt(this, deviceDid,
					eventTypelist, _offset);
		}
		// Only callers whose pager is not already on the page, such as delete_event, move it, with
		// animation.
		if(movePager)
			viewPager.setCurrentItem(_offset, true);
		showTitle(String.format("%d / %d", (_offset+1), count));
	}
	
	private void showEventInfo(Map<String, String> event){
		String picpath = EventTable.getPicturePath(event);
		
		if(TextUtils.isEmpty(picpath))
		{
			// picture not downloaded yet: ask the camera for it
			// The callback keeps this event's file id, whatever event is shown when it answers.
			final int file_id = EventTable.getFileID(event);
			int event_index = EventTable.getEventIndex(event);
			camera.queryEvent(Pub.getPhotoPath(this), event_index, new IRespondListener() {
				
				@Override
				public void OnResult(String did, int requestID, Object obj) {
					Log.i("Event", String.format("onEvent index: %d file: %s ", requestID, obj.toString()));
					// A negative requestID leaves the table unchanged, but the pager is refreshed
					// in both cases.
					if(requestID >= 0)
						EventTable.Update(EventViewerActivity.this, did, file_id, requestID, obj.toString());
					handler.sendEmptyMessage(MESSAGE_QUERY_EVENT);
				}
			});
			
		}
		event_key_id = EventTable.getKeyID(event);
		int evttime = EventTable.getEventTime(event);
		textTime.setText(Pub.getEventTimeText(evttime));
		// The video path and record key are reset first, so an event without a record keeps
		// nothing from the previous event for the buttons to use.
		videoPath = null;
		
		record_key_id = -1;
		record_index = EventTable.getRecordIndex(event);
		
		if(record_index >= 0)
		{		
			viewRecord.setVisibility(View.VISIBLE);
			int file_id = EventTable.getFileID(event);
			Map<String, String> record = RecordTable.get(this, deviceDid, file_id, record_index);
			TextView textRecordPeriod = findViewById(R.id.text_record_period);
			record_key_id = RecordTable.getKeyID(record);
			videoPath = RecordTable.getVideoPath(record);
			int duration = RecordTable.getDuration(record);
			// Duration in seconds shown as mm:ss, e.g. 125 gives "02:05".
			textRecordPeriod.setText(String.format("%02d:%02d", (duration / 60), (duration % 60)));
			
			if(RecordTable.getHaveLocal(record) == 1){
				imagePlay.setVisibility(View.GONE);
				imageDown.setVisibility(View.GONE);
				imageLocalPlay.setVisibility(View.VISIBLE);
			}else{
				imagePlay.setVisibility(View.VISIBLE);
				imageDown.setVisibility(View.VISIBLE);
				imageLocalPlay.setVisibility(View.GONE);
				// The listener reads the record_index field at tap time, which each showEventInfo
				// call sets for the event being shown.
				imageDown.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						downRecord(record_index);
						
					}
				});
			}
		}else{
			viewRecord.setVisibility(View.GONE);		
		}
	}
	private void showTurnImage()
	{
		// Taps on the event image and on any pager page both arrive here.
		turnImage = !turnImage;
	}
	
	private void downRecord(final int index){	
		viewDown.setVisibility(View.VISIBLE);
		// The file belongs to this event's record, whatever event is shown when it is done.
		final int key = record_key_id;
		
		// Progress and the finished file name come back on the listener and are forwarded as
		// handler messages.
		camera.queryRecord(Pub.getVideoPath(this), index, 0,  new IDownloadListener() {
			
			@Override
			public void OnResult(String did, int requestID, String file) {
				Message msg = new Message();
				msg.what = MESSAGE_DOWN_FINISH;
				msg.arg1 = key;
				Bundle b = new Bundle();
				b.putString("fileName", file);
				msg.setData(b);
				handler.sendMessage(msg);
			}
			
			@Override
			public void OnProgress(String file, int cur, int total) {
				Message msg = new Message();
				msg.what = MESSAGE_DOWN_PROGRESS;
				Bundle b = new Bundle();
				b.putInt("cur", cur);
				b.putInt("total", total);
				msg.setData(b);
				handler.sendMessage(msg);
				
			}
		});
	}
	
	private void playRecord(){
		Intent it = new Intent(EventViewerActivity.this, MediaViewerActivity.class);
		// videoPath is the local file taken from the record row or set when a download finishes.
		it.putExtra("filepath", videoPath);
		startActivity(it);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	private void remotePlayRecord(){
		Intent it = new Intent(EventViewerActivity.this, PlayBackActivity.class);
		it.putExtra("device_did", deviceDid);
		// Remote playback needs only the device and the record index, not a local file.
		it.putExtra("record_index", record_index);
		startActivity(it);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * Asks the media scanner to index the picture and the video so other apps can find them; the
	 * success toast is shown even when no event is loaded.
	 */
	private void media_scan(){
	if(event != null)
	{
		String picpath = EventTable.getPicturePath(event);
		if(picpath != null)
		sendBroadcast(new Intent(
		         Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
		           .parse("file://" + picpath)));
		
		if(videoPath != null)
		sendBroadcast(new Intent(
		Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
		 .parse("file://" + videoPath)));
		
		}
		
		showToast(R.string.export_success);
	}
	
	private void delete_event(){
		if(event != null)
		{
			String picpath = EventTable.getPicturePath(event);
			
			if(picpath != null)
			{
				// Files are removed before the table rows, while the picture path is still read
				// from the loaded event map.
				File file = new File(picpath);
				if(file.exists())
					file.delete();
			}
			
			if(videoPath != null)
			{
				File file = new File(videoPath);
				if(file.exists())
					file.delete();
			}
			
			if(record_key_id >= 0)
			RecordTable.Delete(this, record_key_id);
			
			if(event_key_id >= 0)
			EventTable.Delete(this, event_key_id);
		
			showToast(R.string.delete_sucss);
		}
		
		// Recounts with eventTypelist, which covers all categories after showFirstEvent.
		count = EventTable.count(this, deviceDid, eventTypelist);
		
		if(count > 0)
		{
			// With five events, deleting the last one (offset 4) leaves count 4, so the offset
			// moves to 3; otherwise the next event slides into the same offset.
			if(_offset >= count)
			_offset --;
			
			pagerAdapter.notifyDataSetChanged();
			showEvent(_offset, true);
		}else
			finish();
	}
}
