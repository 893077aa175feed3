/*
 * Lists one device's saved pictures, or its videos when the "category" extra is 3, grouped by date
 * and sorted newest date first. initList reads file paths from DBHelper for deviceDid. It deletes
 * records whose file no longer exists and fills groupList and childMap. onCreate passes those to a
 * single adapter. Each later onStart rebuilds them, pushes them to the adapter, and shows either
 * the list or the empty-text view. Tapping a date opens a grid or video-list screen with that
 * date's paths.
 */
package com.fendavex.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.adapter.DailyPictureListAdapter;
import com.fendavex.adapter.DailyVideoListAdapter;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DailyListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener{
	private String TAG = "LocalPictureActivity";
	
	/**
	 * Keys are the date strings that are also in groupList; each value holds that date's file
	 * paths in the order the cursor returned them.
	 */
	private Map<String, ArrayList<String>> childMap = null;
	private List<String> groupList = null;
	private ListView mListView;
	private DailyPictureListAdapter mAdapter;
	private DailyVideoListAdapter videoAdapter;
	private int category;
	private TextView tvNoPicture;
	private DBHelper helper;
	/**
	 * Shorter side of the display in pixels; the adapters get 3/5 of it, so a 1080x1920 screen
	 * gives wh 1080 and a size of 648.
	 */
	private int wh;
	/**
	 * Lets the first onStart skip the rebuild, since onCreate has just run initList.
	 */
	private boolean startedBefore = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomActionBar(false,true);
		// Has to run before initList, because category decides whether videos or pictures are
		// queried.
		getDataFromOther();
		int w = getWindowManager().getDefaultDisplay().getWidth();
    	int h = getWindowManager().getDefaultDisplay().getHeight();
		wh = w > h ? h : w;
		setContentView(R.layout.local_picture);
		helper = DBHelper.getInstance(this);
		groupList = new ArrayList<String>();
		childMap = new HashMap<String, ArrayList<String>>();
		findView();
		showTitle(deviceName);
		initList();
		// Only one adapter field is ever set, and onStart's null checks depend on that; any
		// category other than 3, including the default 2, means pictures.
		if (category == 3) {
			videoAdapter = new DailyVideoListAdapter(this, groupList, childMap,wh*3/5);
			videoAdapter.setMode(1);
			mListView.setAdapter(videoAdapter);
		} else {
			mAdapter = new DailyPictureListAdapter(this, groupList, childMap,wh*3/5);
			mAdapter.setMode(1);
			mListView.setAdapter(mAdapter);
		}
		mListView.setOnItemClickListener(this);
		Log.d("tag", "onCreate end");
	}
	@Override
	protected void onStart() {
		super.onStart();
		// On later starts the database is read again, so records for removed files drop out before
		// the adapter is updated.
		if(startedBefore){
			initList();
			if(mAdapter != null){
				mAdapter.updateGroup(groupList);
				mAdapter.updateChild(childMap);
				mAdapter.initBmp();
			}
			if(videoAdapter != null){
				videoAdapter.updateGroup(groupList);
				videoAdapter.updateChild(childMap);
			}
		}else{
			startedBefore = true;
		}
		// With no groups the list is hidden and the text view shows the default no-picture text,
		// or the no-video text when category is 3.
		if(groupList.size()>0){
			Log.d("tag", "groupList.size():"+groupList.size());
			mListView.setVisibility(View.VISIBLE);
			tvNoPicture.setVisibility(View.GONE);
		}else{
			mListView.setVisibility(View.GONE);
			if (category == 3) {
				tvNoPicture.setText(R.string.no_video);
			}
			tvNoPicture.setVisibility(View.VISIBLE);
		}
	}
	private void findView(){
		mListView = findViewById(R.id.localpic_listview);
		tvNoPicture =findViewById(R.id.localpic_tv_nopic);
	}
	private void getDataFromOther(){
		category = getIntent().getIntExtra("category", 2);
		Log.d("tag", "strDID:"+deviceDid+" cameraName:"+deviceName);
	}
	/**
	 * Rebuilds groupList and childMap from scratch; tableName must match the queried table so
	 * stale rows are deleted from the right one.
	 */
	private void initList(){
		groupList.clear();
		childMap.clear();
		String tableName;
		Cursor cursor;
		if(category == 3){
			cursor = helper.queryAllVideo(deviceDid);
			tableName = "video";
		}else{
			cursor = helper.queryAllPicture(deviceDid);
			tableName = "picture";
		}
		while(cursor.moveToNext()){
			String path = cursor.getString(cursor.getColumnIndex("filepath"));
			boolean delResult;
			try {
				File imgFile = new File(path);
				// A record whose file is gone is removed from the database and skipped, so it
				// never appears in a group; an exception here is ignored and the path is still
				// grouped.
				if(!imgFile.exists()){
					delResult = helper.deleteVideoOrPicture(deviceDid, path, tableName);
					Log.d(TAG, "delResult:"+delResult);
					continue;
				}
			} catch (Exception e) {
			}
			// The date key comes from the file name only, which is the text after the last slash,
			// e.g. ".../abc.jpg" passes "abc.jpg".
			String strDate = Pub.getDateString(path.substring(path.lastIndexOf("/")+1));
			// The first path for a date creates its group and list; later paths for that date are
			// appended.
			if(!groupList.contains(strDate)){
				groupList.add(strDate);
				ArrayList<String>arr = new ArrayList<String>();
				arr.add(path);
				childMap.put(strDate, arr);
				continue;
			}
			childMap.get(strDate).add(path);
		}
		cursor.close();
		// newest date first
        Collections.sort(groupList,new Comparator<String>(){      
            @Override      
            public int compare(String lhs, String rhs) {
            	// Arguments are swapped for descending string order, so dates sort newest first
            	// only as far as their strings sort by time; the paths within a date are not
            	// reordered.
            	return rhs.compareTo(lhs);  
            }      
        }); 
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row position indexes groupList directly, so it relies on the adapter showing groups in
		// groupList order.
		String strDate = groupList.get(position);
		ArrayList<String>arr = childMap.get(strDate);
		Intent intent = new Intent(this,PictureGridActivity.class);
		if(category == 3){
			intent = new Intent(this,VideoListActivity.class);
		}
		intent.putExtra("device_did", deviceDid);
		intent.putExtra("list", arr);
		intent.putExtra("date", strDate);
		intent.putExtra("device_name", deviceName);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	@Override
	public void onClick(View v) {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		groupList.clear();
		groupList = null;
		childMap.clear();
		childMap = null;
		mAdapter = null;
		videoAdapter = null;
		// Closes the helper obtained in onCreate once the screen is gone.
		helper.close();
	}
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 2){
				mAdapter.setOver(true);
			}
			mAdapter.notifyDataSetChanged();
		}
	};
}
