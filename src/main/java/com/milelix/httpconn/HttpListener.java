package com.milelix.httpconn;

/** The answer of HttpConnect.Gethttp; ErrorCode above 0 means FParame.ErrorString tells why. */
public interface HttpListener {

	void onRequest(String Request, int ErrorCode);
}
