/*
 * Records encoded camera frames into AVI files through EVAvi on a background thread, while a
 * Handler on the constructing thread blinks a record icon and counts elapsed seconds. Callers feed
 * two streams. add() queues encoded frames once a frame of type 0 has arrived. OnYUVData()
 * supplies decoded pictures whose size and measured frame rate are used when a file opens, and
 * which also serve the JPEG snapshot. start() acts as a toggle; the writer thread opens a
 * timestamp-named file, records it through the DBHelper, writes one queued frame per 50 ms pass
 * and rolls to a new file after 12000 passes. Except on the low-space stop, closing a file deletes
 * it when under 5 KB of frame data was written.
 */
package com.fendavex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressLint("DefaultLocale")
/**
 * 录像功能类
 */

public class TakeVideoUtil {

	private Activity activity;
	private EVAvi evAvi = new EVAvi();
	private File path = null; // 路径名
	/**
	 * Reset to 0 when each file opens, then grown by every written frame and compared with
	 * TakeVideoSizeK to drop near-empty files.
	 */
	private long allVideoSize; // 总录像字节数
	/**
	 * Size of the latest decoded picture from OnYUVData; 0 until it first runs, and used as the
	 * AVI frame size when a file opens.
	 */
	private int nVideoWidth;
	private int nVideoHeight;
	/**
	 * Filled by add() on the caller's thread and drained by TakeVideoThread, so a thread-safe
	 * queue; start() and the roll-over replace it with a new empty one.
	 */
	private volatile ConcurrentLinkedQueue<Pair<byte[], Integer>> videoData; // 录像用到的链表
	/**
	 * videoFPS counts OnYUVData calls since lastTimeStamp and is folded into _video_fps about once
	 * a second.
	 */
	long lastTimeStamp = System.currentTimeMillis();
	int videoFPS;
	/**
	 * Set once the first queued frame is found; from then on every pass enters the write branch,
	 * even with an empty queue.
	 */
	private boolean hasFrameWritten;
	private boolean isWriting;
	private String name;
	private boolean isTakeVideo; // 是否正在录像
	private boolean isstart;
	/**
	 * Pass 1 opens a file, and pass 12000 closes it and restarts the count from 0.
	 */
	private int video_i; // 录像线程循环计数
	private File delFile; // 删除文件
	private byte[] databyte = null;
	private StatFs stat;
	private long blockSize;
	private long totalBlocks;
	private long availableBlocks;
	private String sdSize;
	private String sdAvail;
	private String did;
	/**
	 * Minimum kept size in KB: a file is deleted when allVideoSize / 1024 < 5, so 5119 bytes (4
	 * KB) is deleted and 5120 bytes is kept.
	 */
	private long TakeVideoSizeK;
	private long start_record_time;
	private DBHelper db;
	private final int TAKEVIDEO = 10000;
	private volatile boolean isLoopRunning;
	private TakeVideoThread takeVideoThread;

	/**
	 * Smoothed frame rate passed to EVAvi.WriteOpen; stays at 15 until OnYUVData measures one.
	 */
	private int _video_fps = 15;

	private Handler TakeVideoHandler;

	static final int MESSAGE_PERIOD = 1;

	/**
	 * Picture size the current file was opened with; any later change in nVideoWidth or
	 * nVideoHeight makes the writer close the file.
	 */
	private int widthV = 0;
	private int heightV = 0;

	/**
	 * Cleared by start(); add() drops frames until one of type 0 arrives, so the queue begins with
	 * that frame.
	 */
	private boolean findKeyFrame = false;

	private String pathName = null;

	private int layout_id = 0;

	private View view = null;
	private TextView textPeriod = null;
	private ImageView imageView = null;

	/**
	 * Elapsed seconds shown as mm:ss, advanced once per MESSAGE_PERIOD tick.
	 */
	private int take_seconds = 0;

	/**
	 * Drawable level of the blinking icon, alternating between 1 and 2 on each tick.
	 */
	private int image_level = 1;

	/**
	 * Whether the record icon should be visible; onConfigurationChanged reapplies it to the layout
	 * it finds again.
	 */
	private boolean showRecord = false;

	/**
	 * Set by the writer thread when a file opens; the next OnYUVData call clears it and saves that
	 * picture as pictureName, which is the AVI path with .avi replaced by .jpg.
	 */
	private boolean isTakepic = false;
	private String pictureName = null;

	/**
	 * 录像用的构造函数 TakeVideoUtil
	 * 
	 * @param activity
	 *            所在activity
	 * @param did
	 *            设备id
	 * @param db
	 *            数据库
	 * @param layout_id
	 *            录像图标所在布局
	 */
	public TakeVideoUtil(Activity activity, String did, DBHelper db, int layout_id) {
		this.activity = activity;
		this.did = did;
		this.db = db;
		this.layout_id = layout_id;

		TakeVideoSizeK = 5;

		// 首先判断是否存在，是否可写
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				path = Environment.getExternalStorageDirectory();
				stat = new StatFs(path.getPath());
				blockSize = stat.getBlockSize();
				totalBlocks = stat.getBlockCount();
				availableBlocks = stat.getAvailableBlocks();
				sdSize = formatSize(totalBlocks * blockSize);// 初始化SD卡大小
				sdAvail = formatSize(availableBlocks * blockSize);// 初始化SD卡大小
			} catch (IllegalArgumentException e) {

			}
		}

		// Handler() binds to the Looper of the thread running the constructor, so the constructor
		// must run on a thread with a Looper, normally the UI thread, and the tick updates the
		// views there.
		this.TakeVideoHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case TAKEVIDEO:
					break;

				case MESSAGE_PERIOD:
					// Each tick adds a second and re-posts itself 1 s later, so the chain runs
					// until removeMessages(MESSAGE_PERIOD); 75 seconds shows as 01:15.
					take_seconds++;
					if (textPeriod != null) {
						textPeriod.setText(String.format("%02d:%02d", take_seconds / 60, take_seconds % 60));
					}
					if (imageView != null) {
						// 3 - level flips 1 to 2 and 2 to 1, which blinks the icon.
						image_level = 3 - image_level;
						imageView.getDrawable().setLevel(image_level);
					}
					TakeVideoHandler.sendEmptyMessageDelayed(MESSAGE_PERIOD, 1000);
					break;

				// Free-space text posted by the writer's periodic storage check; it is only
				// logged.
				case 1005:
					Bundle bundle = msg.getData();
					String size = bundle.getString("sd_size");
					Log.d("tagg", size);
					break;

				default:
					break;
				}
			}

		};
	}

	/**
	 * setResId 录像用
	 * 
	 * @param layout
	 *            录像图标所在view
	 * @param period
	 *            显示录像时长的TextView
	 * @param image
	 *            录像闪烁图标
	 */
	public void setResId(int layout, int period, int image) {
		// An id of 0 skips the lookup and keeps any view found earlier.
		if (layout != 0) {
			this.view = activity.findViewById(layout);
		}
		if (period != 0) {
			this.textPeriod = activity.findViewById(period);
		}
		if (image != 0) {
			this.imageView = activity.findViewById(image);
		}
	}

	/**
	 * Toggles recording. When recording, it tears down exactly as stop() does; otherwise it checks
	 * free space and launches the writer thread. Returns true only when recording has just begun.
	 */
	public boolean start() {
		if (isTakeVideo) {
			isLoopRunning = false;
			// The writer ends its pass before the file closes, so it writes or opens nothing after,
			// and a new start has the only writer.
			try {
				takeVideoThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			evAvi.WriteClose();
			isTakeVideo = false;
			isstart = false;

			// Drops a near-empty file: 3000 bytes gives 3000 / 1024 = 2, which is below 5. The
			// path is rebuilt from this.name, which the writer set when it opened the file.
			if ((allVideoSize / 1024) < TakeVideoSizeK) {
				delFile = new File(CommonUtils.recordPathName(activity, did, this.name));
				boolean fd = delFile.delete();
				Log.d("tagdel", "if delect====" + fd);
			}
			isWriting = false;

			if (this.view != null) {
				this.view.setVisibility(View.GONE);
			}

			// Ends the elapsed-time tick chain.
			TakeVideoHandler.removeMessages(MESSAGE_PERIOD);
		} else {
			// Free space in MB; 12800 blocks of 4096 bytes is exactly 50 MB and is allowed.
			// blockSize comes from the constructor. Storage not mounted then gave no path: no
			// recording, as with too little space.
			if (path == null)
				return false;
			stat = new StatFs(path.getPath());
			availableBlocks = stat.getAvailableBlocks();
			sdAvail = formatSize(availableBlocks * blockSize);
			long sdAvailMB = (availableBlocks * blockSize) / 1024 / 1024;
			if (sdAvailMB < 50) {
				return false;
			}

			// Per-recording state is reset before the thread starts, since the writer reads
			// video_i, videoData and isLoopRunning from its first pass.
			findKeyFrame = false;
			allVideoSize = 0;
			isTakeVideo = true;
			isstart = true;
			video_i = 0;
			isLoopRunning = true;
			isWriting = false;

			// A fresh queue, so no frame left from an earlier recording is written.
			videoData = new ConcurrentLinkedQueue<Pair<byte[], Integer>>();
			start_record_time = System.currentTimeMillis();

			// Shows the icon at 00:00 and starts the one-second ticks.
			showRecordPeriod(0);

			takeVideoThread = new TakeVideoThread();
			takeVideoThread.start();
		}
		return isTakeVideo;
	}

	/**
	 * Same teardown as the stopping branch of start(). Does nothing when not recording, including
	 * after the writer stopped itself for low space.
	 */
	public void stop() {
		if (isTakeVideo) {
			isLoopRunning = false;
			try {
				takeVideoThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			evAvi.WriteClose();
			isTakeVideo = false;
			isstart = false;

			if ((allVideoSize / 1024) < TakeVideoSizeK) {
				this.delFile = new File(CommonUtils.recordPathName(activity, did, this.name));
				boolean fd = delFile.delete();
				Log.d("tagdel", "if delect====" + fd);
			}
			isWriting = false;

			if (this.view != null) {
				this.view.setVisibility(View.GONE);
			}

			TakeVideoHandler.removeMessages(MESSAGE_PERIOD);
		}
	}

	/**
	 * 判断是否在录像
	 * 
	 * @return
	 */
	public boolean isTakeVideo() {
		return isTakeVideo;
	}

	/**
	 * 屏幕方向变化时，取消之前的显示或显之前隐藏的录像图标 TakeVideoUtil
	 * 
	 * @param newConfig
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// Looks the layout up again by id rather than using the stored view, and sets its
		// visibility from showRecord; a zero id or a missing view leaves nothing to do.
		if (layout_id == 0) {
			return;
		}
		View view = activity.findViewById(layout_id);
		if (view == null) {
			return;
		}

		if (showRecord) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Called for each encoded frame. The frame is queued only while recording and after a type-0
	 * frame since start(). The array is queued by reference, so the caller must not refill it
	 * after handing it over.
	 */
	public void add(byte[] frame, int videoFrameType) {
		// 首先判断录像按钮是否被按下
		if (!isTakeVideo) {
			return;
		}

		if (null == frame) {
			return;
		}

		// Type 0 sets findKeyFrame, which stays set until the next start(); frames before it are
		// discarded.
		int VIDEO_FRAME_I = 0;
		if (videoFrameType == VIDEO_FRAME_I) {
			findKeyFrame = true;
		}

		if (!findKeyFrame) {
			return;
		}

		try {
			videoData.add(new Pair<>(frame, videoFrameType));
		} catch (Exception e) {

		}

	}

	/**
	 * 统计帧率，需要截图时把当前YUV画面保存为图片 OnYUVData TakeVideoUtil
	 * 
	 * @param did @param yuv @param w
	 *        宽 @param h 高 @param no
	 */
	public void OnYUVData(String did, byte[] yuv, int w, int h, int no) {
		// Called for each decoded picture; its size is recorded for the writer, which opens files
		// at this size.
		nVideoWidth = w;
		nVideoHeight = h;
		// 首先计算平均帧率，其次把YUV数据转换成RGB数据

		// 计算帧率
		if ((System.currentTimeMillis() - lastTimeStamp) > 1000) {
			lastTimeStamp = System.currentTimeMillis();
			_video_fps = (int) (_video_fps * 0.5 + videoFPS * 0.5);
			videoFPS = 0;

			android.util.Log.i("Video", "fps:" + _video_fps);
		}
		videoFPS++;

		if (isTakepic) {
			isTakepic = false;

			// RGB_565 uses 2 bytes per pixel, so a 1280x720 picture needs 1,843,200 bytes for the
			// bitmap copy.
			byte[] m_pBuffer = new byte[w * h * 2];

			EVCamera.YUV4202RGB565(yuv, m_pBuffer, w, h);
			ByteBuffer buf = ByteBuffer.wrap(m_pBuffer);
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			bm.copyPixelsFromBuffer(buf);

			savePicToSDcard(bm);
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 50 to pictureName; failures are logged, and the
	 * stream is closed in finally.
	 */
	private synchronized void savePicToSDcard(Bitmap bitmap) {
		FileOutputStream fos = null;
		try {
			File file = new File(pictureName);
			fos = new FileOutputStream(file);
			if (null != fos) {
				/* 将位图输出到指定文件 */
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
					fos.flush();
				}
			}
		} catch (Exception e) {
			Log.d("tag", "exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Writer loop that runs until isLoopRunning is cleared, sleeping 50 ms per pass, so 12000
	 * passes take at least ten minutes.
	 */
	class TakeVideoThread extends Thread {
		/**
		 * Paces the free-space check, which runs whenever the count is a multiple of 600; run()
		 * resets it to 1.
		 */
		private int sd_info_count = 10;

		@Override
		public void run() {
			super.run();
			sd_info_count = 1;
			while (isLoopRunning) {
				video_i++;

				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				// Pass 1 of each file: names it by the current second, opens the AVI at the last
				// decoded size and rate, records it in the database and asks OnYUVData for a JPEG
				// snapshot.
				if (video_i == 1) {
					// 首先计时开启为0
					allVideoSize = 0;
					TakeVideoUtil.this.name = getDateTime();

					pathName = CommonUtils.recordPathName(activity, did, TakeVideoUtil.this.name);
					evAvi.WriteOpen(pathName, 0, nVideoHeight, nVideoWidth, _video_fps);

					db.createVideoOrPic(did, pathName, "video", TakeVideoUtil.this.name);

					widthV = nVideoWidth;
					heightV = nVideoHeight;

					Log.i("TakeVideo", String.format("OpenAVI:%s", TakeVideoUtil.this.name));
					Log.i("TakeVideo", "widthV=" + widthV + "  heightV=" + heightV);

					pictureName = pathName.replace(".avi", ".jpg");
					Log.i("TakeVideo", "pictureName=" + pictureName);
					isTakepic = true;
				}

				if (video_i < 12000) {
					/*---------------解码器中视频尺寸大小改变，不能用该录像包录像----------------*/

					if (widthV != nVideoWidth || heightV != nVideoHeight) {

						// When the open file's frame size no longer matches the decoded pictures,
						// the file is closed, deleted with its database entry if under 5 KB, and
						// run() returns, which ends this thread.
						evAvi.WriteClose();
						isWriting = false;
						videoData = new ConcurrentLinkedQueue<Pair<byte[], Integer>>();

						if ((allVideoSize / 1024) < TakeVideoSizeK) {
							delFile = new File(pathName);
							boolean fd = delFile.delete();
							db.deleteVideoOrPicture(did, pathName, "video");
							Log.d("tagdel", "if delect====" + fd);
						}
						video_i = 0;
						allVideoSize = 0;
						return;
					}
					/*---------------解码器中视频尺寸大小改变，不能用当前录像包----------------*/
					if ((!videoData.isEmpty()) || (hasFrameWritten))
					{
						if (!hasFrameWritten) {
							hasFrameWritten = true;
						}
						// Writes one frame per pass, oldest first; size is the backlog before the
						// poll and is logged as count.
						int size = videoData.size();
						if (size > 0) {
							Pair<byte[], Integer> pair = videoData.poll();
							evAvi.WriteFrame(EVAvi.FRAME_VIDEO, pair.first, pair.first.length);
							allVideoSize = allVideoSize + pair.first.length;
							Log.i("TakeVideo", String.format("size:%d total size:%dK count:%d", pair.first.length, allVideoSize / 1024, size));

							// Once the file passes 5120 bytes, each write advances sd_info_count;
							// below that it is held at 599. The write that crosses 5120 bytes
							// therefore makes it 600 and triggers a space check, and another
							// follows every 600 more writes.
							if (allVideoSize > (TakeVideoSizeK * 1024)) {
								sd_info_count++;
							} else {
								sd_info_count = 599;
							}

						} else {
							databyte = new byte[1];
						}
					}
				}

				// On roll-over the file is closed, queued frames not yet written are discarded and
				// video_i is reset. The next pass then counts 1 and opens a new timestamped file
				// with its own snapshot.
				if (video_i == 12000) {
					evAvi.WriteClose();
					isWriting = false;
					videoData = new ConcurrentLinkedQueue<Pair<byte[], Integer>>();
					if ((allVideoSize / 1024) < TakeVideoSizeK) {
						delFile = new File(CommonUtils.recordPathName(activity, did, TakeVideoUtil.this.name));
						boolean fd = delFile.delete();
						Log.d("tagdel", "if delect====" + fd);
					}
					video_i = 0;
					allVideoSize = 0;

				}

				Message msg = TakeVideoHandler.obtainMessage();
				msg.what = TAKEVIDEO;
				msg.arg1 = video_i;
				TakeVideoHandler.sendMessage(msg);

				// sd_info_count changes only when a frame is written, so while it stays a multiple
				// of 600, each pass repeats the free-space check.
				if (sd_info_count % 600 == 0) {
					Message msgSD = TakeVideoHandler.obtainMessage();

					stat = new StatFs(path.getPath());
					availableBlocks = stat.getAvailableBlocks();
					sdAvail = formatSize(availableBlocks * blockSize);

					msgSD.what = 1005;

					Bundle bundle = new Bundle();
					bundle.putString("sd_size", sdAvail);
					msgSD.setData(bundle);

					TakeVideoHandler.sendMessage(msgSD);

					long availableSize = (availableBlocks * blockSize) / 1024 / 1024;// SD卡可用容量(MB)
					// Below 50 MB, the writer clears the flags that start() and stop() test, so
					// stop() then does nothing and start() takes its begin branch.
					if (availableSize < 50) {
						isTakeVideo = false;
						isstart = false;
						isLoopRunning = false;
						evAvi.WriteClose();
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
							}
						});
					}
				}

			}
		}
	};

	/**
	 * Resets the counter to seconds, shows the icon and schedules the first tick 1 s later;
	 * calling it again without hideRecordPeriod adds a second tick chain.
	 */
	public void showRecordPeriod(int seconds) {
		showRecord = true;
		take_seconds = seconds;
		if (textPeriod != null) {
			textPeriod.setText(String.format("%02d:%02d", take_seconds / 60, take_seconds % 60));
		}
		start_record_time = System.currentTimeMillis();

		if (this.view != null) {
			this.view.setVisibility(View.VISIBLE);
		}
		image_level = 1;
		if (imageView != null) {
			imageView.getDrawable().setLevel(image_level);
		}

		TakeVideoHandler.sendEmptyMessageDelayed(MESSAGE_PERIOD, 1000);
	}

	/**
	 * Hides the icon, ends the ticks and clears showRecord, so rotations keep the icon hidden.
	 */
	public void hideRecordPeriod() {
		if (this.view != null) {
			this.view.setVisibility(View.GONE);
		}
		TakeVideoHandler.removeMessages(MESSAGE_PERIOD);
		showRecord = false;
	}

	/**
	 * Seconds counted by the ticks, not measured from the clock.
	 */
	public int getRecordPeriod() {
		return take_seconds;
	}

	@SuppressLint("DefaultLocale")
	private String formatSize(long size) {
		return Formatter.formatFileSize(activity, size);
	}

	@SuppressWarnings("deprecation")
	public void showToastLong(int id) {
		Toast.makeText(activity, activity.getResources().getString(id), Toast.LENGTH_LONG).show();
	}

	/**
	 * Local time to the second as 14 digits (yyyyMMddHHmmss); two files opened in the same second
	 * get the same name.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getDateTime() {
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String strDate = df.format(date);
		Log.d("tag", "record strDate:" + strDate);
		return strDate;
	}

	/**
	 * Path of the AVI opened most recently; null until the writer opens its first file.
	 */
	public String getFileName() {
		return pathName;
	}
}
