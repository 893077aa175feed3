/*
 * Lists recordings by path with a selection flag per row; new rows start unselected. add and
 * clearAll change the list without notifying the view, while selectItem toggles a flag and
 * redraws. getView derives the name, thumbnail path and time text from the path each time a row is
 * bound.
 */
package com.fendavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.easyring.R;
import com.fendavex.utils.CommonUtils;
import com.fendavex.utils.Pub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local recordings, one map per row with "path" and "status" (1 selected, 0 not). A row shows the
 * picture written beside the file (same name with ".jpg"), the file name and the date and time
 * read from it (yyyyMMddHHmmss), and a checkbox while editable.
 */
public class VideoListAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private boolean isEditable = false;

	public VideoListAdapter(Context context) {
		_inflater = LayoutInflater.from(context);
	}

	public void clearAll() {
		list.clear();
	}

	public void add(String path) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("path", path);
		map.put("status", 0);
		list.add(map);
	}

	/**
	 * Returns the live list, not a copy, so callers see and change the adapter's own rows.
	 */
	public List<Map<String, Object>> getList() {
		return list;
	}

	public void setEditable(boolean editable) {
		isEditable = editable;
	}

	/** Toggles the row's selection. */
	public void selectItem(int position) {
		Map<String, Object> map = list.get(position);
		// Computes 1 minus the flag, so 0 becomes 1 and 1 becomes 0.
		map.put("status", 1 - (Integer) map.get("status"));
		notifyDataSetChanged();
	}

	public String getPath(int position) {
		return (String) list.get(position).get("path");
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.list_item_video, null);
			holder = new ViewHolder();
			holder.checkBox = convertView.findViewById(R.id.checkbox_video);
			holder.imageThumb = convertView.findViewById(R.id.image_thumb);
			holder.textName = convertView.findViewById(R.id.text_file_name);
			holder.textTime = convertView.findViewById(R.id.text_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = list.get(position);
		String path = (String) map.get("path");
		// Takes the text after the last '/'. A path without one is used whole, since lastIndexOf
		// returns -1.
		String name = path.substring(path.lastIndexOf("/") + 1);
		// Replaces the extension with ".jpg": a/b/clip.mp4 gives a/b/clip.jpg. The path needs a
		// '.', or the substring end is -1. The thumbnail is decoded on every bind, with a fixed 4
		// where DailyPictureListAdapter passes its computed width ratio.
		Bitmap bitmap = CommonUtils.getBitmap(4, path.substring(0, path.lastIndexOf('.')) + ".jpg");
		if (bitmap != null) {
			holder.imageThumb.setImageBitmap(bitmap);
		} else {
			holder.imageThumb.setImageResource(R.mipmap.device_scene);
		}
		holder.textName.setText(name);
		// Pub reads the date and time out of the file name.
		holder.textTime.setText(Pub.getDateString(name) + " " + Pub.getTimeString(name));
		holder.checkBox.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		// Checked state is set even while the box is hidden, so a recycled row shows this row's
		// selection when edit mode turns on.
		holder.checkBox.setChecked((Integer) map.get("status") == 1);
		return convertView;
	}

	private class ViewHolder {
		CheckBox checkBox;
		ImageView imageThumb;
		TextView textName;
		TextView textTime;
	}
}
