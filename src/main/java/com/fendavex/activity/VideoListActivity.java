/*
 * Shows the recorded videos of the current device as a list and lets the user play one in an
 * outside viewer or mark several and delete them. initList rebuilds both listFileName and the
 * adapter from the DBHelper rows for deviceDid, which comes from BaseActivity, and removes rows
 * whose file is gone. onCreate runs it once, and onStart runs it again on each later return. In
 * edit mode, taps and the bottom buttons change a per-item "status" entry (0 or 1) in the
 * adapter's maps. selectDelete acts on the items marked 1, then reloads the list and leaves edit
 * mode.
 */
package com.fendavex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fendavex.adapter.VideoListAdapter;
import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class VideoListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

    private String TAG = "LocalPictureActivity";
    private DBHelper helper;
    private ListView mListView;
    /**
     * 视频展示适配器
     */
    private VideoListAdapter videoAdapter;
    /**
     * Makes the first onStart skip the reload, because onCreate has just run initList; each later
     * onStart reloads.
     */
    private boolean startedBefore = false;
    private List<String> listFileName;
    private boolean isEditing = false;
    private LinearLayout layoutDelete;
    private Button btnSelectAll,btnSelectReverse,btnDel;
    private int shortSide;

    @SuppressLint({ "NewApi", "ResourceAsColor" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomActionBar(false, true);
        showEditButton(true);
    	int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// Smaller screen side, e.g. 1080x1920 gives 1080.
		shortSide = (screenWidth>screenHeight) ? screenHeight : screenWidth;
        
        setContentView(R.layout.activity_video_list);
        helper = DBHelper.getInstance(this);
        listFileName = new ArrayList<String>();
        findView();
        showTitle(deviceName);
        // The adapter must exist before initList, which calls clearAll and add on it.
        videoAdapter = new VideoListAdapter(this);
        mListView.setAdapter(videoAdapter);

        initList();
        mListView.setOnItemClickListener(this);

        Log.d("tag", "onCreate end");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(startedBefore) {
            initList();
            videoAdapter.notifyDataSetChanged();
        }else {
            startedBefore = true;
        }
        // The list is hidden when no recording is left, e.g. after every file was found missing.
        if(listFileName.size()>0) {
            Log.d("tag", "groupList.size():"+listFileName.size());
            mListView.setVisibility(View.VISIBLE);
        }else {
            mListView.setVisibility(View.GONE);
        }
    }

    private void findView() {
        mListView = findViewById(R.id.list_video);
        
        layoutDelete = findViewById(R.id.del_bottom_layout);
        btnSelectAll = findViewById(R.id.button_all);
        btnSelectReverse = findViewById(R.id.button_reverse);
        btnDel = findViewById(R.id.button_delete);
        
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll();
			}
		});
        btnSelectReverse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectReverse();
			}
		});
        btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDelete();
			}
		});
    }
    
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };

    /**
     * Both collections are cleared first, so repeated calls never duplicate entries.
     */
    private void initList() {
        listFileName.clear();
        videoAdapter.clearAll();
        Cursor cursor = helper.queryAllVideo(deviceDid);
        while(cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex("filepath"));
            // VST 设备的录像文件为 .mp4
            if(EVCamera.isVST(camera.getID())) {
                // For example, "rec_01.avi" becomes "rec_01.mp4", and only the new path is checked
                // and listed.
                path = path.replace(".avi", ".mp4");
            }
            try {
                File videoFile = new File(path);
                // A missing file drops its row from the database and is skipped, so it will not be
                // found again on the next load.
                if(!videoFile.exists()) {
                    // The row keeps the path as stored, before the rewrite.
                    boolean delResult = helper.deleteVideoOrPicture(deviceDid,
                            cursor.getString(cursor.getColumnIndex("filepath")), "video");
                    Log.d(TAG, "delResult:"+delResult);
                    continue;
                }
            } catch (Exception e) {}
            listFileName.add(path);
            videoAdapter.add(path);
        }
        cursor.close();
        // Descending string order, so "b.mp4" comes before "a.mp4"; only listFileName is sorted.
        Collections.sort(listFileName, new Comparator<String>() {
            public int compare(String str1, String str2) {
                return str2.compareTo(str1);
            }
        });
    }    

    private void selectAll() {
        List<Map<String, Object>> list = videoAdapter.getList();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            // Marks every item, including ones already marked.
            map.put("status", 1);
        }
        videoAdapter.notifyDataSetChanged();
	}
    
	private void selectReverse() {
	    List<Map<String, Object>> list = videoAdapter.getList();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            int status = (int) map.get("status");
            // status must be present as an integer; 1 - status turns 0 into 1 and 1 into 0.
            status = 1-status;
            map.put("status", status);
        }
        videoAdapter.notifyDataSetChanged();
	}

	private void selectDelete() {
	    List<Map<String, Object>> list = videoAdapter.getList();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            int status = (int) map.get("status");
            // Only items marked 1 are removed: first the file if it exists, then its database row.
            if(status==1) {
                String path = (String) map.get("path");
                File file = new File(path);
                if(file.exists()) {
                    file.delete();
                }
                boolean result = helper.deleteVideoOrPicture(deviceDid, path, "video");
                if(result) {
                    // The map is emptied only when the row was deleted.
                    map.clear();
                }
            }
        }
        // Rebuilds from the database, so the list shows only rows that still exist.
        initList();
        isEditing = false;
        showEditButton(true);
        showDoneButton(false);
        videoAdapter.setEditable(false);
        videoAdapter.notifyDataSetChanged();
        
        layoutDelete.setVisibility(View.GONE);

	}

	/**
     * 点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
        // In edit mode a tap only changes the item's selection; otherwise the file is opened.
        if(isEditing) {
            videoAdapter.selectItem(position);
        }else {
            String path = videoAdapter.getPath(position);
            
            // The file is shared through a content URI with a read grant; the authority string
            // must match the app's FileProvider declaration.
            Uri uri = FileProvider.getUriForFile(VideoListActivity.this, "com.fendavex.fileprovider", new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	intent.setDataAndType(uri, "video/avi");
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // The back control closes the screen with a slide-out animation.
        finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listFileName.clear();
        listFileName = null;
        videoAdapter = null;
        // The shared helper is closed here, after the activity's own references are dropped.
        helper.close();
    }

	@Override
	protected void onEditClick(View view) {
		showEditButton(false);
		showDoneButton(true);
		// Switching the adapter to editable lets rows show their selection state.
		videoAdapter.setEditable(true);
		videoAdapter.notifyDataSetChanged();
		layoutDelete.setVisibility(View.VISIBLE);
		isEditing = true;
	}

	@Override
	protected void onDoneClick(View view) {
		List<Map<String, Object>> list = videoAdapter.getList();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            // Resets every mark to 0, so no selection carries into the next edit session.
            map.put("status", 0);
        }
		isEditing = false;
        showEditButton(true);
        showDoneButton(false);
        videoAdapter.setEditable(false);
        videoAdapter.notifyDataSetChanged();
        layoutDelete.setVisibility(View.GONE);
	}
}
