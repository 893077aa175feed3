/*
 * Shows and edits a camera's SD-card recording settings: card capacity, audio recording, motion
 * sensitivity, and 21 schedule slots for timed or motion-triggered recording. onCreate queries the
 * record and alarm parameters through camera and sends two schedule queries through NativeCaller,
 * tagged with cmark. Replies arrive in listener and BridgeService callbacks that fill sdcardBean,
 * alermBean, mapPlan and mapMotion, then post a message to handler, which updates the views.
 * plan_enable and motion_enable choose which map showRecordMode lists. The mode dialog and
 * AddSchduleActivity results change these only locally until onDoneClick writes both schedules
 * back, while audio, sensitivity and formatting are sent to the camera at once.
 */
package com.fendavex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendavex.adapter.SchduleAdapter;
import com.fendavex.bean.AlarmParamBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;
import com.fendavex.vstc.BridgeService;

import java.util.HashMap;
import java.util.Map;

import vstc2.nativecaller.NativeCaller;

public class RecordModeActivity extends BaseActivity {

	private final String TAG = "RecordMode";
	/**
	 * Message codes posted to handler; each selects one branch of handleMessage.
	 */
	private final int MESSAGE_RECORD_PARAM = 1;
	private final int MESSAGE_PLAN_RECORD = 2;
	private final int MESSAGE_MD_RECORD = 3;
	private final int MESSAGE_ALARM_PARAM=4;
	private final int MESSAGE_FORMAT = 5;
	private final int MESSAGE_WAIT_FORMAT = 6;
	/**
	 * Request code for AddSchduleActivity; onActivityResult handles only results carrying this
	 * code.
	 */
	private final int REQUEST_PLAN = 1;

	private TextView textViewTFCapacity = null;
	private TextView textViewRecordMode = null;
	private ListView listViewPlan = null;
	private CheckBox checkBoxAudio = null;
	private Button buttonFormat = null;
	private View viewSelectMode = null;
	private View viewAddSchdule = null;
	private AlertDialog selectModeDialog = null;
	private AlarmParamBean alermBean=null;
	private SdcardBean sdcardBean;
	private SchduleAdapter planAdapter;

	/**
	 * 0/1 flags read from the device and changed by the mode dialog; showRecordMode checks
	 * plan_enable first, so it wins if both are 1.
	 */
	private int plan_enable = 0;
	private int motion_enable =0;
	private int plan_count =0;
	private int sensitive = 0;
	private Spinner  spinnerSensitive=null;
	// 现在的模式：0无录像计划，1是定时计划，2是移动侦测计划
	private int recordeMode = 0;
	private String[] sensitives;
	/**
	 * Slot number 1 to 21 mapped to a schedule value, where 0 or -1 marks an empty slot; listing
	 * and saving happen only once a map holds all 21 entries.
	 */
	private Map<Integer, Integer> mapPlan ;
	private Map<Integer, Integer> mapMotion;
	/**
	 * Becomes true only after OnAlarmResult has copied the device's alarm values, and gates
	 * sending sensitivity changes.
	 */
	private boolean isAlarmBean =false;
	// 设置计划命令mark
	private static String cmark = "147258369";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_mode);
		setCustomActionBar(false, true);
		showDoneButton(true);
		findView();

		// Beans and maps are created before setInterface and the queries, so every reply callback
		// finds its target objects.
		sdcardBean = new SdcardBean();
		mapPlan = new HashMap<Integer, Integer>();
		mapMotion = new HashMap<Integer, Integer>();
		alermBean=new AlarmParamBean();
		isAlarmBean = false;
		setInterface();

		planAdapter = new SchduleAdapter(this);
		listViewPlan.setAdapter(planAdapter);
		fillSpinner();
		camera.queryRecordParam(onQueryRecordParam);
		camera.queryAlarmParam(new IRespondListener() {
			@Override
			public void OnResult(String did, int cmd, Object result) {
				RecordModeActivity.this.OnAlarmResult(did, cmd, result);
			}
		});

		// Both schedule queries carry cmark; the timing callbacks drop any reply whose mark does
		// not contain it.
		NativeCaller.TransferMessage(camera.getID(),
				"trans_cmd_string.cgi?cmd=2017&command=11" + "&mark="
				+ cmark + "&type=3" + "&loginuse=admin&loginpas="
				+ camera.getPwd(), 1);
		NativeCaller.TransferMessage(camera.getID(),
				"trans_cmd_string.cgi?cmd=2017&command=11" + "&mark="
						+ cmark + "&type=1" + "&loginuse=admin&loginpas="
						+ camera.getPwd(), 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results carrying an intent are handled; resultCode is not checked. Type 0 adds a
		// schedule, type 1 replaces the slot given by key, and the target map follows
		// motion_enable.
		if (requestCode == REQUEST_PLAN && intent != null) {
			int val = intent.getIntExtra("val", 0);
			int key = intent.getIntExtra("key", 0);
			int type = intent.getIntExtra("type", 0);
			Log.i("record","val:" +val);
			Map<Integer, Integer> map = mapPlan;
			if(motion_enable==1)
			{
				map = mapMotion;
			}
			if (type == 0) {
				// A new schedule takes the first slot holding 0 or -1, or not yet received from the
				// device; if all 21 slots are used, the value is dropped.
				for (int i = 1; i < 22; i++) {
					Integer value = map.get(i);
					if (value == null || value == 0 || value == -1) {
						map.put(i, val);
						break;
					}
				}
				showRecordMode();
			} else if (type == 1) {
				// An edit overwrites slot key directly. For example, key 4 with val 9 sets slot 4
				// to 9 even if it was empty.
				map.put(key, val);
				showRecordMode();
			}
		}
	}

	private void findView() {

		textViewTFCapacity = findViewById(R.id.text_tf_capacity);
		viewAddSchdule = findViewById(R.id.layout_add_schdule);
		viewSelectMode = findViewById(R.id.layout_record_mode);
		textViewRecordMode = findViewById(R.id.text_record_mode);
		listViewPlan = findViewById(R.id.list_plan);
		checkBoxAudio = findViewById(R.id.checkbox_audio);
		spinnerSensitive=findViewById(R.id.spinner_sensitive);
		sensitives=getResources().getStringArray( R.array.alarm_sensitive_array);

		buttonFormat = findViewById(R.id.button_format);

		// Opens the editor in add mode (type 0); the chosen value comes back through
		// onActivityResult.
		viewAddSchdule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecordModeActivity.this,
						AddSchduleActivity.class);
				intent.putExtra("type", 0);
				startActivityForResult(intent, REQUEST_PLAN);
			}
		});

		viewSelectMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectDialog();
			}
		});

		listViewPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(RecordModeActivity.this,
						AddSchduleActivity.class);
				// 每一项只有一个键值对：计划序号 -> 计划值
				Map<Integer, Integer> map = planAdapter.sdtiming.get(position);

				// Both iterators read the same single entry, so key and value belong to the same
				// slot number.
				int value = map.entrySet().iterator().next().getValue();
				int key = map.entrySet().iterator().next().getKey();
				intent.putExtra("type", 1);
				intent.putExtra("key", key);
				intent.putExtra("value", value);
				startActivityForResult(intent, REQUEST_PLAN);
			}
		});

		checkBoxAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i(TAG, "check:" + isChecked);
				// The flag is written into sdcardBean and the whole bean is sent, so its other
				// fields are the last queried values. handler's setChecked also fires this
				// listener when the state changes, which sends back the value just read.
				int enable_audio = 0;
				if (checkBoxAudio.isChecked()) {
					enable_audio = 1;
				} else {
					enable_audio = 0;
				}
				sdcardBean.setEnable_audio(enable_audio);
				camera.setRecordParam(sdcardBean, null);
			}
		});
		buttonFormat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Formatting starts only after the user confirms; Cancel does nothing.
				new AlertDialog.Builder(
						RecordModeActivity.this)
						.setTitle(R.string.stringformat_sd_card_alert)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(R.string.str_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										FormatSdCard();
									}
								})
						.setNegativeButton(R.string.str_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		});
	}
	private void fillSpinner()
	{

		ArrayAdapter<?> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item,sensitives);
		// 指定下拉列表的显示格式。
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将适配器添加到下拉列表上
		spinnerSensitive.setAdapter(adapter);

		spinnerSensitive.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				// Spinner position maps to sensitivity as position times 3, with 0 raised to 1.
				// For example, position 2 gives 6 and position 0 gives 1; handler reverses this by
				// dividing by 3.
				int value=position*3;
				if(value==0){
					value=1;
				}
				alermBean.setMotion_sensitivity(value);
				// Before the alarm query answers, selections only update alermBean locally,
				// including the spinner's initial selection.
				if(isAlarmBean){
					camera.setAlarmParam(alermBean, null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			});
	}
	private void setInterface() {

		BridgeService
				.setTimingInterface(new BridgeService.TimingInterface() {
					
					@Override
					public void TimingCallback(String did, String cmd,String mark, String plan1,
							String plan2, String plan3, String plan4,
							String plan5, String plan6, String plan7,
							String plan8, String plan9, String plan10,
							String plan11, String plan12, String plan13,
							String plan14, String plan15, String plan16,
							String plan17, String plan18, String plan19,
							String plan20, String plan21,String plan_enable) {
						Log.i("Timing", "command " + cmd + " record_plan1 " + plan1 +" record_plan_enable:"+plan_enable);
						
						// A reply is accepted only if its device id contains this camera's id and
						// its mark contains cmark. The view update is posted to handler rather
						// than done here.
						if (did.contains(camera.getID())&& mark.contains(cmark)) {

							// Each field arrives as a decimal string and is parsed into slots 1 to
							// 21, giving the map the 21 entries that listing and saving require.
							RecordModeActivity.this.plan_enable =  Integer.valueOf(plan_enable);
							mapPlan.put(1, Integer.valueOf(plan1));
							mapPlan.put(2, Integer.valueOf(plan2));
							mapPlan.put(3, Integer.valueOf(plan3));
							mapPlan.put(4, Integer.valueOf(plan4));
							mapPlan.put(5, Integer.valueOf(plan5));
							mapPlan.put(6, Integer.valueOf(plan6));
							mapPlan.put(7, Integer.valueOf(plan7));
							mapPlan.put(8, Integer.valueOf(plan8));
							mapPlan.put(9, Integer.valueOf(plan9));
							mapPlan.put(10, Integer.valueOf(plan10));
							mapPlan.put(11, Integer.valueOf(plan11));
							mapPlan.put(12, Integer.valueOf(plan12));
							mapPlan.put(13, Integer.valueOf(plan13));
							mapPlan.put(14, Integer.valueOf(plan14));
							mapPlan.put(15, Integer.valueOf(plan15));
							mapPlan.put(16, Integer.valueOf(plan16));
							mapPlan.put(17, Integer.valueOf(plan17));
							mapPlan.put(18, Integer.valueOf(plan18));
							mapPlan.put(19, Integer.valueOf(plan19));
							mapPlan.put(20, Integer.valueOf(plan20));
							mapPlan.put(21, Integer.valueOf(plan21));
														
							handler.sendEmptyMessage(MESSAGE_PLAN_RECORD);
						}
					}
				});
		BridgeService.setVideoTimingInterface(new BridgeService.VideoTimingInterface() {


			@Override
			public void VideoTimingCallback(String did, String cmd,
					String mark, String motion_plan1, String motion_plan2,
					String motion_plan3, String motion_plan4,
					String motion_plan5, String motion_plan6,
					String motion_plan7, String motion_plan8,
					String motion_plan9, String motion_plan10,
					String motion_plan11, String motion_plan12,
					String motion_plan13, String motion_plan14,
					String motion_plan15, String motion_plan16,
					String motion_plan17, String motion_plan18,
					String motion_plan19, String motion_plan20,
					String motion_plan21,String motion_plan_enable) {

				Log.i("Timing", "command " + cmd + " motion_record_plan1 " + motion_plan1 + " motion_record_plan_enable:"+motion_plan_enable);
				if (did.contains(camera.getID())
						&& mark.contains(cmark)) {
					// Same parsing as the timed schedule, but into mapMotion, with the motion
					// enable flag read last.
					mapMotion.put(1, Integer.valueOf(motion_plan1));
					mapMotion.put(2, Integer.valueOf(motion_plan2));
					mapMotion.put(3, Integer.valueOf(motion_plan3));
					mapMotion.put(4, Integer.valueOf(motion_plan4));
					mapMotion.put(5, Integer.valueOf(motion_plan5));
					mapMotion.put(6, Integer.valueOf(motion_plan6));
					mapMotion.put(7, Integer.valueOf(motion_plan7));
					mapMotion.put(8, Integer.valueOf(motion_plan8));
					mapMotion.put(9, Integer.valueOf(motion_plan9));
					mapMotion.put(10, Integer.valueOf(motion_plan10));
					mapMotion.put(11, Integer.valueOf(motion_plan11));
					mapMotion.put(12, Integer.valueOf(motion_plan12));
					mapMotion.put(13, Integer.valueOf(motion_plan13));
					mapMotion.put(14, Integer.valueOf(motion_plan14));
					mapMotion.put(15, Integer.valueOf(motion_plan15));
					mapMotion.put(16, Integer.valueOf(motion_plan16));
					mapMotion.put(17, Integer.valueOf(motion_plan17));
					mapMotion.put(18, Integer.valueOf(motion_plan18));
					mapMotion.put(19, Integer.valueOf(motion_plan19));
					mapMotion.put(20, Integer.valueOf(motion_plan20));
					mapMotion.put(21, Integer.valueOf(motion_plan21));
					RecordModeActivity.this.motion_enable =  Integer.valueOf(motion_plan_enable);
					handler.sendEmptyMessage(MESSAGE_MD_RECORD);
				}
			}
		});
	}

	/**
	 * Every visibility is reset first and then adjusted by the branch, so each call gives a
	 * consistent view whichever mode was shown before.
	 */
	private void showRecordMode() {
		View audioView = findViewById(R.id.layout_audio);
		View textSchdule = findViewById(R.id.text_schdule_tip);
		View viewAdd = findViewById(R.id.layout_add_schdule);
		View viewMotionSensitive= findViewById(R.id.layout_motion);
		textSchdule.setVisibility(View.GONE);
		viewAdd.setVisibility(View.VISIBLE);
		audioView.setVisibility(View.VISIBLE);
		viewMotionSensitive.setVisibility(View.GONE);

		if (plan_enable==1) {
			textSchdule.setVisibility(View.VISIBLE);
			textViewRecordMode.setText(R.string.record_mode_plan);
			planAdapter.removeAll();

			// The list is filled only when all 21 slots are known. Otherwise it stays empty, for
			// example before the schedule reply arrives.
			if (mapPlan != null && mapPlan.size() == 21) {
				for (int i = 1; i < 22; i++) {
					int value = mapPlan.get(i);
					if (value == 0 || value == -1) {
						continue;
					} else {
						// The slot number is kept with each row, so a later tap edits the right
						// slot. If only slots 1 and 4 are set, the list shows two rows keyed 1 and
						// 4.
						planAdapter.addPlan(i, value);
					}
				}
			}
			planAdapter.notifyDataSetChanged();
			recordeMode = 1;
			
			
		} else if (motion_enable==1) {
			viewMotionSensitive.setVisibility(View.VISIBLE);
			textViewRecordMode.setText(R.string.record_mode_md);
			planAdapter.removeAll();
			if (mapMotion != null && mapMotion.size() == 21) {
				for (int i = 1; i < 22; i++) {
					int value = mapMotion.get(i);
					if (value == 0 || value == -1) {
						continue;
					} else {
						planAdapter.addPlan(i, value);
					}
				}
			}
			planAdapter.notifyDataSetChanged();
			recordeMode = 2;
			
		
		} else {
			// With no mode, the audio and add controls are hidden, but both maps keep their values
			// for a later switch back.
			textViewRecordMode.setText(R.string.record_mode_none);
			planAdapter.removeAll();
			planAdapter.notifyDataSetChanged();
			audioView.setVisibility(View.GONE);
			textSchdule.setVisibility(View.GONE);
			viewAdd.setVisibility(View.GONE);
			recordeMode = 0;
		}
	}

	private void showSelectDialog() {
		// The layout is put into the dialog's window after show(), and the buttons are then found
		// through that window.
		selectModeDialog = (new AlertDialog.Builder(this)).create();
		selectModeDialog.show();

		Window win =selectModeDialog.getWindow();
		win.setContentView(R.layout.select_recorde_mode_dialog);
		win.setGravity(Gravity.BOTTOM);

		Button buttonPlan = win.findViewById(R.id.button_plan);
		buttonPlan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A choice changes only the local flags and the view; the camera learns of it when
				// onDoneClick sends both schedules.
				plan_enable = 1;
				motion_enable = 0;
				selectModeDialog.dismiss();
				showRecordMode();
			}
		});

		Button buttonMD = win.findViewById(R.id.button_md);
		buttonMD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				plan_enable = 0;
				motion_enable = 1;
				selectModeDialog.dismiss();
				showRecordMode();
			}
		});

		Button buttonNo = win.findViewById(R.id.button_no);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				plan_enable = 0;
				motion_enable =0;
				selectModeDialog.dismiss();
				showRecordMode();
			}
		});

		Button buttonCancel = win.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog and leaves both flags as they were.
				selectModeDialog.dismiss();
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_RECORD_PARAM: {

				// Free and total space come from the copy that onQueryRecordParam filled before
				// posting.
				String text = getString(R.string.tf_capacity,
						sdcardBean.getSdfree(), sdcardBean.getSdtotal());
				textViewTFCapacity.setText(text);

				int audio = sdcardBean.getEnable_audio();
				if(audio == 1){
					checkBoxAudio.setChecked(true);
				}else{
					checkBoxAudio.setChecked(false);
				}
			}
				break;
			case MESSAGE_PLAN_RECORD: {
				showRecordMode();
			}
				break;
			case MESSAGE_MD_RECORD: {
				showRecordMode();
			}
				break;	
			case MESSAGE_ALARM_PARAM:{
				// Inverse of the spinner mapping: sensitivity 6 gives index 2, and 1 gives index 0
				// by integer division. Since isAlarmBean is already true, any selection change
				// this causes is sent back to the camera.
				int index=alermBean.getMotion_sensitivity()/3;
				spinnerSensitive.setSelection(index);
			}
			break;
			// Posted when the camera answers the format request; capacity is queried again so the
			// emptied card shows.
			case MESSAGE_FORMAT: {
				showToast(R.string.sdcard_set_success);
				camera.queryRecordParam(onQueryRecordParam);
				hideProgressDialog();
			}
				break;
			// Posted 10 seconds after the format request, whether or not it was answered. It also
			// hides the progress dialog and queries again, so both messages may run.
			case MESSAGE_WAIT_FORMAT: {
				camera.queryRecordParam(onQueryRecordParam);
				hideProgressDialog();
			}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Fields are copied into the existing sdcardBean, not swapped for the result, because the
	 * audio listener sends that same object back to the camera.
	 */
	IRespondListener onQueryRecordParam = new IRespondListener() {
		@Override
		public void OnResult(String did, int cmd, Object result) {
			SdcardBean sdcard = (SdcardBean) result;
			Log.i("setting", "querystorageState:" + sdcard.toString());
			sdcardBean.setDid(did);
			sdcardBean.setRecord_conver_enable(sdcard
					.getRecord_conver_enable());
			sdcardBean.setRecord_timer(sdcard.getRecord_timer());
			sdcardBean.setRecord_size(sdcard.getRecord_size());
			sdcardBean.setRecord_time_enable(sdcard.getRecord_time_enable());
			sdcardBean.setRecord_sd_status(sdcard.getRecord_sd_status());
			sdcardBean.setSdtotal(sdcard.getSdtotal());
			sdcardBean.setSdfree(sdcard.getSdfree());
			sdcardBean.setRecordMode(sdcard.getRecordMode());
			sdcardBean.setEnable_audio(sdcard.getEnable_audio());
			handler.sendEmptyMessage(MESSAGE_RECORD_PARAM);
		}
	};

	/**
	 * Sends all 21 timed-schedule slots plus the enable flag in one command. It does nothing
	 * unless the map holds exactly 21 entries, as when the device never replied. For example, slot
	 * 3 holding 5 adds "&record_plan3=5".
	 */
	private void saveRecordSchdule(String did, String password) {
		
		if (mapPlan == null) {
			return;
		}
		if (mapPlan.size() != 21) {
			return;
		}
		String command = "trans_cmd_string.cgi?cmd=2017&command=3"+"&mark="+cmark;
		for (int i = 1; i < 22; i++) {
			command += String.format("&record_plan%d=%d", i, mapPlan.get(i));
		}
		
		command += "&record_plan_enable=" + plan_enable +"&loginuse="+"admin";

		Log.i("sch", "tran cmd:" + command);
		// The password is added after the Log call, so the logged command does not contain it.
		command += "&loginpas="+password;
		NativeCaller.TransferMessage(did, command, -1);
	}
	
	/**
	 * Motion counterpart of saveRecordSchdule, with the same 21-entry precondition and the same
	 * late password append.
	 */
	private void saveMotionSchdule(String did, String password) {
		
		if (mapMotion == null) {
			return;
		}
		if (mapMotion.size() != 21) {
			return;
		}
		String command = "trans_cmd_string.cgi?cmd=2017&command=1&mark="+cmark;
		for (int i = 1; i < 22; i++) {
			command += String.format("&motion_record_plan%d=%d", i, mapMotion.get(i));
		}
		
		command += "&motion_record_plan_enable=" + motion_enable +"&loginuse="+"admin";
		
		Log.i("sch", "tran cmd:" + command);
		command += "&loginpas="+password;
		NativeCaller.TransferMessage(did, command, -1);
	}
	
	@Override
	protected void onDoneClick(View v) {
		saveRecordSchdule(camera.getID(), camera.getPwd());
		saveMotionSchdule(camera.getID(), camera.getPwd());
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	/**
	 * The progress dialog and the 10-second fallback message are set up right after the request,
	 * so the dialog is hidden even if no answer comes.
	 */
	private void FormatSdCard() {
		camera.formatTF(new IRespondListener() {
			@Override
			public void OnResult(String did, int cmd, Object result) {
				handler.sendEmptyMessage(MESSAGE_FORMAT);
			}
		});
		showProgressDialog(R.string.stringformat_sd_card_tip);
		handler.sendEmptyMessageDelayed(MESSAGE_WAIT_FORMAT, 10000);
	}
	/**
	 * Only four alarm fields are copied into alermBean, the object the spinner sends back. The
	 * flag is set before posting, so later sensitivity selections are sent to the camera.
	 */
	public void OnAlarmResult(String did, int cmd, Object result) {
		AlarmParamBean bean=(AlarmParamBean)result;
		Log.i(TAG, "OnAlarmResult " + bean.toString());
		alermBean.setMotion_armed(bean.getMotion_armed());
		alermBean.setMail(bean.getMail());
		alermBean.setMotion_sensitivity(bean.getMotion_sensitivity());
		alermBean.setRecord(bean.getRecord());
		isAlarmBean =true;
		handler.sendEmptyMessage(MESSAGE_ALARM_PARAM);
	}
}
