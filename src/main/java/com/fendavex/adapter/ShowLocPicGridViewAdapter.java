/*
 * Holds the pictures of one device for a grid, with a selection flag per cell, and deletes the
 * selected ones. Pictures arrive already decoded through addBitmap. getView only shows them, plus
 * a check box image for status while editable. DelPics removes the files and database rows, then
 * swaps in the remaining list on the main thread.
 */
package com.fendavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Grid of one device's local pictures, one map per cell with "bitmap", "path" and "status" (1
 * selected, 0 not). While editable a cell shows its selection mark.
 */
public class ShowLocPicGridViewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater _inflater;
	/**
	 * Device id used to delete the matching database rows.
	 */
	private String did;
	private ArrayList<Map<String, Object>> arrayPics = new ArrayList<Map<String, Object>>();
	private boolean isEditable = false;

	public ShowLocPicGridViewAdapter(Context context, String did) {
		this.context = context;
		_inflater = LayoutInflater.from(context);
		this.did = did;
	}

	public void addBitmap(Bitmap bmp, String path, int status) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("bitmap", bmp);
		map.put("path", path);
		// Status 1 marks the cell as selected; any other value shows as not selected.
		map.put("status", status);
		arrayPics.add(map);
	}

	public ArrayList<Map<String, Object>> getArrayPics() {
		return arrayPics;
	}

	/**
	 * Deletes the selected pictures, their files and their rows, and returns the pictures that are
	 * left. It runs off the main thread, so the grid's list is replaced on the main thread, ahead
	 * of the caller's notifyDataSetChanged there.
	 */
	public ArrayList<Map<String, Object>> DelPics() {
		DBHelper helper = DBHelper.getInstance(context);
		// Works on a copy, so the grid keeps reading the unchanged list while this runs.
		final ArrayList<Map<String, Object>> left = new ArrayList<Map<String, Object>>(arrayPics);
		// Walks backward so that removing index i leaves the indices still to visit unchanged.
		// Statuses 1, 0, 1 remove index 2, then index 0, and keep the middle picture.
		for (int i = left.size() - 1; i >= 0; i--) {
			Map<String, Object> map = left.get(i);
			if ((Integer) map.get("status") == 1) {
				String path = (String) map.get("path");
				new File(path).delete();
				helper.deleteVideoOrPicture(did, path, "picture");
				left.remove(i);
			}
		}
		// Closed after the loop, once every database delete has run.
		helper.close();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				arrayPics = left;
			}
		});
		// Returned before the posted swap runs; until then arrayPics and getArrayPics still hold
		// every picture.
		return left;
	}

	public void clearAll() {
		arrayPics.clear();
	}

	public void setEditable(boolean editable) {
		isEditable = editable;
	}

	@Override
	public int getCount() {
		return arrayPics.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayPics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.grid_item_picture, null);
			holder = new ViewHolder();
			holder.imagePicture = convertView.findViewById(R.id.image_thumb);
			holder.imageCheck = convertView.findViewById(R.id.image_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = arrayPics.get(position);
		holder.imagePicture.setImageBitmap((Bitmap) map.get("bitmap"));
		holder.imageCheck.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		// The cast expects status to be an Integer, as addBitmap stores it.
		holder.imageCheck.setImageResource((Integer) map.get("status") == 1
				? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
		return convertView;
	}

	private class ViewHolder {
		ImageView imagePicture;
		ImageView imageCheck;
	}
}
