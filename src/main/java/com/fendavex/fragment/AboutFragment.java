/*
 * Builds the About tab: the app name with its build version name, then a list of two entries that
 * each open an audio screen when tapped. The labels in listItems and the activities they launch
 * are matched only by position.
 */
package com.fendavex.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.activity.AudioCalibrationActivity;
import com.fendavex.activity.DuplexWizardActivity;
import com.fendavex.adapter.SettingListAdapter;
import com.fendavex.easyring.R;
import com.fendavex.evcamera.BuildConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The About tab: the app version and the app-wide audio screens.
 */
public class AboutFragment extends Fragment {

	/**
	 * Activities launched by the list, in the same order as the labels added below. The tapped
	 * position indexes this array directly, so a label added without a class at the same place
	 * here would throw when tapped.
	 */
	private final Class<?>[] listClass = {AudioCalibrationActivity.class, DuplexWizardActivity.class};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		((TextView) view.findViewById(R.id.text_version)).setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);

		List<String> listItems = new ArrayList<String>();
		listItems.add(getString(R.string.about_audio_calibration));
		listItems.add(getString(R.string.about_duplex_wizard));
		ListView listView = view.findViewById(R.id.list_about);
		listView.setAdapter(new SettingListAdapter(getActivity(), listItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				startActivity(new Intent(getActivity(), listClass[position]));
			}
		});
		return view;
	}
}
