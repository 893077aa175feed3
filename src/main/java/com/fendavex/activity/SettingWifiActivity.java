/*
 * Reads a device's current Wi-Fi settings and its scan results, lets the user pick a network or
 * type one, and writes the settings back. Device replies arrive through listeners and are passed
 * as messages to handler, which changes views and fields on the main thread. wifiBean is shared
 * state: it starts as a fresh object, the device's reply replaces it, and a picked scan row and
 * the edit boxes fill it in before onDoneClick sends it.
 */
package com.fendavex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.fendavex.adapter.SettingListAdapter;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the device ("device_did") on a Wi-Fi network: shows its current network, lists the networks
 * it scans, and sends the chosen SSID and password.
 */
public class SettingWifiActivity extends BaseActivity {
	/**
	 * Message codes the listeners post to handler, one per kind of reply.
	 */
	private static final int MESSAGE_PARAMS = 1;
	private static final int MESSAGE_SCAN = 2;
	private static final int MESSAGE_SET = 3;

	private EditText editSsid = null;
	private EditText editPwd = null;
	private SettingListAdapter adapter = null;
	/**
	 * Titles shown by the adapter; entry i matches entry i of listScan.
	 */
	private List<String> listSsid = new ArrayList<String>();
	private List<WifiScanBean> listScan = new ArrayList<WifiScanBean>();
	private WifiBean wifiBean = new WifiBean();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifi);
		setCustomActionBar(false, true);
		showDoneButton(true);

		editSsid = findViewById(R.id.edit_wifi_name);
		editPwd = findViewById(R.id.edit_wifi_passwd);
		ListView listView = findViewById(R.id.list_wifi);
		adapter = new SettingListAdapter(this, listSsid);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position comes from the adapter over listSsid, so this relies on listScan
				// gaining an entry each time listSsid does.
				WifiScanBean scan = listScan.get(position);
				editSsid.setText(scan.getSsid());
				wifiBean.setChannel(scan.getChannel());
				wifiBean.setAuthtype(scan.getSecurity());
			}
		});

		// The first attempt runs at once; while the device is not connected the runnable reposts
		// itself.
		query.run();
	}

	/** Opened right after pairing, before the device is on line: it is asked once it is. */
	private final Runnable query = new Runnable() {
		@Override
		public void run() {
			// Stops the polling once the activity is closing, so the runnable no longer
			// reschedules itself on handler.
			if (isFinishing()) return;
			if (!camera.isConnected()) {
				// Retries every 500 ms, with no limit on attempts.
				handler.postDelayed(this, 500);
				return;
			}
			// Replies come on the transport's thread; the handler applies them.
			camera.queryWiFiParam(new IRespondListener() {
				@Override
				public void OnResult(String did, int resultCode, Object o) {
					handler.obtainMessage(MESSAGE_PARAMS, o).sendToTarget();
				}
			});
			camera.scanWiFi(new IRespondListener() {
				@Override
				public void OnResult(String did, int count, Object o) {
					handler.obtainMessage(MESSAGE_SCAN, o).sendToTarget();
				}
			});
		}
	};

	@Override
	protected void onDoneClick(View v) {
		// Sets the enable flag to 1 and overwrites the reported SSID and password with the typed
		// ones. Channel and authtype stay as the last picked scan row or the device reported them.
		wifiBean.setEnable(1);
		wifiBean.setSsid(editSsid.getText().toString());
		wifiBean.setWpa_psk(editPwd.getText().toString());
		camera.setWiFiParam(wifiBean, new IRespondListener() {
			@Override
			public void OnResult(String did, int resultCode, Object o) {
				handler.sendEmptyMessage(MESSAGE_SET);
			}
		});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_PARAMS:
					// The device's reply replaces the whole bean, not just the shown SSID.
					wifiBean = (WifiBean) msg.obj;
					editSsid.setText(wifiBean.getSsid());
					break;
				case MESSAGE_SCAN:
					WifiScanBean scan = (WifiScanBean) msg.obj;
					// A scan reports row by row; a network is listed once.
					if (!listSsid.contains(scan.getSsid())) {
						listSsid.add(scan.getSsid());
						listScan.add(scan);
						adapter.notifyDataSetChanged();
					}
					break;
				case MESSAGE_SET:
					showToast(R.string.set_params_success);
					// Closes the screen once the device has answered, with the slide played in
					// reverse.
					finish();
					overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
					break;
			}
		}
	};
}
