package com.fendavex.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DailyPictureListAdapter for recordings: a row shows the picture written beside the day's newest
 * recording, same name with ".jpg".
 */
public class DailyVideoListAdapter extends DailyPictureListAdapter {

	public DailyVideoListAdapter(Context context, List<String> groups,
			Map<String, ArrayList<String>> children, int thumbSize) {
		super(context, groups, children, thumbSize);
	}

	@Override
	protected String thumbPath(String path) {
		return path.substring(0, path.lastIndexOf('.')) + ".jpg";
	}
}
