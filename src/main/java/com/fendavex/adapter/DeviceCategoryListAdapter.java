package com.fendavex.adapter;

import android.content.Context;

import com.fendavex.camera.CameraList;
import com.fendavex.camera.ICamera;

/**
 * Rows of a category tab (events, pictures, videos): every camera in cameraList order, unfiltered,
 * because the tab opens cameraList.getCamera(position).
 */
public class DeviceCategoryListAdapter extends DeviceListAdapter {

	private CameraList cameraList = null;

	public DeviceCategoryListAdapter(Context context, CameraList cameraList, int category) {
		super(context);
		this.cameraList = cameraList;
	}

	@Override
	public ICamera get(int position) {
		return cameraList.getCamera(position);
	}

	@Override
	public int getCount() {
		return cameraList.count();
	}
}
