/*
 * Fetches sUrl on a background thread and reports the body and an error code to the single
 * registered HttpListener. State is shared through static fields. sUrl and _httplistener are
 * expected to be set before Gethttp runs, the worker stores the body in request, and
 * MessageHandler then classifies it and calls back. ErrorCode is 0 for a body that parses as a
 * JSON object, possibly after trimming text outside its outer braces, and 1 for a time-out or bad
 * data.
 */
package com.milelix.httpconn;

import android.os.Handler;
import android.os.Message;

import com.milelix.tools.FParame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class HttpConnect {

	private static final String TAG = "HttpClient";
	private static Thread thread;
	private static String request;
	private static int ErrorCode;
	public static HttpListener _httplistener;
	public static String sUrl;

	/**
	 * Created without a Looper argument, so it is bound to the thread that first loads this class,
	 * and the listener callback runs there.
	 */
	static Handler MessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ClassReturn(msg);
			thread.interrupt();

		}
	};

	private static void ClassReturn(Message mes) {
		// get_url_contents returns "TimeOut" both for a missing entity and for any exception, so
		// all of those cases are reported here as "Time Out".
		if (request.equals("TimeOut")) {
			FParame.ErrorString = "Time Out";
			ErrorCode = 1;
			onRequest();
		} else if (request.length() == 0 || !TestJsonString(request)) {
			FParame.ErrorString = "Data Error";
			ErrorCode = 1;
			onRequest();
		} else {
			ErrorCode = 0;
			onRequest();
		}
	}

	public static void register_Listener(HttpListener mListener) {
		_httplistener = mListener;
	}

	public static void onRequest() {
		_httplistener.onRequest(request, ErrorCode);
	}

	public static boolean TestJson(String _request) {
		try {
			new JSONObject(_request);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean TestJsonString(String _request) {
		boolean test = true;

		if (!TestJson(_request)) {
			if (TestJson(TestIndexOfJsonString(_request))) {
				request = TestIndexOfJsonString(_request);
			} else {
				test = false;
			}

		}
		return test;
	}

	public static String TestIndexOfJsonString(String _request) {
		/* 開始結束的索引位置 */
		int start = -1;
		int end = -1;
		/* 取得開始結束的位置 */
		start = _request.indexOf("{");
		end = _request.lastIndexOf("}");

		/* 截取結果 */
		if (start >= 0 && end >= 0)
			_request = _request.substring(start, end + 1); // +1是因為結束的索引位置
															// 是從0到_request文字長度

		return _request;
	}

	public static void Gethttp(final String classname) {
		thread = new Thread() {
			public void run() {
				Message msg = new Message();
				try {

					HttpConnect hc = new HttpConnect();
					// The worker reads the static sUrl, not an argument, and always posts exactly
					// one message afterwards.
					request = hc.get_url_contents(sUrl, null);
					msg.obj = TAG;

				} catch (Exception e) {
					msg.obj = "Error";
					e.printStackTrace();
				}
				MessageHandler.sendMessage(msg);
			}
		};

		thread.start();
	}

	/*
	 * 執行
	 */
	public String get_url_contents(String url, List<NameValuePair> params) {
		try {
			HttpClient client = new DefaultHttpClient();

			// 请求超时 10秒
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
			// 读取超时 10秒
			HttpConnectionParams.setSoTimeout(client.getParams(), 10000);

			HttpGet request;
			// 根据是否有post参数进行拼接
			if (params != null && params.size() != 0) {
				// 把post参数拼接成get请求url
				url += "?" + URLEncodedUtils.format(params, "utf-8");
			}
			request = new HttpGet(url);

			String result = "";
			// 取得HTTP response
			HttpResponse response = client.execute(request);
			// 取得HTTP response的动作
			HttpEntity entity = response.getEntity();
			// The HTTP status is not checked, so any response body is returned.
			if (entity != null) {
				InputStream mInputStream = entity.getContent();
				result = getStringFromInputStream(mInputStream);
				mInputStream.close();

			} else {
				result = "TimeOut";
			}

			return result;

		} catch (Exception e) {
			System.out.println("out : " + e.toString());
			return "TimeOut";
		}

	}

	public String getStringFromInputStream(InputStream in) {

		if (in == null) {
			return null;
		}
		byte[] data = new byte[1024];
		int len = 0;
		ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
		try {
			// Reads in 1024-byte chunks until end of stream. After a read error, the bytes
			// gathered so far are still returned.
			while ((len = in.read(data)) != -1) {
				mByteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The bytes are decoded with the platform default charset.
		return new String(mByteArrayOutputStream.toByteArray());
	}

}
