package com.milelix.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The SDK's browser, with JavaScript on. isFinish is set while the login screen closes.
 */
public class MilelixWebView extends WebView {

	public static boolean isFinish = false;

	public MilelixWebView(Context context) {
		this(context, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public MilelixWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
	}
}
