/*
 * Collects search replies as rows showing name and did. The add, read and count methods share the
 * adapter's lock, so the search thread can add while the list is read. AddCamera does not notify
 * the view; the caller must call notifyDataSetChanged to show new rows.
 */
package com.fendavex.adapter;

import android.app.Activity;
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
 * Devices found by a search, one row each with keys "device_name" and "device_did". AddCamera is
 * called from the search thread for every reply, so it skips a did already listed.
 */
public class SearchListAdapter extends BaseAdapter {

	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private LayoutInflater _inflater;

	public SearchListAdapter(Activity context) {
		_inflater = LayoutInflater.from(context);
	}

	/**
	 * Scans linearly by did. A later reply for the same did is dropped even if its name differs,
	 * so the first name stays. did must not be null, since equals is called on it.
	 */
	public synchronized void AddCamera(String mac, String deviceName, String did) {
		for (Map<String, Object> item : list) {
			if (did.equals(item.get("device_did"))) {
				return;
			}
		}
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("device_name", deviceName);
		item.put("device_did", did);
		list.add(item);
	}

	public synchronized Map<String, Object> getItemContent(int position) {
		return list.get(position);
	}

	@Override
	public synchronized int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Goes through the synchronized getItemContent, so it takes the same lock as AddCamera.
		return getItemContent(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_search_list, null);
			holder = new ViewHolder();
			holder.textName = convertView.findViewById(R.id.text_device_name);
			holder.textDid = convertView.findViewById(R.id.text_device_did);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> item = getItemContent(position);
		holder.textName.setText((String) item.get("device_name"));
		holder.textDid.setText((String) item.get("device_did"));

		return convertView;
	}

	private class ViewHolder {
		TextView textName;
		TextView textDid;
	}
}
