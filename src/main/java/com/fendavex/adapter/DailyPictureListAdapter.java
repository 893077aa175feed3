/*
 * Shows one list row per date: a thumbnail of the date's last path, plus the date with its file
 * count. getView passes that path through thumbPath, which a subclass can override to point at
 * another file, and reads the thumbnail through getThumb's cache. updateGroup and updateChild swap
 * in new data without clearing the cache; only initBmp clears it.
 */
package com.fendavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.easyring.R;
import com.fendavex.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row per date of groups: the newest picture of that date, thumbSize pixels wide, and the
 * date with the number of files. children holds the paths of each date, oldest first.
 */
public class DailyPictureListAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	private List<String> groupList;
	private Map<String, ArrayList<String>> childMap;
	private int thumbSize;
	private int mode;
	private boolean isOver = false;
	/** Thumbnails by file, decoded once until initBmp. */
	private Map<String, Bitmap> bmpMap = new HashMap<String, Bitmap>();

	public DailyPictureListAdapter(Context context, List<String> groups,
			Map<String, ArrayList<String>> children, int thumbSize) {
		_inflater = LayoutInflater.from(context);
		groupList = groups;
		childMap = children;
		this.thumbSize = thumbSize;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setOver(boolean over) {
		isOver = over;
	}

	public void updateGroup(List<String> groups) {
		groupList = groups;
		notifyDataSetChanged();
	}

	public void updateChild(Map<String, ArrayList<String>> children) {
		childMap = children;
		notifyDataSetChanged();
	}

	/** Drops the decoded thumbnails, so the rows read them again from the files. */
	public void initBmp() {
		bmpMap.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.list_item_daily, null);
			holder = new ViewHolder();
			holder.imageThumb = convertView.findViewById(R.id.image_thumb);
			// The width is set once, when a row view is inflated; recycled rows keep it.
			holder.imageThumb.getLayoutParams().width = thumbSize;
			holder.textDate = convertView.findViewById(R.id.text_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String date = groupList.get(position);
		ArrayList<String> paths = childMap.get(date);
		// Every date must map to a non-empty list, or this index is -1.
		Bitmap bitmap = getThumb(thumbPath(paths.get(paths.size() - 1)));
		if (bitmap != null) {
			holder.imageThumb.setImageBitmap(bitmap);
		} else {
			holder.imageThumb.setImageResource(R.mipmap.device_scene);
		}
		// A date with three files reads as the date, two spaces and "(3)".
		holder.textDate.setText(date + "  (" + paths.size() + ")");
		return convertView;
	}

	/** The picture file that stands for path in its row. */
	protected String thumbPath(String path) {
		return path;
	}

	private Bitmap getThumb(String path) {
		if (!bmpMap.containsKey(path)) {
			BitmapFactory.Options op = new BitmapFactory.Options();
			// This first pass reads only the image bounds, not the pixels, to choose a sampling
			// factor.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, op);
			// The factor is the source width over the thumbnail width, at least 1. A picture 1920
			// pixels wide with thumbSize 240 gives 8. An unreadable file (outWidth -1) or one
			// narrower than thumbSize gives 1.
			bmpMap.put(path, CommonUtils.getBitmap(Math.max(1, op.outWidth / thumbSize), path));
		}
		return bmpMap.get(path);
	}

	private class ViewHolder {
		ImageView imageThumb;
		TextView textDate;
	}
}
