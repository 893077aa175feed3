/*
 * Lists recording plan slots, each shown as a begin-end time and the days it covers. addPlan wraps
 * one slot-value pair in its own map, and getView takes that map's value and decodes it. removeAll
 * empties the list without notifying the view, so the caller refreshes it.
 */
package com.fendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendavex.easyring.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recording plan slots. Each entry of sdtiming holds one pair, slot number to plan value, packed as
 * AddSchduleActivity saves it: bits 0-10 begin minute, bits 12-22 end minute, bits 24-30 days
 * (bit0 Saturday, bit1 Sunday ... bit6 Friday).
 */
public class SchduleAdapter extends BaseAdapter {

	/**
	 * Indexed by day bit: index 0 is Saturday and index 6 is Friday, matching the packing above.
	 */
	private static final int[] DAYS = {R.string.saturday, R.string.sunday, R.string.monday,
			R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday};

	public List<Map<Integer, Integer>> sdtiming = new ArrayList<Map<Integer, Integer>>();
	private Context context = null;
	private LayoutInflater _inflater;

	public SchduleAdapter(Context context) {
		this.context = context;
		_inflater = LayoutInflater.from(context);
	}

	public void addPlan(int key, int value) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(key, value);
		sdtiming.add(map);
	}

	public void removeAll() {
		sdtiming.clear();
	}

	@Override
	public int getCount() {
		return sdtiming.size();
	}

	@Override
	public Object getItem(int position) {
		return sdtiming.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_schdule, null);
			holder = new ViewHolder();
			holder.textTime = convertView.findViewById(R.id.text_schdule_time);
			holder.textDays = convertView.findViewById(R.id.text_schdule_days);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each map holds the single entry addPlan put in it; the slot key is not used for display.
		int value = sdtiming.get(position).values().iterator().next();
		// Each 11-bit field holds up to 2047, enough for the 1440 minutes of a day. Example: begin
		// 480 and end 1020 show as 08:00-17:00.
		int begin = value & 0x7FF;
		int end = (value >> 12) & 0x7FF;
		holder.textTime.setText(String.format("%02d:%02d-%02d:%02d", begin / 60, begin % 60, end / 60, end % 60));

		// Listed from Sunday (bit1) to Saturday (bit0).
		StringBuilder days = new StringBuilder();
		// i runs from 1 to 7, so i % 7 visits bits 1 to 6 and then 0. A day field of 3 (bits 0 and
		// 1) prints Sunday, then Saturday.
		for (int i = 1; i <= 7; i++) {
			if (((value >> 24) & (1 << (i % 7))) != 0) {
				days.append(context.getString(DAYS[i % 7])).append(' ');
			}
		}
		holder.textDays.setText(days.toString().trim());

		return convertView;
	}

	private class ViewHolder {
		TextView textTime;
		TextView textDays;
	}
}
