package com.milelix.webview;

import android.webkit.WebChromeClient;

/** The SDK's WebChromeClient; screens override the progress they follow. */
public class MilelixWebChromeClient extends WebChromeClient {
}
