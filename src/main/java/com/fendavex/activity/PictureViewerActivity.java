/*
 * Shows the pictures of the list passed in the intent as swipeable pages, starting at the index
 * given in "position". On every page change, the title shows "current / total" and the time text
 * is derived from the picture's file name.
 */
package com.fendavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.adapter.PicturePagerAdapter;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PictureViewerActivity extends BaseActivity {
	private static final int MESSAGE_DOWN_PROGRESS = 1;
	private static final int MESSAGE_DOWN_FINISH = 2;
	private static final int MESSAGE_QUERY_EVENT = 3;

	private int _offset = 0;
	private int position;
	private int event_category = 0;
	private String videoPath = null;

	private int record_key_id = -1;
	private int event_key_id = -1;
	private int file_id = -1;

	private int record_index = 0;

	private ArrayList<Map<String, Object>> arrayList;
	private boolean turnImage = true;
	private TextView textTime;
	private View viewRecord = null;
	private View viewDown = null;
	private ViewPager viewPager = null;
	private PicturePagerAdapter pagerAdapter = null;
	private ImageView imageSetAs = null;
	private ImageView imageDelete = null;
	private List<Integer> eventTypelist = null;
	private Map<String, String> event = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_viewer);
		setCustomActionBar(false, true);

		Intent intent = getIntent();
		// Without an intent, position stays 0 and arrayList stays null.
		if (intent != null) {
			position = intent.getIntExtra("position", 0);
			arrayList = (ArrayList<Map<String, Object>>) intent
					.getSerializableExtra("list");
		}

		viewPager = findViewById(R.id.viewpager);
		textTime = findViewById(R.id.text_time);
		viewRecord = findViewById(R.id.layout_record);
		viewDown = findViewById(R.id.layout_down);
		imageSetAs = findViewById(R.id.image_set_as);
		imageDelete = findViewById(R.id.image_delete);

		turnImage = true;

		pagerAdapter = new PicturePagerAdapter(this, arrayList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(onEventPageChange);

		// Selecting page 0 when the pager is already on page 0 may not trigger onPageSelected, so
		// showPictureInfo is also called directly for the first page.
		viewPager.setCurrentItem(position);
		
		showPictureInfo(position);

	}

	ViewPager.OnPageChangeListener onEventPageChange = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			showPictureInfo(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	private void delete_event() {
		if (event != null) {
			String picturePath = EventTable.getPicturePath(event);
			if (picturePath != null) {
				File file = new File(picturePath);
				if (file.exists()) {
					file.delete();
				}
			}
			if (videoPath != null) {
				File file = new File(videoPath);
				if (file.exists()) {
					file.delete();
				}
			}
			if (record_key_id >= 0) {
				RecordTable.Delete(PictureViewerActivity.this, record_key_id);
			}
			if (event_key_id >= 0) {
				EventTable.Delete(PictureViewerActivity.this, event_key_id);
			}
			showToast(R.string.delete_sucss);
		}

		int total = EventTable.count(PictureViewerActivity.this, deviceDid,
				eventTypelist);
		if (total > 0) {
			if (_offset >= total) {
				_offset--;
			}

			pagerAdapter.notifyDataSetChanged();
		} else {
			finish();
		}
	}

	private void showPictureInfo(int index) {
		// The title is one-based. Index 0 of 5 pictures gives "1 / 5".
		showTitle(String.format("%d / %d", (index + 1), arrayList.size()));
		
		Map<String, Object> tp = arrayList.get(index);
		String path = (String) tp.get("path");
		// Only the file name after the last "/" is passed on. For "/a/b/x.jpg" that is "x.jpg".
		textTime.setText(Pub.getTimeString(path.substring(path.lastIndexOf("/")+1)));
	}
}
