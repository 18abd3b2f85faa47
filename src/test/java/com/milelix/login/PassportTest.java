/*
 * Exercises the login activity's sign-in paths: Facebook, Google account picking behind the
 * accounts permission, guest fast login with its recovery code, and the static GoogleLogin picker.
 * Most tests open the login page, navigate it to a sign-in address, then answer the activity or
 * permission prompt it starts. They then check that the page loaded afterwards is signed and
 * carries the expected query values. A cancelled answer must instead make the browser step back
 * once. Static state such as Passport.GmailAccount and FParame.SDPermission persists between
 * passes, so the tests clear it before repeating a path.
 */
package com.milelix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookActivity;
import com.facebook.login.FacebookLoginResults;
import com.google.android.gms.auth.ShadowGoogleAuthUtil;
import com.milelix.SdkTest;
import com.milelix.activity.LoginActivity;
import com.milelix.google.GoogleAuth;
import com.milelix.tools.FParame;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class PassportTest extends SdkTest {

	@Test
	public void facebookSignInLoadsTheFacebookLoginOrStepsBack() throws Exception {
		LoginActivity login = openLogin();
		navigate(login, Passport.FacebookLogin);
		// The Facebook address must start FacebookActivity for a result; its intent is kept so the
		// answer can be fed back to the same request.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
		// A successful answer with token fbtoken and id fb42 must end in the signed login page
		// whose query carries both values.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, FacebookLoginResults.success(started.intent, "fbtoken", "fb42"));
		assertSignedLoginPage(loaded(login));
		assertTrue(loaded(login).contains("facebook_token=fbtoken") && loaded(login).contains("facebook_id=fb42"));

		navigate(login, Passport.FacebookLogin);
		started = shadowOf(login).getNextStartedActivityForResult();
		// canGoBack is set before the cancelled result arrives, so the step back the test waits
		// for is possible at that moment.
		shadowOf(browser(login)).setCanGoBack(true);
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> shadowOf(browser(login)).getGoBackInvocations() == 1);
	}

	@Test
	public void googleSignInAsksAccountsThenLoadsTheGoogleLogin() throws Exception {
		LoginActivity login = openLogin();
		navigate(login, Passport.GoogleLogin);
		// Granting the permission on the Google path must report 6000888, where the guest path
		// reports 6000999.
		assertEquals(6000888, answerPermission(login, true));
		ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(GoogleAuth.REQUEST_CODE_PICK_ACCOUNT, chooser.requestCode);
		// Picking an account returns its name under AccountManager.KEY_ACCOUNT_NAME, as the
		// account chooser does.
		shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
		// The test waits for google_id_token to appear in the page rather than assuming it is
		// already there when the chooser result returns.
		waitFor(() -> loaded(login).contains("google_id_token="));
		assertSignedLoginPage(loaded(login));
		// The expected token is read from ShadowGoogleAuthUtil.tokens under "account scope", the
		// key that map files tokens under, so the page must carry the exact token issued.
		String token = ShadowGoogleAuthUtil.tokens.get("player@example.com " + GoogleAuth.SCOPE);
		assertTrue(loaded(login).contains("google_id_token=" + token));
		assertTrue(loaded(login).contains("mode=2"));
		// Exactly one token must have been cleared by the end of the first pass.
		assertEquals(1, ShadowGoogleAuthUtil.clearedTokens.size());

		// With the remembered account cleared, the next Google navigation must open the chooser
		// again, which the asserts below depend on.
		Passport.GmailAccount = null;
		navigate(login, Passport.GoogleLogin);
		shadowOf(browser(login)).setCanGoBack(true);
		chooser = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(GoogleAuth.REQUEST_CODE_PICK_ACCOUNT, chooser.requestCode);
		shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> shadowOf(browser(login)).getGoBackInvocations() == 1);
	}

	@Test
	public void refusedAccountsPermissionShowsTheRefusal() throws Exception {
		LoginActivity login = openLogin();
		navigate(login, Passport.GoogleLogin);
		answerPermission(login, false);
		// A refusal must show a dialog whose message mentions Google and must start no activity
		// for result.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google"));
		assertEquals(null, shadowOf(login).getNextStartedActivityForResult());
	}

	@Test
	public void guestLoginCarriesTheSameDeviceUuidEveryTime() throws Exception {
		LoginActivity login = openLogin();
		navigate(login, FParame.sdkCall + "fastlogin");
		assertEquals(6000999, answerPermission(login, true));
		// The uuid is read from FParame._appData after the grant; the page must carry mode=3
		// together with that same uuid.
		String uuid = FParame._appData.get("device_uuid");
		assertSignedLoginPage(loaded(login));
		assertTrue(loaded(login).contains("mode=3") && loaded(login).contains("uuid=" + uuid));

		// Clearing SDPermission and opening a new LoginActivity repeats the whole guest path; the
		// second page must still carry the first uuid, so the uuid is kept across logins.
		FParame.SDPermission = false;
		LoginActivity again = openLogin();
		navigate(again, FParame.sdkCall + "fastlogin");
		answerPermission(again, true);
		assertTrue(loaded(again).contains("uuid=" + uuid));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void guestWithoutCodeGetsTheRecoveryPicture() throws Exception {
		loggedIn("3");
		// The record is named Recover_ plus the uid 1001 and lives under FParame.GetDir(app); the
		// test polls until it has been written.
		File record = new File(FParame.GetDir(app), "Recover_1001");
		waitFor(() -> record.exists());
		// Both the file's UTF-8 text and recover_code in FParame._LoginData must equal the code
		// the server holds for uid 1001.
		assertEquals(server.recoverCodes.get("1001"), new String(Files.readAllBytes(record.toPath()), "UTF-8"));
		assertEquals(server.recoverCodes.get("1001"), FParame._LoginData.get("recover_code"));
		assertEquals("將以免註冊帳號進入遊戲", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The picture file StarGame_1001.png must not be left in that folder.
		assertFalse(new File(FParame.GetDir(app), "StarGame_1001.png").exists());
	}

	@Test
	public void guestWithARecordAndNoCodeFetchesNothing() throws Exception {
		// An empty Recover_1001 created before login counts as an existing record.
		new FileOutputStream(new File(FParame.GetDir(app), "Recover_1001")).close();
		loggedIn("3");
		// With no event to wait for, the test sleeps 300 ms and drains the main looper so that any
		// background request would already be recorded, then checks that no request used
		// api=recover.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		for (stub.publisher.ApiServer.Request request : server.requests) {
			assertFalse("recover".equals(request.params.get("api")));
		}
	}

	@Test
	public void googleLoginPickerFetchesTheChosenAccountsTokenOrAsksConsent() throws Exception {
		// The picker runs on the game activity, and onActivityResult is called statically with the
		// chooser's request code instead of through the activity.
		GoogleLogin.picker(game);
		ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GoogleLogin.REQUEST_CODE_PICK_ACCOUNT, chooser.requestCode);
		GoogleLogin.onActivityResult(chooser.requestCode, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gamer@example.com"));
		waitFor(() -> ShadowGoogleAuthUtil.tokens.containsKey("gamer@example.com " + GoogleLogin.SCOPE));

		// An account in needsConsent makes getToken throw UserRecoverableAuthException carrying a
		// "consent" intent; GoogleLogin must start that intent for result with
		// REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR.
		ShadowGoogleAuthUtil.needsConsent.add("new@example.com");
		GoogleLogin.onActivityResult(chooser.requestCode, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new@example.com"));
		// The test peeks first so that it only takes the started activity once it exists.
		waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult consent = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("consent", consent.intent.getAction());
		assertEquals(GoogleLogin.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR, consent.requestCode);
	}
}
