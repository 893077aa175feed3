/*
 * Edits one time-window schedule entry and hands it back to the calling activity as a single
 * packed int. The caller passes a type, a key and an encoded value. getIntentData unpacks the
 * begin and end minute of the day plus a weekday bitmask into fields. The pickers and checkboxes
 * edit those fields, and showTime redraws the labels and boxes from them. Save repacks the fields,
 * and delete returns a zero value; both use result code 1 and return the original key and type.
 * findView must run before getIntentData, which sets the delete button's visibility.
 */
package com.fendavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fendavex.controls.PickerView;
import com.fendavex.easyring.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * 添加\编辑 计划页面
 * 
 */

public class AddSchduleActivity extends BaseActivity{

	private TextView textBeginTime = null;
	private TextView textEndTime =null;
	private PickerView pickerViewBeginHour=null;
	private PickerView pickerViewBeginMin=null;
	private PickerView pickerViewEndHour=null;
	private PickerView pickerViewEndMin=null;
	private Button buttonSave = null;
	private Button buttonDelete = null;
	
	private CheckBox timing_id1;//星期日
	private CheckBox timing_id2;//星期一
	private CheckBox timing_id3;//星期二
	private CheckBox timing_id4;//星期三
	private CheckBox timing_id5;//星期四
	private CheckBox timing_id6;//星期五
	private CheckBox timing_id7;//星期六
	/**
	 *  bit0:星期六
	 *  bit1:星期日
	 *  bit2:星期一
	 *  bit3:星期二
	 *  bit4:星期三
	 *  bit5:星期四
	 *  bit6:星期五
	 */
	private int days = 0;
	/**
	 * Hours run 0–23 and minutes 0–59 from the pickers; endHour becomes 24 when an entry ending at
	 * midnight is loaded.
	 */
	private int beginHour;
	private int beginMin;
	private int endHour;
	private int endMin;
	/**
	 * key and schdule_type are read from the intent and returned unchanged by both save and
	 * delete.
	 */
	private int key = 0;
	
	private int schdule_type = 0;
	
	private TreeSet<Integer> setDays;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_schdule);
        setCustomActionBar(false, true);
        
        beginHour=0;
        beginMin=0;
        endHour=0;
        endMin=0;
        days = 0;
        findView();
        
        getIntentData();
        
        pickerViewBeginHour.setSelected(beginHour);
        pickerViewBeginMin.setSelected(beginMin);
        pickerViewEndHour.setSelected(endHour);
        pickerViewEndMin.setSelected(endMin);
        
        // showTime runs after findView has attached the listeners, so each box it turns on fires
        // CheckBoxListener, which colours that box's label. Boxes left off fire nothing and keep
        // their layout colour.
        showTime();
        
        setDays = new TreeSet<Integer>(new Comparator<Integer>() {
			public int compare(Integer lhs, Integer rhs) {
				int ret;
				if (lhs>rhs)
					ret = -1;
				else if(lhs==rhs)
					ret = 0;
				else
					ret = 1;
				return ret;
			}
		});    
    }
    
    private void findView(){
    	textBeginTime = findViewById(R.id.text_begin_time);
    	textEndTime = findViewById(R.id.text_end_time);
    	pickerViewBeginHour=findViewById(R.id.picker_begin_hour);
    	pickerViewBeginMin=findViewById(R.id.picker_begin_min);
    	pickerViewEndHour=findViewById(R.id.picker_end_hour);
    	pickerViewEndMin=findViewById(R.id.picker_end_min);
    	buttonDelete = findViewById(R.id.button_delete);
    	buttonSave = findViewById(R.id.button_save);
    	
    	
    	timing_id1 = findViewById(R.id.timing_id1);
    	timing_id2 = findViewById(R.id.timing_id2);
    	timing_id3 = findViewById(R.id.timing_id3);
    	timing_id4 = findViewById(R.id.timing_id4);
    	timing_id5 = findViewById(R.id.timing_id5);
    	timing_id6 = findViewById(R.id.timing_id6);
    	timing_id7 = findViewById(R.id.timing_id7);
    	
		// Values are zero-padded, so "07" is shown, and Integer.valueOf in the select listeners
		// parses it back to 7.
		List<String> listHour = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			listHour.add(String.format("%02d", i));
		}
		pickerViewBeginHour.setData(listHour);
		pickerViewEndHour.setData(listHour);
		
		List<String> listMin = new ArrayList<String>();
		for (int i = 0; i < 60; i++) {
			listMin.add(String.format("%02d", i));
		}
		pickerViewBeginMin.setData(listMin);
		pickerViewEndMin.setData(listMin);
    	

		pickerViewBeginHour.setOnSelectListener(new PickerView.onSelectListener() {
			public void onSelect(String text) {
				beginHour = Integer.valueOf(text);
				showTime();
			}
		});

		pickerViewBeginMin.setOnSelectListener(new PickerView.onSelectListener() {

			public void onSelect(String text) {
				beginMin = Integer.valueOf(text);
				showTime();
			}
		});


		pickerViewEndHour.setOnSelectListener(new PickerView.onSelectListener() {

			public void onSelect(String text) {
				endHour = Integer.valueOf(text);
				showTime();
			}
		});


		pickerViewEndMin.setOnSelectListener(new PickerView.onSelectListener() {

			public void onSelect(String text) {
				endMin = Integer.valueOf(text);
				showTime();
			}
		});
		
		// One listener serves all seven boxes and tells them apart by view id.
		CheckBoxListener checkBoxListener = new CheckBoxListener();
		timing_id1.setOnCheckedChangeListener(checkBoxListener);
		timing_id2.setOnCheckedChangeListener(checkBoxListener);
		timing_id3.setOnCheckedChangeListener(checkBoxListener);
		timing_id4.setOnCheckedChangeListener(checkBoxListener);
		timing_id5.setOnCheckedChangeListener(checkBoxListener);
		timing_id6.setOnCheckedChangeListener(checkBoxListener);
		timing_id7.setOnCheckedChangeListener(checkBoxListener);		
		
		buttonSave.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				save();
			}
		});
		
		buttonDelete.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				delete_item();
			}
		});
    }
    private void getIntentData(){
    	Intent intent = this.getIntent();
    	schdule_type = intent.getIntExtra("type", 0);
    	int val = intent.getIntExtra("value", 0);
    	key = intent.getIntExtra("key", 0);
    	// In val, bits 0–10 hold the begin minute of the day, bits 12–22 the end minute and bits
    	// 24 and up the day mask; 0x7FF (2047) covers the largest minute value, 1440. For example,
    	// 0x7F3FC1FE gives bt 510 (08:30), et 1020 (17:00) and days 0x7F.
    	int bt = val & 0x7FF;
    	int et = (val >> 12) & 0x7FF;
    	beginHour = bt/60;
    	beginMin = bt%60;
    	
    	endHour = et/60;
    	endMin = et%60;
    	
    	// This is an arithmetic shift, and it yields the mask unchanged while the mask fits in 7
    	// bits.
    	days = val >>24;
    	
    	// Type 1 edits an existing entry and offers Delete. Any other type is a new entry, which
    	// starts with all seven days set (0x7F).
    	if (schdule_type==1)
    		buttonDelete.setVisibility(View.VISIBLE);
    	else{
    		buttonDelete.setVisibility(View.GONE);
    		days = 0x7F;
    	}
    	
    }   
    private void showTime(){
    	// An end of 00:00 is shown as 24:00, so a window ending at midnight reads as the end of
    	// the same day.
    	int eh = (endHour == 0 && endMin == 0)?24:endHour;
    	
    	textBeginTime.setText(this.getString(R.string.begin_time, beginHour,beginMin));
    	textEndTime.setText(this.getString(R.string.end_time,eh, endMin));
		// Redraws every box from days using the bit order listed at the days field. setChecked
		// only fires a listener when a box's state actually changes.
		if ((days&0x01)==0x01)
			timing_id7.setChecked(true);
		else
			timing_id7.setChecked(false);
		if ((days&0x02)==0x02)
			timing_id1.setChecked(true);
		else
			timing_id1.setChecked(false);
		if ((days&0x04)==0x04)
			timing_id2.setChecked(true);
		else
			timing_id2.setChecked(false);
		if ((days&0x08)==0x08)
			timing_id3.setChecked(true);
		else
			timing_id3.setChecked(false);
		if ((days&0x10)==0x10)
			timing_id4.setChecked(true);
		else
			timing_id4.setChecked(false);
		if ((days&0x20)==0x20)
			timing_id5.setChecked(true);
		else
			timing_id5.setChecked(false);
		if ((days&0x40)==0x40)
			timing_id6.setChecked(true);
		else
			timing_id6.setChecked(false);
		
    }
    
    
    private void save(){
    	Intent intent = new Intent();
    	
    	// Follows the same midnight rule as showTime: an end of 00:00 is stored as 1440 minutes.
    	int eh = (endHour == 0 && endMin == 0)?24:endHour;
    	int val = beginHour*60 + beginMin;
    	// + binds tighter than <<, so the whole end-minute count is shifted to bit 12. For
    	// 08:30–17:00 on every day, 510 + (1020<<12) + (0x7F<<24) = 2134884862, the value
    	// getIntentData decodes back.
    	val = val + (eh*60+endMin<<12);
    	val = val + (days<<24);
    	Log.i("schdule", "val:"+val);
    	intent.putExtra("val", val);
    	intent.putExtra("key",key);
    	intent.putExtra("type", schdule_type);
        // Save and delete both return result code 1; delete differs in sending val 0.
        setResult(1, intent);
		finish();
    }
    
    private void delete_item(){
    	Intent intent = new Intent();    	
    	// Sends val 0 instead of an encoded schedule; key and type are still returned, so the
    	// entry stays identifiable.
    	intent.putExtra("val", 0);
    	intent.putExtra("key",key);
    	intent.putExtra("type", schdule_type);
        setResult(1, intent);
		finish();	
    }
    
	/**
	 * Maps the box to its bit in days, recolours its label, and sets or clears that bit to match
	 * the checked state.
	 */
	class CheckBoxListener implements CompoundButton.OnCheckedChangeListener{
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
			
		    int posn;
			switch(buttonView.getId()){
			case R.id.timing_id1:
				posn = 1;
				break;
			case R.id.timing_id2:
				posn = 2;
				break;
			case R.id.timing_id3:
				posn = 3;
				break;
			case R.id.timing_id4:
				posn = 4;
				break;
			case R.id.timing_id5:
				posn = 5;
				break;
			case R.id.timing_id6:
				posn = 6;
				break;
			// Saturday's box is bit 0, matching the days layout; the other boxes follow from
			// Sunday as 1 through Friday as 6.
			case R.id.timing_id7:
				posn = 0;
				break;
			default:
				posn = 1;
			}
			int mask = 1<<posn;
			if (buttonView.isChecked()){
				buttonView.setTextColor(ContextCompat.getColor(AddSchduleActivity.this, R.color.on_color));
				days = days|mask;
			}else{
				buttonView.setTextColor(ContextCompat.getColor(AddSchduleActivity.this, R.color.detail_text_label));
				// XOR with 0xFFFF clears just this bit within the low 16 bits. For example, posn 3
				// gives mask 0x08 and then 0xFFF7, so days 0x7F becomes 0x77.
				mask = 0xFFFF ^ mask;
				days = (days) & mask;
			}
			Log.i("schdule", "days:"+days);
		}
		
	}
	

}
