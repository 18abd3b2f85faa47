/*
 * Turns the login web page's navigations into SDK actions and drives the three sign-ins. start
 * parses an sdkCall URL into an action and a decoded query, then dispatches it. The Check...URL
 * methods claim the Facebook and Google links, run the platform sign-in, and reload the WebView
 * registered through registerCallBack with a login URL built by CreateURL. registerCallBack must
 * run first, since every reload and close goes through mCallBack. A successful login action stores
 * the query as FParame._LoginData and saves mode and login_token, which AutoLogin later reads.
 */
package com.milelix.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ixreza.IxreZa;
import com.milelix.activity.LoginActivity;
import com.milelix.google.GoogleAuth;
import com.milelix.httpconn.CreateURL;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.tools.MilelixCatScreenShot;
import com.milelix.webview.WebViewCallBack;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Handles what the login page asks of the SDK (FParame.sdkCall + action + "?" + query) and the
 * Facebook, Google and guest sign-ins.
 */
public class Passport {

	private static final String TAG = "Passport";
	/** The login page's Facebook and Google sign-in links. */
	public static final String FacebookLogin = "milelix://facebook";
	public static final String GoogleLogin = "milelix://google";

	/** "1" Facebook, "2" Google. */
	public static String loginUserType;
	public static CallbackManager callbackManager;
	public static String GmailAccount;
	public static String GoogleId;
	private static WebViewCallBack mCallBack;

	public static void registerCallBack(WebViewCallBack callBack) {
		mCallBack = callBack;
	}

	public static void start(Activity activity, String url) {
		String action = url.substring(FParame.sdkCall.length());
		if (action.indexOf("?") >= 0) action = action.substring(0, action.indexOf("?"));
		HashMap<String, String> query = FParame.GetURLParame(url, true);
		if (Funmilyframework.Runup_Debug) Log.d(TAG, action + " " + query);

		if (action.equals("login")) {
			// The whole query becomes the login data, replacing any earlier one; its mode "3" is
			// what RecoverCodeDo checks.
			FParame._LoginData = query;
			FParame.SavePreferences(activity, "mode", query.get("mode"));
			FParame.SavePreferences(activity, "login_token", query.get("login_token"));
			Funmilyframework.OnLoginSuccess(query);
			LoginActivity.isCheckIap = true;
			mCallBack.WebViewReload(query.get("url"));
		} else if (action.equals("fastlogin")) {
			if (FParame.SDPermission) {
				FastLogin();
			} else {
				// Without the storage permission, the IxreZa activity is started for a result
				// instead, and the guest login is not started here.
				AskPermission(activity, 999, 6000999);
			}
		} else if (action.equals("close")) {
			mCallBack.WebViewFinish(action);
		} else if (action.equals("update")) {
			LoginActivity.UpdateVersion(query.get("value"));
		} else if (action.equals("fbrequest")) {
			LoginActivity.FacebookGameRequest(activity);
		} else if (action.equals("main")) {
			LoginActivity.ReturnMainURL();
		} else if (action.equals("exit")) {
			((LoginActivity) activity).ShowBuilderView();
		}
	}

	private static void AskPermission(Activity activity, int type, int requestCode) {
		Intent intent = new Intent(activity, IxreZa.class);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, requestCode);
	}

	/** The token-login page for a saved login token, else null. */
	public static String AutoLogin(Activity activity) {
		String token = FParame.ReadPreferences(activity, "login_token");
		// No saved token means no auto login; the mode saved beside the token goes into the URL.
		if (token == null) return null;
		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("mode", FParame.ReadPreferences(activity, "mode"));
		return CreateURL.CreateTokenLoginURL(WebParame, FParame.getLoginURL(), token);
	}

	public static boolean CheckFacebookLoginURL(String url) {
		// Only URLs that begin with the link are claimed; any other returns false so the caller
		// handles it.
		if (url.indexOf(FacebookLogin) != 0) return false;
		loginUserType = "1";
		FacebookSdk.sdkInitialize(LoginActivity._activity.getApplicationContext());
		// A new manager each time; the activity must pass its results to callbackManager for the
		// callbacks below to fire.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			public void onSuccess(LoginResult result) {
				HashMap<String, String> WebParame = new HashMap<String, String>();
				WebParame.put("facebook_token", result.getAccessToken().getToken());
				WebParame.put("facebook_id", result.getAccessToken().getUserId());
				mCallBack.WebViewReload(CreateURL.CreateFacebookLoginURL(WebParame, FParame.getLoginURL()));
			}

			public void onCancel() {
				// Cancel and error both send the browser back rather than reporting a login error.
				LoginActivity.BrowserBack();
			}

			public void onError(FacebookException error) {
				LoginActivity.BrowserBack();
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(LoginActivity._activity, Arrays.asList("public_profile"));
		return true;
	}

	public static boolean CheckGoogleLoginURL(String url) {
		if (url.indexOf(GoogleLogin) != 0) return false;
		if (FParame.AccPermission) {
			loginUserType = "2";
			startGoogleActivity();
		} else {
			AskPermission(LoginActivity._activity, 888, 6000888);
		}
		return true;
	}

	/** The account picker, or a token fetch for the account used before. */
	public static void startGoogleActivity() {
		// A known account skips the picker.
		if (GmailAccount != null) {
			GoogleAuth.AutoPicker(GmailAccount);
		} else {
			GoogleAuth.picker();
		}
	}

	public static void GoogleLoginMilelix(HashMap<String, String> WebParame) {
		// Mode "2" marks a Google login, as "3" marks the guest login in FastLogin.
		WebParame.put("mode", "2");
		mCallBack.WebViewReload(CreateURL.CreateGoogleLoginURL(WebParame, FParame.getLoginURL()));
	}

	/** Guest login with the device uuid. */
	public static void FastLogin() {
		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("mode", "3");
		mCallBack.WebViewReload(CreateURL.CreateLoginURL(WebParame, FParame.getLoginURL()));
	}

	/** A guest gets the recovery picture. */
	public static void RecoverCodeDo(Activity activity) {
		if (FParame._LoginData != null && "3".equals(FParame._LoginData.get("mode"))) {
			new MilelixCatScreenShot().start(activity);
		}
	}
}
