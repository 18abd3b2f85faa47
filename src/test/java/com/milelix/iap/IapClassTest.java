/*
 * Runs the SDK's Play billing flow against a billing service bound through Robolectric and against
 * the local API server. registerStore makes the bind intent resolve to that service.
 * logInAndRestore performs the page login and waits for the restore it starts. buy sets IapClass's
 * static product fields and starts a purchase from the game. The tests read the server's requests
 * and credited orders, the per-user iap table, the service's consumed tokens and the listener's
 * heard list.
 */
package com.milelix.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.milelix.SdkTest;
import com.milelix.activity.LoginActivity;
import com.milelix.main.MilelixService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.publisher.ApiServer;

/**
 * Play purchases with the stand-in billing service: the restore that the login call starts, the
 * game's own purchase (its activity forwards results to IapActivityResult) and the resend of reports.
 */
public class IapClassTest extends SdkTest {
	private BillingServiceStandIn store;

	private void registerStore() {
		store = new BillingServiceStandIn(app);
		// Without this resolve info and bound service, binding finds no billing service, and the
		// restore ends with isGoogleNoService set.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = "com.android.vending";
		ri.serviceInfo.name = "BillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, ri);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), store);
	}

	/** The page's login call; returns the restore that IapCheck started, once it has ended. */
	private IapClass logInAndRestore() throws Exception {
		LoginActivity login = loggedIn("1");
		// iapDoIt is private, so reflection reads the IapClass that the login call created.
		Field field = LoginActivity.class.getDeclaredField("iapDoIt");
		field.setAccessible(true);
		IapClass check = (IapClass) field.get(login);
		// A null mHelper marks the restore as ended.
		waitFor(() -> check.mHelper == null);
		return check;
	}

	/** The iap rows of user 1001 as "status payload". */
	private List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		// The database is named after user id 1001 from loggedIn. A status of 1 marks a credited
		// order, and 0 marks a report kept for a resend.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("1001_funmilyrecord.db").getPath(), null, 0);
		Cursor cursor = db.rawQuery("SELECT status, receipt FROM iap", null);
		while (cursor.moveToNext()) {
			// The developerPayload in the stored receipt holds the order number.
			rows.add(cursor.getInt(0) + " " + new JSONObject(cursor.getString(1)).getString("developerPayload"));
		}
		cursor.close();
		db.close();
		return rows;
	}

	/** How many purchase reports the server had; each must be signed. */
	private int checks() {
		int n = 0;
		for (ApiServer.Request request : server.requests) {
			// Every Checkgg report must be signed. The count shows whether a purchase was reported
			// at all.
			if ("Checkgg".equals(request.params.get("api"))) {
				assertTrue(request.signed);
				n++;
			}
		}
		return n;
	}

	private IapClass buy() {
		while (shadowOf(game).getNextStartedActivityForResult() != null);
		// IapStart reads these static fields. The order code contains a space and an ampersand,
		// and must reach the server unchanged as coopersalesnumber.
		IapClass.product_mark = "gem10";
		IapClass._Price = "30";
		IapClass.cooperorderCode = "sale 7&gift=1";
		IapClass iap = new IapClass();
		iap.registerCallBack(message -> heard.add("finish " + message));
		// The server is asked for an order first, and only then is the purchase screen opened from
		// the game.
		iap.IapStart(game, 1);
		return iap;
	}

	private ShadowActivity.IntentForResult purchaseScreen() throws Exception {
		waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(IapClass.RC_REQUEST, screen.requestCode);
		return screen;
	}

	private void answerDialog(String message) throws Exception {
		// Dialogs appear after background work, so the test waits for one with exactly this
		// message before confirming it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginRestoresAnOwnedItem() throws Exception {
		registerStore();
		server.orders.add("5001");
		// The owned item's payload is an order the server knows, so the restore can consume it,
		// report it and have it credited.
		String token = store.own("gem10", "5001");
		logInAndRestore();
		assertEquals(Arrays.asList(token), store.consumedTokens());
		assertTrue(checks() > 0);
		// The credit and the database row arrive asynchronously, so both are waited for.
		waitFor(() -> server.credited.contains("5001") && rows().equals(Arrays.asList("1 5001")));
	}

	@Test
	public void restoreWithNothingOwnedOrNoBillingServiceJustEnds() throws Exception {
		// With no service, and then with a service but nothing owned, the restore ends without a
		// report. The listener hears only the two logins.
		assertTrue(logInAndRestore().isGoogleNoService);
		registerStore();
		assertFalse(logInAndRestore().isGoogleNoService);
		assertEquals(0, checks());
		assertEquals(Arrays.asList("login 1001", "login 1001"), heard);
	}

	@Test
	public void purchasePaidIsConsumedRecordedReportedAndHeard() throws Exception {
		registerStore();
		logInAndRestore();
		IapClass iap = buy();
		ShadowActivity.IntentForResult screen = purchaseScreen();
		// The order number created for this purchase is kept in a static field.
		String order = IapClass.FunmilyorderNo;
		assertTrue(server.orders.contains(order));
		assertTrue(server.requests.stream().anyMatch(r -> "sale 7&gift=1".equals(r.params.get("coopersalesnumber"))));
		// IapActivityResult handles RC_REQUEST and returns true. The paid result is consumed,
		// stored, reported and credited before its dialog is confirmed.
		assertTrue(iap.IapActivityResult(screen.requestCode, Activity.RESULT_OK, store.pay()));
		answerDialog("儲值完成 ");
		assertTrue(server.credited.contains(order));
		assertEquals(Arrays.asList("1 " + order), rows());
		assertEquals(1, store.consumedTokens().size());
		// recharge 1 is heard before the finish callback, which carries the dialog text.
		assertEquals(Arrays.asList("login 1001", "recharge 1", "finish 儲值完成 "), heard);
	}

	@Test
	public void purchaseUnpaidOrRefusedByTheServerEndsInItsDialog() throws Exception {
		registerStore();
		logInAndRestore();
		IapClass iap = buy();
		assertTrue(iap.IapActivityResult(purchaseScreen().requestCode, Activity.RESULT_CANCELED, store.refuse()));
		answerDialog("儲值取消 ");

		// When the server refuses the order, its message is shown and no purchase screen is
		// opened.
		server.refuseOrderMessage = "sold out";
		buy();
		answerDialog("sold out");
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		// Both the canceled payment and the refused order report recharge 0 before their finish
		// callbacks.
		assertEquals(Arrays.asList("login 1001", "recharge 0", "finish 儲值取消 ", "recharge 0", "finish sold out"), heard);
		assertEquals(0, checks());
	}

	@Test
	public void aFailedReportIsKeptAndSentAgainByStartIap() throws Exception {
		registerStore();
		logInAndRestore();
		// While reports fail, the purchase ends with a different dialog, two Checkgg requests
		// arrive, and the row stays at status 0.
		server.checkFailMessage = "try later";
		IapClass iap = buy();
		iap.IapActivityResult(purchaseScreen().requestCode, Activity.RESULT_OK, store.pay());
		answerDialog("儲值完成，點數稍后將會發送至游戲中");
		waitFor(() -> checks() == 2);
		String order = IapClass.FunmilyorderNo;
		assertEquals(Arrays.asList("0 " + order), rows());

		server.checkFailMessage = null;
		// StartIAP sends the kept report again, and once it succeeds the order is credited and the
		// row moves to status 1.
		MilelixService.StartIAP();
		waitFor(() -> server.credited.contains(order) && rows().equals(Arrays.asList("1 " + order)));
	}
}
