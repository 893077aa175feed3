/*
 * Builds the settings menu of one device from two parallel lists: the row titles and the activity
 * each title opens. A tapped row starts its activity for the same device. initData must fill both
 * lists before onCreate attaches the adapter, because the adapter keeps and reads the title list
 * itself.
 */
package com.fendavex.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fendavex.adapter.SettingListAdapter;
import com.fendavex.easyring.R;
import com.fendavex.utils.FlavorsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one device ("device_did"): a list of titles beside the screens they open.
 */
public class SettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Row titles; entry i here matches entry i of listClass.
	 */
	private List<String> listItems = new ArrayList<String>();
	private List<Class<?>> listClass = new ArrayList<Class<?>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setCustomActionBar(false, true);
		showTitle(deviceName);
		initData();

		ListView listSettings = findViewById(R.id.list_setting);
		listSettings.setAdapter(new SettingListAdapter(this, listItems));
		listSettings.setOnItemClickListener(this);
	}

	private void initData() {
		Resources res = getResources();
		int[] titles = {R.string.setting_item_info, R.string.setting_item_wifi, R.string.setting_item_alarm,
				R.string.setting_item_user, R.string.setting_item_sdcard, R.string.setting_item_lock,
				R.string.setting_item_record};
		Class<?>[] classes = {DeviceInfoActivity.class, SettingWifiActivity.class, SettingAlarmActivity.class,
				SettingUserActivity.class, SettingSDCardActivity.class, SettingLockActivity.class,
				RecordModeActivity.class};
		// Both arrays are walked by the length of titles, so they must keep the same length and
		// order. The flavor hook then gets both lists together.
		for (int i = 0; i < titles.length; i++) {
			listItems.add(res.getString(titles[i]));
			listClass.add(classes[i]);
		}
		FlavorsUtils.addSettingItem(res, listItems, listClass);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes listClass directly, which holds only while both lists grew in
		// step.
		startActivityWithDID(listClass.get(position));
	}
}
