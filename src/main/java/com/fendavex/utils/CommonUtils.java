package com.fendavex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * File helpers of the play screens: snapshot and record paths, and the last frame kept per device.
 */
public class CommonUtils {

	/** <save path>/Snaps/<did>, created when missing. */
	public static File snapPathFile(Context context, String did) {
		return Pub.snapPathFile(context, did);
	}

	/** <save path>/Records/<did>/<name>.avi */
	public static String recordPathName(Context context, String did, String name) {
		return Pub.recordPathName(context, did, name);
	}

	private static File devicePhotoFile(Context context, String did) {
		return new File(context.getFilesDir(), "device_" + did + ".jpg");
	}

	/** Keeps an RGB565 frame (w x h) as the device's picture. */
	public static void saveDevicePhoto(Context context, String did, byte[] rgb565, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb565));
		try (FileOutputStream out = new FileOutputStream(devicePhotoFile(context, did))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		bitmap.recycle();
	}

	/** The picture saved by saveDevicePhoto, or null. */
	public static Bitmap getDevicePhoto(Context context, String did) {
		return getBitmap(1, devicePhotoFile(context, did).getAbsolutePath());
	}

	/** Decodes a picture file scaled down by inSampleSize; null for an empty or missing path. */
	public static Bitmap getBitmap(int inSampleSize, String path) {
		if (TextUtils.isEmpty(path) || !new File(path).exists()) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
