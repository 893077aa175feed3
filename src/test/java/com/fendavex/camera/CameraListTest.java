/*
 * Checks that cameras which DBHelper saves, edits and deletes come back the same way when
 * CameraList loads them from the database.
 */
package com.fendavex.camera;

import android.content.Context;

import com.fendavex.dbutils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a fresh list each time, so every check reads what the database holds now rather than
	 * an earlier load.
	 */
	private CameraList load() {
		CameraList list = new CameraList();
		list.loadAllCameras(ctx);
		return list;
	}

	@Test
	public void savedCamerasComeBackThroughCameraList() {
		DBHelper.addCamera(ctx, "Door", "PPCS-000001-ABCDE", "admin", "admin");
		DBHelper.addCamera(ctx, "Yard", "VSTA000001ABCDE", "admin", "888888");
		CameraList list = load();
		assertEquals(2, list.count());
		assertEquals("Door", list.getCamera("PPCS-000001-ABCDE").getName());
		assertEquals("888888", list.getCamera("VSTA000001ABCDE").getPwd());

		DBHelper.updateCameraUser(ctx, "PPCS-000001-ABCDE", "Front", "secret");
		ICamera door = load().getCamera("PPCS-000001-ABCDE");
		assertEquals("Front", door.getName());
		assertEquals("secret", door.getPwd());

		// After the delete only Door remains, and getCamera returns null for the removed DID.
		DBHelper.deleteCamera(ctx, "VSTA000001ABCDE");
		list = load();
		assertEquals(1, list.count());
		assertNull(list.getCamera("VSTA000001ABCDE"));
	}
}
