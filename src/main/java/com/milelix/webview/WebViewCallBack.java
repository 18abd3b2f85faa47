package com.milelix.webview;

/** What the login screen does for Passport: load a page, or close. */
public interface WebViewCallBack {

	void WebViewReload(String URL);

	void WebViewFinish(String message);
}
