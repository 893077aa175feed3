/*
 * Finds a doorbell or camera on the network for the user and hands the result to an
 * IAddBellListener. StartSearch resets the shared state and runs SearchThread on a worker thread.
 * SearchThread calls search(), which listens for device replies through EVCamera. If search()
 * returns false and deviceType is not 2, it falls back to searchDeviceWifiAP(), which joins the
 * device's own WiFi hotspot and searches again. Back on the UI thread, the result goes to the
 * listener, or the cameras found are offered in a list dialog. Cancelling the progress dialog sets
 * _stopSearch, which every polling loop checks.
 */
package com.fendavex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fendavex.adapter.SearchListAdapter;
import com.fendavex.bean.SearchResultBean;
import com.fendavex.camera.EVCamera;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchBellUtils {
	private final String TAG = "Search";

	public interface IAddBellListener {
		public void OnAdd(String did, String nickName, String user, String confirmIndex);
	};

	private Activity _context;
	private ProgressDialog progressdlg = null;// 搜索进度界面
	private String _UID = "";
	private String _deviceName = "";// 设备网络索引
	private String _confirmIndex = "";// 二次确认
	private int device_type = 0;// 设备类型:0,网络智能呼设备 1,4G智能呼 2,智能监控摄像机

	private WifiUtils _wifiUtils;
	private String _user;
	private int _port;
	private IAddBellListener _addListener = null;
	/**
	 * Written by cancelListener on the UI thread and read by the worker loops, which stop at their
	 * next check.
	 */
	private boolean _stopSearch = false;

	public SearchBellUtils(Activity context, String user, int port) {
		_context = context;
		progressdlg = new ProgressDialog(context);
		progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressdlg.setMessage(context.getString(R.string.searching_tip));
		progressdlg.setOnCancelListener(cancelListener);
		_stopSearch = false;
		_wifiUtils = new WifiUtils(context);
		this._user = user;
		this._port = port;
		wifi_ap_prefix = context.getResources().getString(R.string.WifiSSIDPrefix);
		// Counts 500 ms polls in search(), so 8 gives the first pass about 4 s.
		search_timeout = 8;
	}

	private int _version = 0;

	/**
	 * Returns true once a doorbell UID is known, whether or not the second confirmation succeeds.
	 * It returns false on cancel or when no UID arrived. Replies land in listener callbacks that
	 * fill the shared fields, while this thread polls them.
	 */
	private boolean search() {
		_version = 0;
		EVCamera.StartSearch(_user, new IRespondListener() {
			@Override
			public void OnResult(String command, int type, Object object) {
				SearchResultBean bean = (SearchResultBean) object;
				Log.i(TAG, "Search OnResult:" + bean.ID + " devieName:" + bean.deviceName);
				// Overwritten by every reply, so it keeps the type of the last device heard; the
				// list dialog's item click relies on it.
				device_type = type;
				if (type == EVCamera.DEVICE_TYPE_PPCS) {
					findBell = true;
					_UID = bean.ID;
					_deviceName = bean.deviceName;
					_version = bean.version;
				}
				if (type == EVCamera.DEVICE_TYPE_VSTA) {
					findCamera = true;
					// Cameras do not end the poll; they pile up in the adapter for the list
					// dialog.
					_listAdapter.AddCamera(bean.mac, bean.deviceName, bean.ID);
				}
			}
		}, _port, deviceType);
		int count = 0;
		while (count++ < search_timeout) {
			if (_stopSearch) {
				EVCamera.StopSearch();
				return false;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (findBell) {
				EVCamera.StopSearch();
				break;
			}
		}
		// Also reached when the poll runs out, so the search is stopped on every path that gets
		// here.
		EVCamera.StopSearch();
		if (TextUtils.isEmpty(_UID))
			return false;
		// 第二次确认关联
		if (findBell && _version >= 16) {
			_confirmIndex = "";
			// Sends "INDEX:<deviceName>" where the user normally goes, and keeps only replies
			// whose ID matches the UID already found.
			EVCamera.StartSearch(String.format("INDEX:%s", _deviceName), new IRespondListener() {
				@Override
				public void OnResult(String command, int type, Object object) {
					SearchResultBean bean = (SearchResultBean) object;
					if (_UID.equals(bean.ID)) {
						Log.i(TAG, "Search Confirm OnResult:" + bean.ID + " devieName:" + bean.deviceName);
						_confirmIndex = bean.deviceName;
					}
				}
			}, _port, 1);
			count = 0;
			// Up to 4 polls of 500 ms, about 2 s, for the confirming reply.
			while (count++ < 4) {
				if (_stopSearch) {
					EVCamera.StopSearch();
					return false;
				}
				if (!TextUtils.isEmpty(_confirmIndex)) {
					// The device confirms by answering with its index plus 100, for example
					// deviceName "12" confirmed by "112".
					if (Integer.parseInt(_deviceName) + 100 == Integer.parseInt(_confirmIndex)) {
						EVCamera.StopSearch();
						return true;
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Unconfirmed, the bell is still reported, but with an empty confirm index.
		_confirmIndex = "";
		return true;
	}

	private class SearchThread implements Runnable {
		public void run() {
			// deviceType 2 (camera) never tries the hotspot fallback.
			if (!search()) {
				if (deviceType != 2)
					searchDeviceWifiAP();
			}
			_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressdlg.dismiss();
					if (findBell) {
						String nickName = null;// 后面使用UID作为设备昵称
						if (!TextUtils.isEmpty(_UID)) {
							nickName = Pub.getDIDNum(_UID);
						}
						if (_addListener != null) {
							_addListener.OnAdd(_UID, nickName, _user, _confirmIndex);
						}
					} else {
						// Without a bell, any cameras collected are shown for the user to choose;
						// with none, the listener still gets a callback with empty results.
						if (_listAdapter.getCount() > 0) {
							showSearchListDialog();
						} else {
							if (_addListener != null) {
								_addListener.OnAdd(_UID, "", _deviceName, _confirmIndex);
							}
						}
					}
				}
			});
		}
	}

	private String wifi_ap_prefix;
	private SearchListAdapter _listAdapter = null;
	private boolean findBell = false;
	private boolean findCamera = false;
	private int deviceType = 0;// 要搜索的设备类型，0:呼叫宝设备，1:移动版本设备，2:摄像机设备

	private boolean isWifiAPSSID(String ssid) {
		if (ssid.startsWith(wifi_ap_prefix))
			return true;
		else
			return false;
	}

	/**
	 * Waits up to 10 s for WiFi to come on, scans, and keeps at most the two strongest SSIDs that
	 * start with wifi_ap_prefix. It then joins each in turn and retries search() up to 12 times
	 * per hotspot.
	 */
	private boolean searchDeviceWifiAP() {
		int count = 0;
		// 等待WiFi开启
		while (count++ < 10 && !_stopSearch) {
			if (_wifiUtils.WifiEnabled()) {
				break;
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		showMessage(_context.getString(R.string.search_device_ap));
		List<ScanResult> scanList = _wifiUtils.Scan();
		List<ScanResult> bestWifiList = new ArrayList<ScanResult>();// 保留信号强度前两的热点去连接
		Iterator<ScanResult> iter = scanList.iterator();
		while (iter.hasNext()) {
			if (_stopSearch)
				return false;
			else {
				ScanResult scanResult = iter.next();
				if (isWifiAPSSID(scanResult.SSID)) {
					Log.i(TAG, "SSID:" + scanResult.SSID + " level:" + scanResult.level);
					int level = scanResult.level;
					// k ends as the last index whose level is weaker than the new one, or the list
					// size. Example: list levels [-40, -60] and new -50 give k = 1, so the list
					// becomes [-40, -50, -60] and is trimmed to [-40, -50].
					int k = bestWifiList.size();
					for (int j = 0; j < bestWifiList.size(); j++) {
						ScanResult setResult = bestWifiList.get(j);
						if (level > setResult.level) {
							k = j;
						}
					}
					if (k < 2) {
						bestWifiList.add(k, scanResult);
						if (bestWifiList.size() > 2)
							bestWifiList.remove(2);
					}
				}
			}
		}
		iter = bestWifiList.iterator();
		while (iter.hasNext()) {
			if (_stopSearch)
				return false;
			else {
				ScanResult scanResult = iter.next();
				Log.i(TAG, "SSID:" + scanResult.SSID + " level:" + scanResult.level);
				showMessage(String.format(_context.getString(R.string.connect_device_ap), scanResult.SSID));
				if (_wifiUtils.Connect(scanResult.SSID)) {
					showMessage(String.format(_context.getString(R.string.seach_device), scanResult.SSID));
					count = 0;
					while (count++ < 12 && !_stopSearch) {
						if (search())
							return true;
					}
				}
			}
		}
		return false;
	}

	private enum _Step {
		CONNECT_DEV, SEARCH_WIFI_DEV, SEARCH_AP, SEARCH_AP_DEV,
	};

	public int search_timeout;

	/**
	 * Returns _UID right after starting the worker, before any reply has had time to come in;
	 * callers get the real result through the listener.
	 */
	public String StartSearch(boolean showProcessDialog, int deviceType, IAddBellListener listener) {
		// A fresh adapter per call, so cameras from an earlier search are not listed again.
		_listAdapter = new SearchListAdapter(_context);
		findBell = false;
		findCamera = false;
		_addListener = listener;
		this.deviceType = deviceType;
		// A cancelled search must not stop this one.
		_stopSearch = false;
		if (showProcessDialog)
			progressdlg.show();
		_UID = "";
		new Thread(new SearchThread()).start();
		return _UID;
	}

	/**
	 * 显示搜索列表
	 */
	private void showSearchListDialog() {
		if (_listAdapter.getCount() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			builder.setTitle(_context.getResources().getString(R.string.add_search_result));
			// Refresh starts another worker with the current adapter and flags.
			builder.setPositiveButton(_context.getResources().getString(R.string.refresh),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							_stopSearch = false;
							new Thread(new SearchThread()).start();
						}
					});

			builder.setNegativeButton(_context.getResources().getString(R.string.str_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							// Cancel still reports, with an empty DID, so the caller always hears
							// back.
							if (_addListener != null) {
								_addListener.OnAdd("", "", _deviceName, _confirmIndex);
							}
						}
					});

			builder.setAdapter(_listAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Map<String, Object> item = _listAdapter.getItemContent(which);
					if (item == null)
						return;
					String nickName = (String) item.get("device_name");
					String did = (String) item.get("device_did");
					if (!TextUtils.isEmpty(did)) {
						nickName = Pub.getDIDNum(did);
						// For a camera, the nickname becomes the six characters at positions 4 to
						// 9 of the DID.
						if (device_type == EVCamera.DEVICE_TYPE_VSTA)
							nickName = did.substring(4, 10);
					}
					if (_addListener != null) {
						_addListener.OnAdd(did, nickName, "admin", _confirmIndex);
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * Worker threads must not touch the dialog, so the message is posted to the UI thread.
	 */
	private void showMessage(final String msg) {
		_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressdlg.setMessage(msg);
			}
		});
	}

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			Log.i(TAG, "Cancel");
			Toast.makeText(_context, "Search Cancel", Toast.LENGTH_LONG).show();
			_stopSearch = true;
		}
	};
}
