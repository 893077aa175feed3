/*
 * Saves a snapshot of a live video frame as a JPEG and records it in the database. doSnap plays
 * the shutter sound and arms isTakepic. The next OnYUVData call disarms it, converts that YUV420
 * frame to an RGB565 bitmap and passes it to takePicture. takePicture saves it on a new thread,
 * timestamp-named, in the device's snapshot folder. isSavePicture lets only one save run at a
 * time; a frame captured while a save is running stays in bmp and is not written.
 */
package com.fendavex.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakePictureUtil {
	private String deviceDid = null;// 当前设备DID
	private boolean isTakepic = false;// 是否拍照
	private boolean isSavePicture = false;// 是否存储图片到本地
	private Bitmap bmp = null;
	private SoundPool soundPool;
	private DBHelper helper;
	private Activity activity;
	private int string_id_ok = 0;
	private int string_id_fail = 0;

	public TakePictureUtil(Activity activity, String deviceDid, DBHelper helper, int soundResId, int string_id_ok,
			int string_id_fail) {
		this.activity = activity;
		this.deviceDid = deviceDid;
		this.helper = helper;
		this.string_id_ok = string_id_ok;
		this.string_id_fail = string_id_fail;
		// 初始化声音
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.load(activity, soundResId, 1);// 把资源声音加载进来
		isTakepic = false;
	}

	public void doSnap() {
		if (existSdcard()) {
			// Plays sample id 1 at 1% volume on both channels, no loop, normal rate.
			soundPool.play(1, 0.01f, 0.01f, 0, 0, 1);
			// 设置是否截图标志为真
			isTakepic = true;
			try {
				// Blocks the calling thread for 1 s, leaving time for the armed frame to arrive.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 截图
	 * 
	 * @param id
	 * @param data
	 * @param datasize
	 * @param width
	 * @param height
	 */
	public void OnYUVData(String id, byte[] data, int datasize, int width, int height) {
		if (isTakepic) {
			// 设置是否截图标志为false
			isTakepic = false;
			// RGB565 uses 2 bytes per pixel, for example 640 x 480 needs 614,400 bytes.
			byte[] RGB565VideoFrameData = new byte[width * height * 2];
			EVCamera.YUV4202RGB565(data, RGB565VideoFrameData, width, height);
			ByteBuffer Buffer = ByteBuffer.wrap(RGB565VideoFrameData);
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bmp.copyPixelsFromBuffer(Buffer);
			takePicture();
		}

	}

	/**
	 * 播放
	 */
	public void playSound() {
		soundPool.play(1, 0.01f, 0.01f, 0, 0, 1);
	}

	/*
	 * 判断SD卡是否存在
	 */
	private boolean existSdcard() {
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 截图
	 */
	private void takePicture() {
		if (!isSavePicture) {
			isSavePicture = true;
			// The thread saves its own frame: the field may already hold the next one when it ends.
			final Bitmap bitmap = bmp;
			bmp = null;
			new Thread() {
				public void run() {
					savePicToSDcard(bitmap);
				};
			}.start();
		}

	}

	/**
	 * 保存图片到本地
	 * 
	 * @param bitmapData
	 */
	private synchronized void savePicToSDcard(Bitmap bitmapData) {
		// The name has one-second resolution, formatted as yyyyMMddHHmmss.
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = format.format(date);
		FileOutputStream outStream = null;
		try {
			final File file = CommonUtils.snapPathFile(activity, deviceDid);
			File temp = new File(file, fileName + ".jpg");
			outStream = new FileOutputStream(temp);
			// JPEG quality 50. If compress returns false, nothing is added to the database and no
			// toast is shown.
			if (bitmapData.compress(Bitmap.CompressFormat.JPEG, 50, outStream)) {
				outStream.flush();
				// 数据库添加
				helper.createVideoOrPic(deviceDid, temp.getAbsolutePath(), "picture", fileName);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								activity,
								activity.getResources()
										.getString(string_id_ok), Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, activity.getResources().getString(string_id_fail),
							Toast.LENGTH_SHORT).show();
				}
			});
			Log.d("tag", "exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			// Cleared on success and on failure, so the next snapshot can be saved.
			isSavePicture = false;
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
