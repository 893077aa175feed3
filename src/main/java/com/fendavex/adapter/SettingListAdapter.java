/*
 * Shows a list of strings, one title per row, reading the very list it was given. A caller that
 * adds to that list and then calls notifyDataSetChanged sees the new rows, as SettingWifiActivity
 * does with scan results.
 */
package com.fendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendavex.easyring.R;

import java.util.List;

/**
 * One row per title of a settings list. The list is kept as passed, not copied.
 */
public class SettingListAdapter extends BaseAdapter {

	private List<String> listItems = null;
	private LayoutInflater _inflater;

	public SettingListAdapter(Context context, List<String> listItems) {
		this.listItems = listItems;
		_inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			// A row view is inflated only once; later binds reuse it through the holder tag and
			// replace only the text.
			convertView = _inflater.inflate(R.layout.item_setting_list, null);
			holder = new ViewHolder();
			holder.textTitle = convertView.findViewById(R.id.text_setting_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textTitle.setText(listItems.get(position));

		return convertView;
	}

	private class ViewHolder {
		TextView textTitle;
	}
}
