package com.fendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fendavex.camera.CameraList;
import com.fendavex.camera.ICamera;
import com.fendavex.easyring.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per camera in cameraList order, with a check box bound to the camera's "tag_edit_sel".
 */
public class DeviceEditListAdapter extends BaseAdapter {

	private CameraList cameraList = null;
	/** cameraList as of the last notifyDataSetChanged: deletes remove cameras on a worker thread */
	private final List<ICamera> shown = new ArrayList<ICamera>();
	private LayoutInflater _inflater;

	public DeviceEditListAdapter(Context context, CameraList cameraList) {
		this.cameraList = cameraList;
		_inflater = LayoutInflater.from(context);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		shown.clear();
		for (int i = 0; i < cameraList.count(); i++) shown.add(cameraList.getCamera(i));
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_device_edit_list, null);
			holder = new ViewHolder();
			holder.textName = convertView.findViewById(R.id.text_device_name);
			holder.checkSelect = convertView.findViewById(R.id.check_device_sel);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ICamera camera = shown.get(position);
		holder.textName.setText(camera.getName());
		holder.checkSelect.setChecked(Boolean.TRUE.equals(camera.getTag("tag_edit_sel")));
		// A click listener, not a checked-change one, so binding a recycled row writes no tag.
		holder.checkSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				camera.putTag("tag_edit_sel", ((CheckBox) v).isChecked());
			}
		});

		return convertView;
	}

	private class ViewHolder {
		TextView textName;
		CheckBox checkSelect;
	}
}
