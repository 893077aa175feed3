/*
 * Shows and stores the audio duplex mode through Pub. A stored value of 2 selects the full-duplex
 * radio and any other value selects half-duplex; the Done button writes 1 or 2 back before the
 * base class handles the click.
 */
package com.fendavex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

/**
 * 全工,半工设置界面
 * 
 */

public class AudioCalibrationActivity extends BaseActivity {

    private RadioButton radioHalfDuplex;
    private RadioButton radioFullDuplex;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_calibration);
        setCustomActionBar(false, true);
        showDoneButton(true);
        findView();
    }

	private void findView()
	{
		radioHalfDuplex = findViewById(R.id.button_half_duplex);
		radioFullDuplex = findViewById(R.id.button_full_duplex);		
		
		if (Pub.get_duplex_mode(this)==2)
		{
			radioHalfDuplex.setChecked(false);
			radioFullDuplex.setChecked(true);
		} else {
			radioHalfDuplex.setChecked(true);
			radioFullDuplex.setChecked(false);			
		}
		
	}
	@Override
	protected void onDoneClick(View v) {
		if (radioHalfDuplex.isChecked()) 
		{
			Pub.set_duplex_mode(this, 1);
		}
		else 
		{
			Pub.set_duplex_mode(this, 2);
		}	
		// The mode is written before super.onDoneClick, so it is already stored when the base
		// handling runs.
		super.onDoneClick(v);
	}
    
}
