package com.milelix.tools;

import android.util.Log;

import com.milelix.httpconn.HttpConnect;
import com.milelix.main.Funmilyframework;

/** Sends one API call in the background; api names it in the log. */
public class SendHttpData {

	public void Start(final String url, final String api) {
		new Thread() {
			public void run() {
				String answer = new HttpConnect().get_url_contents(url, null);
				if (Funmilyframework.Runup_Debug) Log.d("SendHttpData", api + " : " + answer);
			}
		}.start();
	}
}
