/*
 * Base class for the SDK tests. Before each test it starts a local API server, writes the app's
 * settings into the package meta-data, clears the SDK's static login and permission state, and
 * builds the game activity. Subclasses drive the SDK through helpers that pump the main looper
 * while background HTTP work finishes, open the login screen from the game, find the browser
 * inside a window, and feed it navigations or answer the permission screen. The listener records
 * each callback as a string in heard, so tests compare whole sequences.
 */
package com.milelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.auth.ShadowGoogleAuthUtil;
import com.ixreza.IxreZa;
import com.milelix.activity.LoginActivity;
import com.milelix.httpconn.HttpConnect;
import com.milelix.listener.FunmilyListener;
import com.milelix.login.Passport;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.webview.MilelixWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stub.publisher.ApiServer;

/**
 * A game that embeds the SDK: its settings in the manifest meta-data, the stand-in API server on
 * 127.0.0.1, a plain Activity that calls Funmilyframework.Login, and what its listener heard.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	/**
	 * The same key goes to the server and to the app_key meta-data, so the URLs the SDK signs can
	 * be checked by the server.
	 */
	protected static final String APP_KEY = "secret-key";
	protected ApiServer server;
	protected Application app;
	protected Bundle meta;
	protected Activity game;
	/**
	 * Entries are added in callback order, and tests read them by index, so a login made earlier
	 * in a test shifts the later entries.
	 */
	protected final List<String> heard = new ArrayList<String>();

	protected final FunmilyListener listener = new FunmilyListener() {
		public void onLoginSuccess(HashMap<String, String> loginData) {
			heard.add("login " + loginData.get("user_id"));
		}

		public void onLoginError(String message) {
			heard.add("error " + message);
		}

		public void onRecharge(int type) {
			heard.add("recharge " + type);
		}
	};

	@Before
	public void startGame() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ApiServer(APP_KEY);
		server.start();
		// The values go into the installed package's own meta-data Bundle, so the SDK finds them
		// when it reads application meta-data through the package manager.
		meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		meta.putString("app_id", "77");
		meta.putString("app_key", APP_KEY);
		meta.putString("cooper_id", "5");
		meta.putString("game_name", "StarGame");
		meta.putString("game_sign", "star");
		meta.putString("com.facebook.sdk.ApplicationId", "1234567890");
		meta.putString("root_url", server.baseUrl + "/config.ini");
		// Static SDK fields keep their values from one test to the next, so each field these tests
		// depend on is reset here.
		FParame._LoginData = null;
		FParame._sdkqrcodeLoginUrl = null;
		FParame.SDPermission = FParame.AccPermission = false;
		MilelixWebView.isFinish = false;
		LoginActivity.isCheckIap = false;
		Passport.GmailAccount = null;
		ShadowGoogleAuthUtil.reset();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits for background work, running the main looper meanwhile. */
	protected void waitFor(Callable<Boolean> done) throws Exception {
		// Ten-second limit. The condition is polled every 10 ms, and the main looper is idled on
		// each pass so that callbacks posted from background threads get to run.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs whatever the finished work posted after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The game calls Login; the login screen that it opens is started. */
	protected LoginActivity openLogin() throws Exception {
		while (shadowOf(game).getNextStartedActivity() != null);
		// The loop above discards starts left over from earlier calls, so the intent read after
		// this wait is the one this Login produced. Login starts the screen only after background
		// work, which is why the test waits.
		Funmilyframework.Login(game, listener);
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		while (shadowOf(game).getNextStartedActivityForResult() != null);
		// The start-for-result queue is emptied above too, so later answerPermission calls see
		// only requests made by the new screen.
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** The login page with the SDK's login data, as the page's login call leaves it. */
	protected LoginActivity loggedIn(String mode) throws Exception {
		LoginActivity login = openLogin();
		// The page reaches the SDK by navigating to an sdkCall URL. The target url is encoded so
		// that its own query string stays a single parameter value.
		navigate(login, FParame.sdkCall + "login?user_id=1001&access_token=tok&mode=" + mode
				+ "&sid=3&game_account=ga1001&login_token=lt1&url=" + FParame.UREncode(server.baseUrl + "/main?p=1"));
		return login;
	}

	/** A login page URL that the server accepts as signed. */
	protected void assertSignedLoginPage(String url) {
		assertTrue(url, url.startsWith(server.baseUrl + "/login?"));
		// Fetching the URL returns this body only when the server accepts its signature, so this
		// checks the signing as well as the path.
		assertEquals("<html>login</html>", new HttpConnect().get_url_contents(url, null));
	}

	protected static MilelixWebView browser(Activity activity) {
		return find(activity.getWindow().getDecorView());
	}

	private static MilelixWebView find(View view) {
		if (view instanceof MilelixWebView) return (MilelixWebView) view;
		// A view that is not a group ends the search, and so does any other WebView, whose
		// children are never searched. The first match found depth-first is returned.
		if (!(view instanceof ViewGroup) || view instanceof WebView) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			MilelixWebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	protected static String loaded(Activity activity) {
		// Null while the browser has loaded nothing yet.
		return shadowOf(browser(activity)).getLastLoadedUrl();
	}

	/** The page navigates to url. */
	protected static void navigate(Activity activity, String url) {
		WebView view = browser(activity);
		// Calls the client's URL hook directly, as a page navigation would, so the SDK's URL
		// handling runs without a real page load.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** Answers the permission screen that activity opened; returns its request code. */
	protected int answerPermission(Activity activity, boolean grant) {
		// The activity must have started IxreZa for a result. The screen is built from that same
		// intent so it sees the same extras.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(IxreZa.class.getName(), asked.intent.getComponent().getClassName());
		IxreZa screen = Robolectric.buildActivity(IxreZa.class, asked.intent).setup().get();
		shadowOf(screen).getNextStartedActivityForResult();
		// The request code is passed as a fixed value rather than read from the screen, and only a
		// single grant result is given.
		screen.onRequestPermissionsResult(10000001, new String[0],
				new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		// Hands the screen's result code and intent back to the asking activity, which is how that
		// activity learns the answer.
		shadowOf(activity).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return asked.requestCode;
	}
}
