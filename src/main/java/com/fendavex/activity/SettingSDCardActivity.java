/*
 * Shows a device's SD card state and recording settings and can format the card. onCreate shows a
 * progress dialog, arms a 3000 ms timeout and asks the camera for its record parameters. The
 * answer is copied into the shared sdcardBean and posted to the handler as PARAMS, which fills the
 * views. The format button asks for confirmation, starts the format and posts a new query 3000 ms
 * later. Because isFormat is set, that query's PARAMS also deletes the device's events. The
 * checkbox and setSDCardSchedule write user choices back into the same sdcardBean.
 */
package com.fendavex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendavex.bean.SdcardBean;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;

/**
 * sdcard信息
 * 
 */
public class SettingSDCardActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	// 返回信息
	private final int FAILED = 0, SUCCESS = 1, PARAMS = 2;
	// 返回信息
	private final int MESSAGE_WAIT_FORMAT = 3, MESSAGE_DELETE_FINISH = 4;
	// sdcard总容量
	private TextView tvSdTotal = null;
	// sdcard剩余容量
	private TextView tvSdRemain = null;
	// sdcard状态
	private TextView tvSdStatus = null;
	// 录像时间长度
	private Spinner spinRecordLength = null;
	// 录像方式
	private Spinner spinRecordMode = null;
	// 时间戳开关
	private CheckBox cbxRecordTime = null;
	// 设置延迟
	private final int TIMEOUT = 3000;
	// 设备did
	private String strDID = null;
	// 设备sdcard信息
	private SdcardBean sdcardBean;
	// 操作设备是否成功
	private boolean successFlag = false;
	// 格式化sd按钮
	private Button btnFormatSdCard = null;
	// 是否在格式化
	private boolean isFormat = false;

	@Override
	protected void onPause() {
		// Sets the slide animation used as this screen is left.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsdcard);
		setCustomActionBar(false, true);
		// The dialog stays up until PARAMS arrives or the 3000 ms runnable finds successFlag still
		// false and dismisses it.
		showProgressDialog(R.string.sdcard_getparams);
		sdcardBean = new SdcardBean();
		handler.postDelayed(runnable, TIMEOUT);
		findView();
		setListener();
		isFormat = false;
		// Queried last so that findView has filled every view field before the PARAMS message
		// writes to them.
		camera.queryRecordParam(onQueryRecordParam);
	}

	/**
	 * 设置各种监听
	 */
	private void setListener() {
		cbxRecordTime.setOnCheckedChangeListener(this);
	}

	/**
	 * 获得控件
	 */
	private void findView() {
		tvSdTotal = findViewById(R.id.tv_sd_total);
		tvSdRemain = findViewById(R.id.tv_sd_remain);
		tvSdStatus = findViewById(R.id.tv_state);
		spinRecordLength = findViewById(R.id.spinner_record_length);
		spinRecordMode = findViewById(R.id.spinner_record_mode);
		cbxRecordTime = findViewById(R.id.cbx_record_time);
		btnFormatSdCard = findViewById(R.id.btnFormatSDCard);
		btnFormatSdCard.setOnClickListener(this);
	}

	/**
	 * Built on the main thread during construction, so camera callbacks routed through it update
	 * the views on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted 3000 ms after a format starts, so the card is queried again and the new sizes
			// appear.
			case MESSAGE_WAIT_FORMAT:
				camera.queryRecordParam(onQueryRecordParam);
				break;
			case PARAMS:
				successFlag = true;
				hideProgressDialog();
				// Only a query that follows a format deletes events, and the dialog is hidden
				// again when the delete answers with MESSAGE_DELETE_FINISH.
				if (isFormat) {
					deleteEvent(deviceDid, new IRespondListener() {
						@Override
						public void OnResult(String did, int type, Object obj) {
							handler.sendEmptyMessage(MESSAGE_DELETE_FINISH);
						}
					});
				}
				// Status 1 shows the sizes in megabytes and enables formatting. Any other status
				// disables formatting and leaves the size fields as they were.
				if (sdcardBean.getRecord_sd_status() == 1) {
					tvSdTotal.setText(sdcardBean.getSdtotal() + "M");
					tvSdRemain.setText(sdcardBean.getSdfree() + "M");
					btnFormatSdCard.setEnabled(true);
					tvSdStatus.setText(getResources().getString(
							R.string.sdcard_inserted));
				} else {
					btnFormatSdCard.setEnabled(false);
					tvSdStatus.setText(getResources().getString(
							R.string.sdcard_no_inserted));
				}
				// Timer 1 selects position 0 and 5 selects position 1. Any other value, such as
				// the 10 that setSDCardSchedule sends for position 2, selects position 2.
				if (sdcardBean.getRecord_timer() == 1) {
					spinRecordLength.setSelection(0);
				} else if (sdcardBean.getRecord_timer() == 5) {
					spinRecordLength.setSelection(1);
				} else {
					spinRecordLength.setSelection(2);
				}
				// setChecked runs onCheckedChanged when the state changes, which writes the same
				// value back into sdcardBean.
				cbxRecordTime.setChecked(sdcardBean.getRecord_time_enable() == 1);
				// Modes 2 and 3 take positions 1 and 2, as setSDCardSchedule sends them.
				spinRecordMode.setSelection(Math.max(sdcardBean.getRecordMode() - 1, 0));
				break;
			// FAILED and SUCCESS come from the type that the formatTF and setRecordParam callbacks
			// pass straight through as the message code.
			case FAILED:
				showToast(R.string.sdcard_set_failed);
				break;
			case SUCCESS:
				showToast(R.string.sdcard_set_success);
				break;
			case MESSAGE_DELETE_FINISH:
				hideProgressDialog();
				break;
			}
		}
	};

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Acts only if PARAMS never arrived within TIMEOUT.
			if (successFlag == false) {
				successFlag = false;
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * 获取存储状态
	 */
	IRespondListener onQueryRecordParam = new IRespondListener() {
		@Override
		public void OnResult(String did, int type, Object result) {
			// Fields are copied into the existing sdcardBean rather than replacing it, so later
			// checkbox and schedule edits go to the same object.
			SdcardBean bean = (SdcardBean) result;
			Log.i("setting", "querystorageState:" + bean.toString());
			sdcardBean.setDid(did);
			sdcardBean.setRecord_conver_enable(bean.getRecord_conver_enable());
			sdcardBean.setRecord_timer(bean.getRecord_timer());
			sdcardBean.setRecord_size(bean.getRecord_size());
			sdcardBean.setRecord_time_enable(bean.getRecord_time_enable());
			sdcardBean.setRecord_sd_status(bean.getRecord_sd_status());
			sdcardBean.setSdtotal(bean.getSdtotal());
			sdcardBean.setSdfree(bean.getSdfree());
			sdcardBean.setRecordMode(bean.getRecordMode());
			// The views are updated from the handler, not from this callback.
			handler.sendEmptyMessage(PARAMS);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFormatSDCard:
			new AlertDialog.Builder(this)
					.setTitle(R.string.stringformat_sd_card_alert)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Formatting starts only from the positive button; cancel just closes
							// the dialog.
							FormatSdCard();
						}
					})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
			break;
		}
	}

	/**
	 * 格式化sd卡
	 */
	private void FormatSdCard() {
		// Set before the format so that the follow-up query's PARAMS branch knows to delete
		// events.
		isFormat = true;
		camera.formatTF(new IRespondListener() {
			@Override
			public void OnResult(String did, int type, Object obj) {
				handler.sendEmptyMessage(type);
			}
		});

		showProgressDialog(R.string.stringformat_sd_card_tip);
		// The re-query is scheduled whether or not formatTF has answered.
		handler.sendEmptyMessageDelayed(MESSAGE_WAIT_FORMAT, TIMEOUT);
	}

	/**
	 * 设置sd卡录像计划
	 */
	private void setSDCardSchedule() {
		// Position 0 sends 1, position 1 sends 5 and any other position sends 10, mirroring the
		// PARAMS branch.
		int position = spinRecordLength.getSelectedItemPosition();
		if (position == 0) {
			sdcardBean.setRecord_timer(1);
		} else if (position == 1) {
			sdcardBean.setRecord_timer(5);
		} else {
			sdcardBean.setRecord_timer(10);
		}
		int mode = spinRecordMode.getSelectedItemPosition();
		// Position 0 sends 0, position 1 sends 2 and position 2 sends 3, so value 1 is never sent.
		if (mode > 0) {
			mode += 1;
		}
		sdcardBean.setRecordMode(mode);
		camera.setRecordParam(sdcardBean, new IRespondListener() {
			@Override
			public void OnResult(String did, int type, Object obj) {
				handler.sendEmptyMessage(type);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loading timeout and the shown spinner go with the screen; a format's follow-up
		// query still runs, so its events are dropped.
		handler.removeCallbacks(runnable);
		hideProgressDialog();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cbx_record_time:
			// Stores 1 or 0 in sdcardBean; it reaches the device only when setRecordParam sends
			// the bean.
			if (isChecked) {
				sdcardBean.setRecord_time_enable(1);
			} else {
				sdcardBean.setRecord_time_enable(0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDoneClick(View v) {
		super.onDoneClick(v);
	}
}
