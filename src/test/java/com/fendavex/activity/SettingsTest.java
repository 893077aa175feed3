package com.fendavex.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.EventTable;
import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.Devices;
import standin.Phone;

import static com.fendavex.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void tearDown() throws Exception {
		shutdown();
	}

	private static String toast() {
		// Text of the latest toast, as Robolectric's shadow recorded it.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void settingsListOfTheEditedDeviceOpensEachScreenForIt() throws Exception {
		saved("Front Door", BELL, "admin");
		MainActivity main = launchOnline(BELL);
		click(main, R.id.text_edit);
		// The edit list's only row is the saved bell.
		tapRow(awaitTop(DeviceEditListActivity.class).findViewById(R.id.list_device), 0);
		click(awaitTop(DeviceEditActivity.class), R.id.setting);
		SettingActivity settings = awaitTop(SettingActivity.class);
		ListView list = settings.findViewById(R.id.list_setting);
		List<String> opened = new ArrayList<>();
		// Taps each settings row in turn; Robolectric records each started activity, and
		// getNextStartedActivity takes out the one that tap started.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			tapRow(list, i);
			Intent next = shadowOf(app()).getNextStartedActivity();
			// Every settings screen must receive the edited bell's did.
			assertEquals(BELL, next.getStringExtra("device_did"));
			// Pairs the row's label with the bare class name of the screen it started; the regex
			// strips everything up to the last dot.
			opened.add(list.getAdapter().getItem(i) + ":" + next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
		// The full list in order: eight rows for a bell, each mapped to its screen.
		assertEquals(Arrays.asList("Device information:DeviceInfoActivity", "Wi-Fi:SettingWifiActivity",
				"Alarm:SettingAlarmActivity", "Administrator password:SettingUserActivity", "SD card:SettingSDCardActivity",
				"Screen text:SettingLCDActivity", "Lock:SettingLockActivity", "Recording:RecordModeActivity"), opened);
	}

	@Test
	public void deviceInfoShowsTheVersionChecksAndUpgradesWithProgress() throws Exception {
		upgrades(fresh(true));
	}

	@Test
	public void cameraUpgradeEndsWithTheNewVersionShown() throws Exception {
		upgrades(fresh(false));
	}

	private static void upgrades(String did) throws Exception {
		launchOnline(did);
		DeviceInfoActivity info = open(DeviceInfoActivity.class, did);
		View screen = info.getWindow().getDecorView();
		// The fresh device reports version 1.0.16 before any upgrade.
		await("the version", () -> "1.0.16".equals(text(screen, R.id.tv_device_version)));
		click(info, R.id.btnUpgradeCheck);
		// Asking for the check finishes the screen at once, with a toast saying the check is under
		// way.
		await("the check sent", info::isFinishing);
		assertEquals(info.getString(R.string.dev_being_upgrade_check), toast());

		// A new DeviceInfoActivity is opened for each stage, because each step before it finished
		// the previous screen.
		DeviceInfoActivity upgrade = open(DeviceInfoActivity.class, did);
		View up = upgrade.getWindow().getDecorView();
		await("the upgrade offered", () -> up.findViewById(R.id.btnUpgrade).isShown());
		// After the check, the device offers 1.0.17.
		assertEquals("1.0.17", text(up, R.id.tv_upgrade_version));
		click(upgrade, R.id.btnUpgrade);
		await("the upgrade started", upgrade::isFinishing);
		assertEquals(upgrade.getString(R.string.dev_being_upgrade), toast());

		DeviceInfoActivity progress = open(DeviceInfoActivity.class, did);
		View pr = progress.getWindow().getDecorView();
		// While the device downloads, the screen shows a "Downloading: n%" line; the new version
		// appears once the device is back.
		await("the download progress", () -> text(pr, R.id.tv_upgrade_down).matches("Downloading: \\d+%"));
		await("the new version", () -> "1.0.17".equals(text(pr, R.id.tv_device_version)));
	}

	@Test
	public void alarmScreenSendsTheMotionSensitivity() throws Exception {
		String did = fresh(true);
		launchOnline(did);
		SettingAlarmActivity alarm = open(SettingAlarmActivity.class, did);
		CheckBox armed = alarm.findViewById(R.id.alerm_cbx_move_layout);
		// A fresh bell starts with its motion alarm armed.
		await("the armed alarm", armed::isChecked);
		((Spinner) alarm.findViewById(R.id.spinner_sensitive)).setSelection(2);
		// Settles 100 ms so that the spinner change is handled before Done.
		Phone.settle(100);
		click(alarm, R.id.done);
		Device d = Devices.find(did);
		await("the success", () -> alarm.getString(R.string.setting_aler_sucess).equals(toast()));
		synchronized (d) {
			// alarm[0] is 1 while armed, and alarm[1] is the spinner position itself, 2, for a
			// bell; a camera scales by three.
			assertEquals(1, d.alarm[0]);
			assertEquals(2, d.alarm[1]);
		}
	}

	@Test
	public void userScreenChangesTheAdminPasswordAndReconnectsWithIt() throws Exception {
		changesPassword(fresh(true), "admin");
	}

	@Test
	public void cameraIsOnLineWithItsNewPasswordAfterItsReboot() throws Exception {
		changesPassword(fresh(false), "888888");
	}

	private static void changesPassword(String did, String old) throws Exception {
		launchOnline(did);
		SettingUserActivity user = open(SettingUserActivity.class, did);
		// The old password must be the one fresh saved: admin for a bell, 888888 for a camera.
		type(user, R.id.edit_admin_pwd, old);
		// The new password contains a plus sign; both the device and the database must hold it
		// exactly.
		type(user, R.id.edit_admin_newpwd, "a+b");
		type(user, R.id.edit_admin_newpwd2, "a+b");
		click(user, R.id.done);
		await("the change", user::isFinishing);
		assertEquals(user.getString(R.string.user_set_success), toast());
		Device d = Devices.find(did);
		synchronized (d) {
			assertEquals("a+b", d.pwd);
		}
		// The app's saved password changes too, which lets it connect with the new password.
		assertEquals("a+b", DBHelper.getAllCameras(user).get(0).get("pwd"));
		// The session must come back on line with the new password.
		await("on line with the new password", () -> cam(did).isConnected());
	}

	@Test
	public void lcdScreenShowsAndSetsTheText() throws Exception {
		String did = fresh(true);
		launchOnline(did);
		SettingLCDActivity lcd = open(SettingLCDActivity.class, did);
		View screen = lcd.getWindow().getDecorView();
		await("the text", () -> "Please ring".equals(text(screen, R.id.edit_message)));
		assertEquals("Welcome", text(screen, R.id.edit_title));
		type(lcd, R.id.edit_title, "Hello");
		type(lcd, R.id.edit_message, "Come in");
		click(lcd, R.id.done);
		await("the text set", lcd::isFinishing);
		Device d = Devices.find(did);
		synchronized (d) {
			// The app sends the title and the message joined by '#'.
			assertEquals("Hello#Come in", d.lcdText);
		}
	}

	@Test
	public void sdCardScreenShowsTheCardAndFormatsItDroppingTheLocalEvents() throws Exception {
		String did = fresh(true);
		launchOnline(did);
		Device d = Devices.find(did);
		// Card state the screen reads: 1000 free, time recording on, record mode 3.
		synchronized (d) {
			d.sdFree = 1000;
			d.recordTimeEnable = 1;
			d.recordMode = 3;
		}
		// Saves a local event for this did, which the format must drop.
		EventTable.Save(app(), did, 1, 1, 34, 1000, -1);
		SettingSDCardActivity sd = open(SettingSDCardActivity.class, did);
		View screen = sd.getWindow().getDecorView();
		await("the card", () -> "1000M".equals(text(screen, R.id.tv_sd_remain)));
		assertTrue(((CheckBox) sd.findViewById(R.id.cbx_record_time)).isChecked());
		// Record mode 3 shows as spinner position 2.
		assertEquals(2, ((Spinner) sd.findViewById(R.id.spinner_record_mode)).getSelectedItemPosition());
		assertEquals("7580M", text(screen, R.id.tv_sd_total));
		assertEquals(sd.getString(R.string.sdcard_inserted), text(screen, R.id.tv_state));
		click(sd, R.id.btnFormatSDCard);
		// Confirms the format in the alert with its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("the success", () -> sd.getString(R.string.sdcard_set_success).equals(toast()));
		// After the format, the free space equals the total of 7580M.
		await("the new free space", () -> "7580M".equals(text(screen, R.id.tv_sd_remain)));
		// The count of local events for this did, of the types Pub.getEventTypeList(0) gives, must
		// fall to 0.
		await("the local events dropped", () -> EventTable.count(sd, did, Pub.getEventTypeList(0)) == 0);
	}

	@Test
	public void lockScreenSetsOpenTimeAndPasswordAndStartsPairing() throws Exception {
		String did = fresh(true);
		launchOnline(did);
		SettingLockActivity lock = open(SettingLockActivity.class, did);
		RadioButton three = lock.findViewById(R.id.setting_lock_time_three), six = lock.findViewById(R.id.setting_lock_time_six);
		// The open time starts on three.
		await("the open time", three::isChecked);
		click(lock, R.id.enable_pairing);
		// Picking six must uncheck three in the same group.
		six.performClick();
		assertFalse(three.isChecked());
		// 1234 is the device's lock password before the change, as the refusal test's check of
		// lockPwd shows.
		type(lock, R.id.edt_old_pwd, "1234");
		type(lock, R.id.edt_new_pwd, "5678");
		click(lock, R.id.done);
		await("the lock set", () -> lock.getString(R.string.open_lock_success).equals(toast()));
		Device d = Devices.find(did);
		synchronized (d) {
			assertEquals(6, d.lockTime);
			assertEquals("5678", d.lockPwd);
			// Pairing was turned on by the enable_pairing click.
			assertTrue(d.pairing);
		}
	}

	@Test
	public void recordScreenSendsTheModeAPlanSlotAudioAndSensitivity() throws Exception {
		String did = fresh(false);
		launchOnline(did);
		RecordModeActivity record = open(RecordModeActivity.class, did);
		View screen = record.getWindow().getDecorView();
		// A fresh camera starts with no recording mode.
		await("no recording", () -> record.getString(R.string.record_mode_none).equals(text(screen, R.id.text_record_mode)));
		click(record, R.id.layout_record_mode);
		// The mode dialog's plan button switches to plan mode, which shows the audio checkbox.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_plan).performClick();
		assertEquals(record.getString(R.string.record_mode_plan), text(screen, R.id.text_record_mode));
		assertTrue(record.findViewById(R.id.checkbox_audio).isShown());

		click(record, R.id.layout_add_schdule);
		AddSchduleActivity slot = awaitTop(AddSchduleActivity.class);
		// Each drag moves a picker by whole rows of a fifth of its height: 8, 30 and 17 rows give
		// 08:30 to 17:00.
		drag(slot.findViewById(R.id.picker_begin_hour), 8);
		drag(slot.findViewById(R.id.picker_begin_min), 30);
		drag(slot.findViewById(R.id.picker_end_hour), 17);
		click(slot, R.id.timing_id1); // Sunday off
		click(slot, R.id.button_save);
		assertTrue(slot.isFinishing());
		awaitTop(RecordModeActivity.class);
		ListView plans = record.findViewById(R.id.list_plan);
		assertEquals(1, plans.getAdapter().getCount());
		// The plan list shows the new slot as 08:30-17:00.
		assertEquals("08:30-17:00", text(plans.getAdapter().getView(0, null, plans), R.id.text_schdule_time));

		Device d = Devices.find(did);
		click(record, R.id.checkbox_audio);
		// Unchecking audio reaches the camera without Done.
		await("the audio off", () -> { synchronized (d) { return d.enableAudio == 0; } });
		click(record, R.id.layout_record_mode);
		// Motion detection mode shows the sensitivity spinner; position 2 must reach the camera as
		// 6, three times the position.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_md).performClick();
		((Spinner) record.findViewById(R.id.spinner_sensitive)).setSelection(2);
		await("the sensitivity", () -> { synchronized (d) { return d.alarm[1] == 6; } });
		// Back to plan mode before Done, so the plan is what gets sent.
		click(record, R.id.layout_record_mode);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_plan).performClick();
		click(record, R.id.done);
		await("the plan", () -> { synchronized (d) { return d.recordSchEnable == 1; } });
		synchronized (d) {
			// Slot layout as the assertion builds it: start minutes in the low bits, end minutes
			// shifted by 12, a day mask shifted by 24. 08:30 is 510 and 17:00 is 1020, so the
			// value is 510 + 1020 * 4096 + 0x7D * 2^24 = 2101330430; 0x7D has one bit fewer than
			// 0x7F, matching the day the test turned off.
			assertEquals(8 * 60 + 30 + (17 * 60 << 12) + (0x7D << 24), d.recordSch[0]);
			// Plan recording leaves the motion plan off.
			assertEquals(0, d.motionPlanEnable);
		}
	}

	@Test
	public void userScreenRefusesAMissingOrWrongOldPasswordAndUnequalNewOnes() throws Exception {
		String did = fresh(true);
		launchOnline(did);
		SettingUserActivity user = open(SettingUserActivity.class, did);
		// Done with every field empty is refused on the phone, with the missing old password
		// reported first.
		click(user, R.id.done);
		assertEquals(user.getString(R.string.old_pwd_no_empty), toast());
		// nimda is not the saved admin, so the wrong old password is reported.
		type(user, R.id.edit_admin_pwd, "nimda");
		click(user, R.id.done);
		assertEquals(user.getString(R.string.old_pwd_error), toast());
		type(user, R.id.edit_admin_pwd, "admin");
		type(user, R.id.edit_admin_newpwd, "one");
		type(user, R.id.edit_admin_newpwd2, "two");
		click(user, R.id.done);
		assertEquals(user.getString(R.string.old_new_pwd_no_equal), toast());
		// After all three refusals the screen stays open and the device still has admin.
		Phone.settle(300);
		assertFalse(user.isFinishing());
		Device d = Devices.find(did);
		synchronized (d) {
			assertEquals("admin", d.pwd);
		}
	}

	@Test
	public void lockScreenRefusesShortPasswordsAndReportsAWrongOldOne() throws Exception {
		String did = fresh(true);
		launchOnline(did);
		SettingLockActivity lock = open(SettingLockActivity.class, did);
		// A three-digit old password is refused at once, with no wait, and the screen stays open.
		type(lock, R.id.edt_old_pwd, "123");
		type(lock, R.id.edt_new_pwd, "5678");
		click(lock, R.id.done);
		assertEquals(lock.getString(R.string.unlock_password_failed), toast());
		assertFalse(lock.isFinishing());
		// 4321 has the right length but is not the device's 1234, so the refusal comes from the
		// device and is awaited.
		type(lock, R.id.edt_old_pwd, "4321");
		click(lock, R.id.done);
		await("the refusal", () -> lock.getString(R.string.open_lock_failed).equals(toast()));
		Device d = Devices.find(did);
		synchronized (d) {
			assertEquals("1234", d.lockPwd);
		}
	}

	@Test
	public void cameraAlarmSensitivityScalesByThreeBothWaysAndUncheckingDisarms() throws Exception {
		String did = fresh(false);
		Device d = Devices.find(did);
		synchronized (d) {
			// The camera's sensitivity on the device is 7 before the app reads it.
			d.alarm[1] = 7;
		}
		launchOnline(did);
		SettingAlarmActivity alarm = open(SettingAlarmActivity.class, did);
		CheckBox armed = alarm.findViewById(R.id.alerm_cbx_move_layout);
		await("the armed alarm", armed::isChecked);
		// 7 is shown as position 2: 7 divided by 3, rounded down.
		assertEquals(2, ((Spinner) alarm.findViewById(R.id.spinner_sensitive)).getSelectedItemPosition());
		Phone.settle(100);
		// Unchecking hides the sensitivity view and disarms the alarm.
		armed.performClick();
		assertFalse(alarm.findViewById(R.id.alerm_moveview).isShown());
		click(alarm, R.id.done);
		await("the alarm set", () -> { synchronized (d) { return d.alarm[0] == 0; } });
		synchronized (d) {
			// Saved back, position 2 times 3 gives 6, not the 7 the device had.
			assertEquals(6, d.alarm[1]);
		}
	}

	@Test
	public void sdCardScreenWithoutACardSaysSoAndCannotFormat() throws Exception {
		String did = fresh(true);
		Device d = Devices.find(did);
		synchronized (d) {
			// sdStatus 0 is the no-card state this test expects.
			d.sdStatus = 0;
		}
		launchOnline(did);
		SettingSDCardActivity sd = open(SettingSDCardActivity.class, did);
		await("no card", () -> sd.getString(R.string.sdcard_no_inserted).equals(text(sd.getWindow().getDecorView(), R.id.tv_state)));
		// With no card, the format button is disabled.
		assertFalse(sd.findViewById(R.id.btnFormatSDCard).isEnabled());
	}

	@Test
	public void planRowOpensDecodedAndDeleteEmptiesItsSlot() throws Exception {
		String did = fresh(false);
		Device d = Devices.find(did);
		synchronized (d) {
			// Slot 0 is preset with start 510 minutes (08:30), end 1440 (24:00) and mask 0x7F: 510
			// + 1440 * 4096 + 0x7F * 2^24 = 2136605182.
			d.recordSch[0] = 8 * 60 + 30 + (24 * 60 << 12) + (0x7F << 24);
			d.recordSchEnable = 1;
		}
		launchOnline(did);
		RecordModeActivity record = open(RecordModeActivity.class, did);
		ListView plans = record.findViewById(R.id.list_plan);
		await("the plan", () -> plans.getAdapter().getCount() == 1);
		assertEquals("08:30-24:00", text(plans.getAdapter().getView(0, null, plans), R.id.text_schdule_time));
		tapRow(plans, 0);
		AddSchduleActivity slot = awaitTop(AddSchduleActivity.class);
		View screen = slot.getWindow().getDecorView();
		// The slot screen decodes the value back into its start and end times.
		assertEquals("Start 08:30", text(screen, R.id.text_begin_time));
		assertEquals("End 24:00", text(screen, R.id.text_end_time));
		// Delete empties the plan list, and Done must then send 0 for slot 0.
		click(slot, R.id.button_delete);
		awaitTop(RecordModeActivity.class);
		assertEquals(0, plans.getAdapter().getCount());
		click(record, R.id.done);
		await("the slot emptied", () -> { synchronized (d) { return d.recordSch[0] == 0; } });
	}

	@Test
	public void bellRecordScreenTakesAScheduleThatNoPlanReplyFilled() throws Exception {
		String did = fresh(true);
		launchOnline(did);
		// The record screen of a bell; adding a slot must bring it back to this screen.
		RecordModeActivity record = open(RecordModeActivity.class, did);
		click(record, R.id.layout_add_schdule);
		click(awaitTop(AddSchduleActivity.class), R.id.button_save);
		awaitTop(RecordModeActivity.class); // takes the slot back though no plan came from the bell
	}

	@Test
	public void userScreenReportsARefusalAndTimeoutsAndTakesDoneAgain() throws Exception {
		String did = fresh(true);
		launchOnline(did);
		SettingUserActivity user = open(SettingUserActivity.class, did);
		type(user, R.id.edit_admin_pwd, "admin");
		click(user, R.id.done); // no new password: the bell refuses it
		await("the refusal", () -> user.getString(R.string.user_set_failed).equals(toast()));
		assertFalse(user.isFinishing());
		// A refused change leaves the saved password as admin.
		assertEquals("admin", DBHelper.getAllCameras(user).get(0).get("pwd"));
		Devices.find(did).reboot(); // no answer comes: the app does not connect again here
		await("off line", () -> !cam(did).isConnected());
		for (int i = 0; i < 2; i++) { // each Done asks the bell again, and fails only when no answer comes
			// shown is the toast count before Done; no toast may appear at once, only the timeout
			// toast later.
			int shown = ShadowToast.shownToastCount();
			click(user, R.id.done);
			assertEquals(shown, ShadowToast.shownToastCount());
			await("the timeout", () -> ShadowToast.shownToastCount() > shown);
		}
	}

	@Test
	public void lcdScreenClosesItsSpinnerWhenTheBellDoesNotAnswer() throws Exception {
		String did = fresh(true);
		launchOnline(did);
		// Rebooted before the screen opens, so the screen's request gets no answer.
		Devices.find(did).reboot();
		open(SettingLCDActivity.class, did);
		// Opening the screen shows a progress dialog, which must close itself when no answer
		// comes.
		Dialog spinner = ShadowDialog.getLatestDialog();
		await("the spinner closed", () -> !spinner.isShowing());
	}
}
