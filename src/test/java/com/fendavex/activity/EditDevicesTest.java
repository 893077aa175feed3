/*
 * Tests the device edit screens opened from MainActivity's edit text: DeviceEditListActivity for
 * selecting and deleting devices, and DeviceEditActivity for renaming a device and changing its
 * stored password. Devices are stored first with saved, whose arguments come in name, did and
 * password triples, then the app is launched and driven by clicks. Deleting is checked against
 * each place the tests give a device's data: the camera table, the app's camera list, event and
 * record rows, the files those rows name, and the DPS subscription state read through WiPNUtils.
 */
package com.fendavex.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.Phone;

import static com.fendavex.activity.Screens.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EditDevicesTest {
	/**
	 * A second bell, so one can be deleted while BELL stays.
	 */
	private static final String BELL2 = "JASCH-000002-FGHIJ";

	@After
	public void tearDown() throws Exception {
		shutdown();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading a laid-out child, so the result
	 * follows the adapter's selection even when the list has not drawn.
	 */
	private static boolean checked(ListView list, int pos) {
		return ((CheckBox) list.getAdapter().getView(pos, null, list).findViewById(R.id.check_device_sel)).isChecked();
	}

	@Test
	public void editListSelectsInvertsAndDeletesWithEventsFilesAndSubscription() throws Exception {
		saved("Front Door", BELL, "admin", "Back Door", BELL2, "admin");
		MainActivity main = launchOnline(BELL, BELL2);
		// The subscription must exist first, or its removal checked at the end would prove
		// nothing.
		await("push subscription", () -> WiPNUtils.getSubState(main, BELL2, "DPS") == 1);
		// The event gets a picture file and the record an AVI file, so deletion can be checked on
		// disk; BELL also gets an event, which must survive.
		File pic = File.createTempFile("event", ".jpg"), avi = File.createTempFile("event", ".avi");
		EventTable.Save(main, BELL2, 3, 1, 34, 1000, 0);
		EventTable.Update(main, BELL2, 3, 1, pic.getPath());
		RecordTable.Save(main, BELL2, 3, 0, 3);
		RecordTable.Update(main, BELL2, 3, 0, avi.getPath());
		EventTable.Save(main, BELL, 4, 1, 1, 2000, -1);

		click(main, R.id.text_edit);
		DeviceEditListActivity edit = awaitTop(DeviceEditListActivity.class);
		ListView list = edit.findViewById(R.id.list_device);
		// Every row starts selected.
		assertTrue(checked(list, 0) && checked(list, 1));
		// Selection trace: reverse clears both; tapping row 1 selects it; reverse leaves only row
		// 0; select-all gives both; reverse clears both; the final tap leaves only row 1, BELL2,
		// selected for the delete.
		click(edit, R.id.button_reverse);
		assertFalse(checked(list, 0) || checked(list, 1));
		list.getAdapter().getView(1, null, list).findViewById(R.id.check_device_sel).performClick();
		click(edit, R.id.button_reverse);
		assertTrue(checked(list, 0) && !checked(list, 1));
		click(edit, R.id.button_all);
		assertTrue(checked(list, 0) && checked(list, 1));
		click(edit, R.id.button_reverse);
		list.getAdapter().getView(1, null, list).findViewById(R.id.check_device_sel).performClick();

		click(edit, R.id.button_delete);
		// Delete asks for confirmation; the positive button goes ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("the bell deleted", () -> DBHelper.getAllCameras(edit).size() == 1);
		assertEquals(BELL, DBHelper.getAllCameras(edit).get(0).get("did"));
		// cam gives null once the device has left the app's camera list.
		assertNull(cam(BELL2));
		await("the row gone", () -> list.getAdapter().getCount() == 1);
		assertEquals(0, EventTable.count(edit, BELL2, Pub.getEventTypeList(0)));
		assertNull(RecordTable.get(edit, BELL2, 3, 0));
		assertFalse(pic.exists() || avi.exists());
		assertTrue(EventTable.count(edit, BELL, Pub.getEventTypeList(0)) >= 1); // the device may hold events of earlier tests too
		// Only the deleted bell loses its subscription; BELL keeps state 1.
		assertEquals(0, WiPNUtils.getSubState(edit, BELL2, "DPS"));
		assertEquals(1, WiPNUtils.getSubState(edit, BELL, "DPS"));
	}

	@Test
	public void deviceEditRenamesAndCorrectsTheStoredPassword() throws Exception {
		String did = "BWLED-000003-KLMNO"; // its password is secret; pairing stored admin
		saved("Garage", did, "admin");
		MainActivity main = (MainActivity) Phone.launch(200);
		// Status 8 is awaited under the label the test gives it, before the password is corrected.
		await("wrong password", () -> cam(did).getStatus() == 8);
		click(main, R.id.text_edit);
		DeviceEditListActivity list = awaitTop(DeviceEditListActivity.class);
		tapRow(list.findViewById(R.id.list_device), 0);
		DeviceEditActivity edit = awaitTop(DeviceEditActivity.class);
		// The did field shows the last five characters replaced by X.
		assertEquals("BWLED-000003-XXXXX", text(edit.getWindow().getDecorView(), R.id.edit_did));
		type(edit, R.id.edit_name, "Garage door");
		type(edit, R.id.edit_pwd, "secret");
		click(edit, R.id.done);
		// Checked straight after the click, with no waiting: done saves and closes at once.
		assertTrue(edit.isFinishing());
		assertEquals("Garage door", DBHelper.getAllCameras(edit).get(0).get("name"));
		assertEquals("secret", DBHelper.getAllCameras(edit).get(0).get("pwd"));
		assertEquals("Garage door", cam(did).getName());
		ListView rows = list.findViewById(R.id.list_device);
		// Back on the edit list, the single row must show the new name.
		await("the renamed row", () -> Phone.top() == list && rows.getChildCount() == 1 && "Garage door".equals(text(rows.getChildAt(0), R.id.text_device_name)));
		await("on line with the corrected password", () -> cam(did).isConnected());
	}

	@Test
	public void deleteAsksOnceThenRemovesEverySelectedDeviceInTurn() throws Exception {
		// Three devices, all selected by default, so no row needs tapping before delete.
		saved("Front Door", BELL, "admin", "Back Door", BELL2, "admin", "Garden", CAM, "888888");
		MainActivity main = (MainActivity) Phone.launch(200);
		click(main, R.id.text_edit);
		DeviceEditListActivity edit = awaitTop(DeviceEditListActivity.class);
		click(edit, R.id.button_delete);
		// The negative button cancels; settle lets any pending work run before the count is
		// checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.settle(200);
		assertEquals(3, DBHelper.getAllCameras(edit).size());
		click(edit, R.id.button_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One confirmation removes all three devices in turn, with no further dialog.
		await("all deleted with no second question", () -> DBHelper.getAllCameras(edit).isEmpty());
		// The in-memory camera list is emptied as well as the database.
		assertEquals(0, app().getCameraList().count());
		await("the list emptied", () -> ((ListView) edit.findViewById(R.id.list_device)).getAdapter().getCount() == 0);
	}
}
