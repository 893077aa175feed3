/*
 * Binds cameras to rows: each bind looks the camera up through get, then shows its stored photo or
 * a default image, its name and a status text. getItem also goes through get. A subclass that
 * overrides get and getCount, as DeviceCategoryListAdapter does, therefore changes the rows
 * without touching getView.
 */
package com.fendavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.camera.ICamera;
import com.fendavex.easyring.R;
import com.fendavex.utils.CommonUtils;
import com.fendavex.utils.Pub;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the cameras of the list it was given: the last snapshot, the name and the status text.
 * Row positions are indices in that list.
 */
public class DeviceListAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater _inflater;
	private List<ICamera> list = new ArrayList<ICamera>();

	public DeviceListAdapter(Context context) {
		this.context = context;
		_inflater = LayoutInflater.from(context);
	}

	public void setList(ArrayList<ICamera> list) {
		// Keeps the caller's list itself, not a copy, so the caller's later changes show on the
		// next redraw.
		this.list = list;
		this.notifyDataSetChanged();
	}

	public ICamera get(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_device_list, null);
			holder = new ViewHolder();
			holder.imageDevice = convertView.findViewById(R.id.image_device);
			holder.textName = convertView.findViewById(R.id.text_device_name);
			holder.textStatus = convertView.findViewById(R.id.text_device_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ICamera camera = get(position);
		// The photo is looked up on every bind by camera ID; null falls back to the default image.
		Bitmap photo = CommonUtils.getDevicePhoto(context, camera.getID());
		if (photo != null) {
			holder.imageDevice.setImageBitmap(photo);
		} else {
			holder.imageDevice.setImageResource(R.mipmap.device_scene);
		}
		holder.textName.setText(camera.getName());
		// Pub turns the camera's status value into the shown text.
		holder.textStatus.setText(Pub.getDeviceStatusText(context, camera.getStatus()));

		return convertView;
	}

	private class ViewHolder {
		ImageView imageDevice;
		TextView textName;
		TextView textStatus;
	}
}
