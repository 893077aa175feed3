package com.fendavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fendavex.camera.CameraApplication;

/**
 * The launcher entry and the target of event notifications: hands its extras on to MainActivity
 * and finishes. A living MainActivity is brought to the front rather than created again, since a
 * second one would shut P2P down under the first when it is destroyed.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MainActivity reads start_mode only in onCreate, so a living one gets the event list
		// from here.
		boolean mainLives = ((CameraApplication) getApplication()).getMainActivity() != null;

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtras(getIntent());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		if (mainLives && getIntent().getIntExtra("start_mode", 0) == 10) {
			startActivity(new Intent(this, EventListActivity.class).putExtras(getIntent()));
		}
		finish();
	}
}
