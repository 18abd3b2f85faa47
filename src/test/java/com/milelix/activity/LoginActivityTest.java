/*
 * Tests the SDK login screen. The checks cover which page it loads from the saved mode and token,
 * and how it answers sdkCall navigations such as login, main, update, exit and close. They also
 * cover the back key, picture upload and the QR login check. Each test starts from openLogin or
 * loggedIn and drives the screen only through navigations, dialog clicks and activity results.
 */
package com.milelix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.milelix.SdkTest;
import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.HttpConnect;
import com.milelix.tools.FParame;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class LoginActivityTest extends SdkTest {

	/**
	 * Clicks the positive button of the newest dialog, then idles the looper so the click's
	 * handlers run before the next assertion.
	 */
	private static void clickOk() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginOpensTheSignedLoginPageOrTheTokenLogin() throws Exception {
		LoginActivity login = openLogin();
		// With nothing saved, the page is a first login.
		assertSignedLoginPage(loaded(login));
		assertTrue(loaded(login).contains("method=firstLogin"));

		// The next Login reads the saved token and opens a token login that carries it.
		FParame.SavePreferences(app, "login_token", "saved-token");
		LoginActivity again = openLogin();
		assertSignedLoginPage(loaded(again));
		assertTrue(loaded(again).contains("login_token=saved-token"));
		assertTrue(loaded(again).contains("method=tokenLogin"));
	}

	@Test
	public void aFailedConfigFetchIsALoginError() throws Exception {
		// A 404 for the config file reaches the listener as a login error instead of opening a
		// screen.
		server.configStatus = 404;
		com.milelix.main.Funmilyframework.Login(game, listener);
		waitFor(() -> !heard.isEmpty());
		assertEquals("error Data Error", heard.get(0));
	}

	@Test
	public void anAnswerWrappedInTextReachesTheListenerAsItsJson() throws Exception {
		// The JSON is wrapped in markup comments and a newline. The listener below receives only
		// the JSON object text, with code 0.
		server.configBody = "<!-- cached -->{\"status\":\"1\",\"news\":{\"id\":\"9\"}}\n<!-- end -->";
		String[] answer = new String[2];
		HttpConnect.register_Listener((request, code) -> { answer[0] = request; answer[1] = "" + code; });
		HttpConnect.sUrl = server.baseUrl + "/config.ini";
		HttpConnect.Gethttp("LoginActivityTest");
		waitFor(() -> answer[1] != null);
		assertEquals("0", answer[1]);
		assertEquals("{\"status\":\"1\",\"news\":{\"id\":\"9\"}}", answer[0]);
	}

	@Test
	public void savedGuestOrGoogleModeAsksItsPermissionFirst() throws Exception {
		// A saved mode of 3 makes the screen load nothing until the permission screen answers. A
		// grant then loads the signed page with the device uuid.
		FParame.SavePreferences(app, "mode", "3");
		LoginActivity login = openLogin();
		assertEquals(null, loaded(login));
		assertEquals(7000999, answerPermission(login, true));
		assertSignedLoginPage(loaded(login));
		assertTrue(loaded(login).contains("uuid=" + FParame.getDeviceUuid(app)));

		// With mode 2, a refusal shows a dialog, and the page loads only after that dialog is
		// dismissed.
		FParame.SavePreferences(app, "mode", "2");
		LoginActivity refused = openLogin();
		assertEquals(7000888, answerPermission(refused, false));
		assertEquals(null, loaded(refused));
		clickOk();
		assertSignedLoginPage(loaded(refused));
	}

	@Test
	public void pageCallsLoginUpdateMainCloseAndExit() throws Exception {
		// The login call stores the login data, saves mode and login_token, tells the listener,
		// and then loads its url parameter.
		LoginActivity login = loggedIn("1");
		assertEquals("1001", FParame._LoginData.get("user_id"));
		assertEquals("1", FParame.ReadPreferences(app, "mode"));
		assertEquals("lt1", FParame.ReadPreferences(app, "login_token"));
		assertEquals("login 1001", heard.get(0));
		assertEquals(server.baseUrl + "/main?p=1", loaded(login));

		// main loads the signed login page again.
		navigate(login, FParame.sdkCall + "main");
		assertSignedLoginPage(loaded(login));

		// exit asks first, and confirming reports "use close" to the listener as an error.
		navigate(login, FParame.sdkCall + "exit");
		clickOk();
		assertEquals("error use close", heard.get(1));

		// update shows update_msg in a dialog. Confirming opens update_url and finishes the
		// screen.
		navigate(login, FParame.sdkCall + "update?value="
				+ FParame.UREncode("{\"update_msg\":\"New version\",\"update_url\":\"https://store.example/app\"}"));
		assertEquals("New version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickOk();
		assertEquals(Uri.parse("https://store.example/app"), shadowOf(login).getNextStartedActivity().getData());
		assertTrue(login.isFinishing());

		// A new screen is opened because update finished the previous one.
		LoginActivity closing = openLogin();
		navigate(closing, FParame.sdkCall + "close");
		assertTrue(closing.isFinishing());
	}

	/**
	 * Sends the up event only when the down event was consumed, marked as tracked, as happens with
	 * a real back press.
	 */
	private static void back(Activity activity) {
		if (activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
			activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
		}
	}

	@Test
	public void backKeyOnTheSiteStepsBackOrGoesToTheMainPage() throws Exception {
		LoginActivity login = openLogin();
		// On a page of the server with history, back steps back once.
		navigate(login, server.baseUrl + "/news");
		shadowOf(browser(login)).setCanGoBack(true);
		back(login);
		assertEquals(1, shadowOf(browser(login)).getGoBackInvocations());

		// On the main page, back loads the main URL without its query string instead of stepping
		// back.
		navigate(login, server.baseUrl + "/main?tab=2");
		back(login);
		assertEquals(server.baseUrl + "/main", loaded(login));

		// Pages off the server also step back. With no history left, back finishes the screen.
		navigate(login, "https://elsewhere.example/page");
		back(login);
		assertEquals(2, shadowOf(browser(login)).getGoBackInvocations());
		assertFalse(login.isFinishing());
		shadowOf(browser(login)).setCanGoBack(false);
		back(login);
		assertTrue(login.isFinishing());
	}

	@Test
	public void uploadPostsThePickedPictureAndReloadsTheStartPage() throws Exception {
		LoginActivity login = openLogin();
		String start = loaded(login);
		// The upload call opens a content picker with FParame.ActivityMode as its request code.
		// The url parameter says where the picture is posted.
		navigate(login, FParame.UploadPic + "?url=" + FParame.UREncode(server.baseUrl + "/upload"));
		ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals(FParame.ActivityMode, pick.requestCode);

		File picture = File.createTempFile("picked", ".png");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3, 4 });
		// The picked 4-byte file is posted in the background, and the page that was loaded before
		// the picker is then loaded again, so both are waited for.
		shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor(() -> server.uploadBody != null && start.equals(loaded(login)));
		assertEquals(4, server.uploadBody.length);
	}

	@Test
	public void qrCodeLoginNeedsAUrlSignedWithTheAppKey() throws Exception {
		LoginActivity login = openLogin();
		// A URL built by CreateMilelixLoginURL passes the check. Changing mode=4 to mode=5 after
		// it was built makes the check fail and shows the error toast.
		FParame._sdkqrcodeLoginUrl = CreateURL.CreateMilelixLoginURL("https://qr.example/login");
		assertTrue(login.isMakeQRCodeLogin(login));
		FParame._sdkqrcodeLoginUrl = FParame._sdkqrcodeLoginUrl.replace("mode=4", "mode=5");
		assertFalse(login.isMakeQRCodeLogin(login));
		assertEquals(" 驗 證 錯 誤 ！", ShadowToast.getTextOfLatestToast());
	}
}
