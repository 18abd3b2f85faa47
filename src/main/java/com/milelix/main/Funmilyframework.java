/*
 * Holds the game's listener and exposes the login, recharge and Facebook entry points. Login must
 * come first: it stores the listener, reads the manifest settings, then fetches config.ini from
 * rootUrl. The answer fills FParame's addresses and opens LoginActivity; on an HTTP error it
 * instead reports FParame.ErrorString as a login error. The On... methods do nothing until a
 * listener is set.
 */
package com.milelix.main;

import android.app.Activity;
import android.content.Intent;

import com.milelix.activity.LoginActivity;
import com.milelix.facebook.FacebookCore;
import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.HttpListener;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.listener.FunmilyListener;
import com.milelix.tools.FParame;

import java.util.HashMap;

/**
 * The game's entry points. Login reads the settings, fetches config.ini and opens the login screen;
 * outcomes go to the game's FunmilyListener.
 */
public class Funmilyframework {

	public static boolean Runup_Debug = false;
	public static String Game_Sign;
	private static FunmilyListener mListener;

	public static void Login(final Activity activity, FunmilyListener listener) {
		mListener = listener;
		FParame.start(activity);
		HttpConnect.register_Listener(new HttpListener() {
			public void onRequest(String Request, int ErrorCode) {
				if (ErrorCode > 0) {
					OnLoginError(FParame.ErrorString);
					return;
				}
				HashMap<String, String> config = FParame.GetJSONObject(HttpConnect.TestIndexOfJsonString(Request));
				FParame.APIURL = config.get("api_url");
				FParame.LoginURL = config.get("login_url");
				FParame.BasicUrl = config.get("basic_url");
				FParame.AppinfoURL = config.get("appinfo_url");
				// fb_auto_send keeps its default of "0" when config.ini lacks it, while
				// single_server is true only for exactly "1".
				if (config.get("fb_auto_send") != null) FParame.FBAutoSend = config.get("fb_auto_send");
				FParame.SingleServerMode = "1".equals(config.get("single_server"));
				activity.startActivity(new Intent(activity, LoginActivity.class));
			}
		});
		// Set before Gethttp, which fetches sUrl and reports to the listener registered above.
		HttpConnect.sUrl = FParame.rootUrl;
		HttpConnect.Gethttp("Funmilyframework");
	}

	public static void OnLoginSuccess(HashMap<String, String> loginData) {
		if (mListener != null) mListener.onLoginSuccess(loginData);
	}

	public static void OnLoginError(String message) {
		if (mListener != null) mListener.onLoginError(message);
	}

	public static void onRecharge(int type) {
		if (mListener != null) mListener.onRecharge(type);
	}

	public static void FacebookGameRequestUI(Activity activity, FacebookGameRequestListener listener) {
		FacebookCore.getInstance().GameRequest(activity, listener);
	}
}
