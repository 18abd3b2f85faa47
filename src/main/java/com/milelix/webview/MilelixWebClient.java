package com.milelix.webview;

import android.webkit.WebViewClient;

/** The SDK's WebViewClient; screens override the navigation they handle. */
public class MilelixWebClient extends WebViewClient {
}
