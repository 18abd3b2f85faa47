/*
 * Drives the IxreZa permission screen under Robolectric, opening it with a type extra. Types 999
 * and 888 each ask for one permission and finish once it is answered. A permission that is already
 * granted is answered at once, without asking. Type 5 finishes straight away with RESULT_CANCELED.
 * The helpers open the screen and reply to its request, and the tests compare the result code it
 * finishes with.
 */
package com.ixreza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IxreZaTest {

	private IxreZa open(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IxreZa.class).putExtra("type", type);
		return Robolectric.buildActivity(IxreZa.class, intent).setup().get();
	}

	/**
	 * Checks that the screen asked for exactly this one permission, then replies using the request
	 * code the screen itself used. It returns the result code once the screen is finishing, so it
	 * must run right after open while that request is still the last one.
	 */
	private int answer(IxreZa screen, String permission, int grant) {
		assertArrayEquals(new String[] { permission }, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[] { permission }, new int[] { grant });
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultCode();
	}

	@Test
	public void storageAndAccountsAreAskedAndAnswered() {
		// A grant and a denial for the same storage request finish with different result codes,
		// and accounts uses the same grant code as storage.
		assertEquals(20000002, answer(open(999), Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED));
		assertEquals(2, answer(open(999), Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED));
		assertEquals(20000002, answer(open(888), Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED));
	}

	@Test
	public void grantedPermissionAnswersAtOnceAndOtherTypesClose() {
		// Granting before open skips the request, so the screen finishes during setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IxreZa granted = open(999);
		assertTrue(granted.isFinishing());
		assertEquals(20000002, shadowOf(granted).getResultCode());

		IxreZa other = open(5);
		assertTrue(other.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
	}
}
