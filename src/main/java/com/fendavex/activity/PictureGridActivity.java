/*
 * Shows a grid of local pictures whose paths arrive in the "list" extra, and lets the user open
 * one in PictureViewerActivity or select several and delete them. getDataFromOther builds the
 * static arrayList of path/status maps, and the grid adapter keeps a parallel list of maps. The
 * two lists are matched by index, so each selection change writes "status" (0 or 1) into both.
 * ThumbnailThread decodes and scales each file in arrayList order off the main thread, hands it to
 * the adapter, and asks the main-thread handler to refresh the grid. Deletion runs in an AsyncTask
 * and then prunes arrayList to the files that still exist.
 */
package com.fendavex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavex.adapter.ShowLocPicGridViewAdapter;
import com.fendavex.easyring.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PictureGridActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private GridView gridView;
	private Button btnSelectAll;
	private Button btnSelectReverse;
	private Button btnDel;
	private Button btnEdit;
	private int screenWidth;
	private ShowLocPicGridViewAdapter mAdapter;
	private ArrayList<String> pathList;
	private String strDate;
	private String strCameraName;
	/**
	 * True while selection mode is on; it decides whether a tap toggles a selection or opens the
	 * viewer, and whether Back leaves selection mode.
	 */
	private boolean isEditing = false;
	/**
	 * Position of the last long press, or -1. Because onItemLongClick returns false, the grid
	 * still delivers a click when the finger lifts, and onItemClick uses this value to ignore that
	 * one click.
	 */
	private int longPressPosition = -1;
	/**
	 * Running count of selected cells, raised and lowered as cells are toggled and reset to 0 when
	 * a delete starts or selection mode ends.
	 */
	private int seletNum;
	private LinearLayout layoutDel;
	/**
	 * Cleared in onDestroy so ThumbnailThread stops decoding and stops posting refresh messages to
	 * the handler.
	 */
	public boolean bthread = true;
	private Thread thread = null;
	private TextView tvNoPics;
	private ArrayList<Map<String, Object>> delPics = null;
	private ProgressDialog dialog = null;
	private int tag = 1;
	/**
	 * Static, so it outlives this instance. It is also sent whole to the viewer as the "list"
	 * extra, and its index i must match cell i of the adapter.
	 */
	public static ArrayList<Map<String, Object>> arrayList;
	/**
	 * Created on the main thread, so ThumbnailThread can ask for notifyDataSetChanged without touching
	 * the adapter's views from its own thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showlocalpicgrid);
		setCustomActionBar(false, true);
		showEditButton(true);
		// Must run before the adapter and ThumbnailThread are created, because the thread walks
		// arrayList.
		getDataFromOther();

		DisplayMetrics metric = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metric);
		// screenWidth has to be set before the thread starts, since each thumbnail scale is
		// derived from it.
		screenWidth = metric.widthPixels;

		findView();
		setListener();
		mAdapter = new ShowLocPicGridViewAdapter(PictureGridActivity.this,
				deviceDid);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		thread = new ThumbnailThread();
		thread.start();
		// One dialog is built up front and reused for every delete run.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.pict_del_show));
		dialog.setCancelable(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("tag", "onStart  arrayList.size:" + arrayList.size());
		// An empty list leaves nothing to show, so the activity closes itself.
		if (arrayList.size() == 0) {
			finish();
		}
	}

	private void setListener() {
		btnSelectAll.setOnClickListener(this);
		btnSelectReverse.setOnClickListener(this);
		btnDel.setOnClickListener(this);
	}

	private void findView() {
		gridView = findViewById(R.id.gridView1);
		btnSelectAll = findViewById(R.id.button_all);
		btnSelectReverse = findViewById(R.id.button_reverse);
		btnDel = findViewById(R.id.button_delete);
		tvNoPics = findViewById(R.id.localpic_tv_nopic);
		layoutDel = findViewById(R.id.del_bottom_layout);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while selecting only leaves selection mode and clears the adapter's marks.
		// Otherwise the key is handled normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && isEditing) {
			seletNum = 0;
			isEditing = false;
			layoutDel.setVisibility(View.GONE);
			ArrayList<Map<String, Object>> tpList = mAdapter.getArrayPics();
			for (int i = 0; i < tpList.size(); i++) {
				Map<String, Object> tp = tpList.get(i);
				tp.put("status", 0);
			}
			mAdapter.notifyDataSetChanged();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_all:
			// Marks every cell selected in both lists, so seletNum becomes the full adapter count.
			ArrayList<Map<String, Object>> tpList = mAdapter.getArrayPics();
			for (int i = 0; i < tpList.size(); i++) {
				Map<String, Object> tp = tpList.get(i);
				Map<String, Object> item = arrayList.get(i);
				int status = (Integer) tp.get("status");
				if (status != 1) {
					tp.put("status", 1);
					item.put("status", 1);
				}
			}
			seletNum = tpList.size();
			mAdapter.notifyDataSetChanged();
			break;

		case R.id.button_reverse:
			// Flips each cell and counts the ones that end up selected. For example, statuses
			// [1,0,0] become [0,1,1] and seletNum becomes 2.
			ArrayList<Map<String, Object>> tpList1 = mAdapter.getArrayPics();
			seletNum = 0;
			for (int i = 0; i < tpList1.size(); i++) {
				Map<String, Object> tp = tpList1.get(i);
				Map<String, Object> item = arrayList.get(i);
				int status = (Integer) tp.get("status");
				switch (status) {
				case 0:
					seletNum++;
					item.put("status", 1);
					tp.put("status", 1);
					break;
				case 1:
					// 如果已经处于选中状态
					tp.put("status", 0);
					item.put("status", 0);
					break;
				default:
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			break;

		case R.id.button_delete:
			Log.d("tag", "delete");
			seletNum = 0;
			// The dialog is shown before the background work and cancelled after it. All list and
			// view updates happen in onPostExecute on the main thread.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute() {
					dialog.show();
					seletNum = 0;
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... params) {
					// The adapter does the deleting. Its returned list is what onPostExecute
					// inspects to decide the view state.
					delPics = mAdapter.DelPics();

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					dialog.cancel();
					tag = 1;
					// The deleted pictures leave arrayList too, so it stays in step with the grid.
					for (int i = arrayList.size() - 1; i >= 0; i--) {
						// Walking from the end means a removal only shifts entries that have
						// already been checked.
						if (!new File((String) arrayList.get(i).get("path")).exists()) {
							arrayList.remove(i);
						}
					}
					// An empty result from the adapter shows the no-pictures text and leaves
					// selection mode.
					if (delPics.size() == 0) {
						tvNoPics.setVisibility(View.VISIBLE);
						isEditing = false;
						layoutDel.setVisibility(View.GONE);
					} else {
						// 判断是否都没选中了，如果都没选中了，done按钮切换成编辑按钮，隐藏删除栏
						boolean noneSelected = true;
						// The loop stops at the first item still marked 1. Only when none is
						// marked does the screen switch back from done to edit.
						for (int i = 0; i < delPics.size() && noneSelected; i++) {
							Map<String, Object> item = delPics.get(i);
							if ((Integer) item.get("status") == 1) {
								noneSelected = false;
							}
						}
						if (noneSelected) {
							isEditing = false;
							layoutDel.setVisibility(View.GONE);
							showEditButton(true);
							showDoneButton(false);
						}
					}
					mAdapter.notifyDataSetChanged();
					super.onPostExecute(result);
				}

			}.execute();

			break;
		}

	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDate = intent.getStringExtra("date");
		showTitle(strDate);
		strCameraName = intent.getStringExtra("device_name");
		// Each path becomes a map with status 0, so nothing starts out selected.
		pathList = (ArrayList<String>) intent.getSerializableExtra("list");
		arrayList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < pathList.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("path", pathList.get(i));
			item.put("status", 0);
			arrayList.add(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("tag", "onItemClick");
		Log.d("tag", "longPressPosition:" + longPressPosition);
		if (isEditing) {
			// This swallows the click that follows a long press on the same cell, so the press
			// does not toggle the cell twice.
			if (longPressPosition == position) {
				longPressPosition = -1;
				return;
			}
			longPressPosition = -1;
			Map<String, Object> tp = mAdapter.getArrayPics().get(position);
			Map<String, Object> item = arrayList.get(position);
			int status = (Integer) tp.get("status");
			if (status == 0) {
				tp.put("status", 1);
				item.put("status", 1);
				seletNum++;
			} else {
				seletNum--;
				tp.put("status", 0);
				item.put("status", 0);

			}
			mAdapter.notifyDataSetChanged();

			checkSelect();
		} else {
			if (longPressPosition == position) {
				longPressPosition = -1;
				return;
			}
			longPressPosition = -1;
			// The viewer gets the whole list and the tapped index, so it can page through all the
			// pictures starting at this one.
			Intent intent = new Intent(PictureGridActivity.this,
					PictureViewerActivity.class);
			intent.putExtra("device_did", deviceDid);
			intent.putExtra("list", arrayList);
			intent.putExtra("date", strDate);
			intent.putExtra("position", position);
			intent.putExtra("device_name", strCameraName);
			startActivityForResult(intent, 1);
		}
	}

	private void checkSelect() {
		for (int i = 0; i < arrayList.size(); i++) {
			Map<String, Object> item = arrayList.get(i);
			int status = (Integer) item.get("status");
			Log.d("tag", "checkSelect status:" + status);
			if (status == 1) {
				return;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// 停止线程
		bthread = false;
		super.onDestroy();
	}

	/**
	 * Runs once, in arrayList order, so thumbnails are added to the adapter in the same order as
	 * the grid cells.
	 */
	class ThumbnailThread extends Thread {

		@Override
		public void run() {
			for (int i = 0; i < arrayList.size() && bthread; i++) {
				Map<String, Object> item = arrayList.get(i);
				String path = (String) item.get("path");
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				// A file that does not decode keeps its cell, empty, so the grid stays in step with
				// arrayList.
				if (bitmap != null) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					// The thumbnail is scaled to half the screen width, keeping the aspect ratio.
					// For example, with screenWidth 1080 and a 1920-pixel-wide picture, the scale
					// is 1080 / 3840 = 0.28125 and the thumbnail is 540 pixels wide.
					float scaleWidth = (float) screenWidth / (2 * width);
					float scaleHeight = scaleWidth;
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
							matrix, true);
				}
				// A null bitmap is still added, together with its path.
				mAdapter.addBitmap(bitmap, path, 0);
				// Re-checking the flag keeps a refresh from being posted after onDestroy.
				if (bthread) {
					handler.sendEmptyMessage(1);
				}
			}
			super.run();
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press enters selection mode and toggles the pressed cell in both lists.
		longPressPosition = position;
		layoutDel.setVisibility(View.VISIBLE);
		isEditing = true;
		Log.d("tag", "onItemLongClick");
		ArrayList<Map<String, Object>> mList = mAdapter.getArrayPics();
		Map<String, Object> item = arrayList.get(position);
		Map<String, Object> tp = mList.get(position);
		int status = (Integer) tp.get("status");
		Log.d("tag", "status:" + status);

		if (status == 0) {
			seletNum++;
			tp.put("status", 1);
			item.put("status", 1);
		} else {
			seletNum--;
			tp.put("status", 0);
			item.put("status", 0);
		}
		mAdapter.notifyDataSetChanged();

		checkSelect();
		// Returning false lets the grid go on to deliver a click. onItemClick drops that click by
		// using longPressPosition.
		return false;
	}

	/**
	 * 
	 * 删除图片
	 * 
	 * @param path
	 */
	public void delPic(String path, boolean isAll) {
		Log.d("tag", "ShowLocalPicGrid  path:" + path);
		// For a single path, the first matching adapter entry is removed, and the arrayList entry
		// at the same index is removed with it. This relies on both lists being in step.
		if (!isAll) {
			ArrayList<Map<String, Object>> mList1 = mAdapter.getArrayPics();
			for (int i = 0; i < mList1.size(); i++) {
				Map<String, Object> tp = mList1.get(i);
				if (path.equals(tp.get("path"))) {
					tp.clear();
					mList1.remove(i);
					arrayList.remove(i);
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		} else {
			mAdapter.clearAll();
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onEditClick(View view) {
		// Swaps the edit button for done, shows the delete bar and turns on selection mode.
		showEditButton(false);
		showDoneButton(true);
		mAdapter.setEditable(true);
		mAdapter.notifyDataSetChanged();
		layoutDel.setVisibility(View.VISIBLE);
		isEditing = true;
	}

	@Override
	protected void onDoneClick(View view) {
		// Clears the selection mark on every adapter item before leaving selection mode.
		ArrayList<Map<String, Object>> mList = mAdapter.getArrayPics();
		for (int i = 0; i < mList.size(); i++) {
			Map<String, Object> tp = mList.get(i);
			tp.put("status", 0);
		}
		isEditing = false;
		showEditButton(true);
		showDoneButton(false);
		mAdapter.setEditable(false);
		mAdapter.notifyDataSetChanged();
		// show or hide del bottom layout
		layoutDel.setVisibility(View.GONE);
	}
}
