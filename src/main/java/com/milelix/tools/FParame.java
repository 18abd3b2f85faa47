package com.milelix.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.milelix.login.RunupUserKey;
import com.milelix.main.Funmilyframework;
import com.milelix.webview.WebViewCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Shared state of the SDK: the game's settings (_appData), the login data (_LoginData), the
 * addresses read from config.ini, and small helpers used everywhere.
 */
public class FParame {

	public static HashMap<String, String> _appData = null;
	public static HashMap<String, String> _LoginData = null;

	/** Addresses from config.ini; rootUrl is the address of config.ini itself. */
	public static String rootUrl, APIURL, BasicUrl, AppinfoURL, LoginURL;
	public static String FBAutoSend = "0";
	public static boolean SingleServerMode = false;
	public static boolean IskochavaGuId = false;
	public static String ErrorString = "";
	public static String _sdkqrcodeLoginUrl = null;

	public static boolean SDPermission = false;
	public static boolean AccPermission = false;
	/** IxreZa's result code for a granted permission. */
	public static final int _Permission_OK = 20000002;

	/** The login page calls the SDK by navigating to sdkCall + action + "?" + query. */
	public static final String sdkCall = "milelix://sdk/";
	/** Upload links carry the address that takes the picture in their "url" parameter. */
	public static final String UploadPic = "milelix://uploadpic";
	public static final String REUploadPic = "milelix://reuploadpic";
	public static final int ActivityMode = 10098761;
	private static String uploadTarget, uploadReturnURL;
	private static WebViewCallBack uploadCallBack;

	private static final String PREFERENCES = "milelix";
	private static ProgressDialog loading;

	/**
	 * Reads the game's settings from the manifest meta-data.
	 */
	public static void start(Context context) {
		Bundle meta = null;
		PackageInfo info = null;
		try {
			PackageManager pm = context.getPackageManager();
			meta = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			info = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (meta == null) meta = new Bundle();
		_appData = new HashMap<String, String>();
		_appData.put("app_id", Meta(meta, "app_id"));
		_appData.put("app_key", Meta(meta, "app_key"));
		_appData.put("cooper_id", Meta(meta, "cooper_id"));
		_appData.put("fbappid", Meta(meta, "com.facebook.sdk.ApplicationId"));
		_appData.put("app_name", context.getPackageName());
		_appData.put("game_name", Meta(meta, "game_name"));
		_appData.put("tracker", Meta(meta, "tracker"));
		if (info != null) {
			_appData.put("build_version", String.valueOf(info.versionCode));
			_appData.put("app_version", info.versionName);
		}
		_appData.put("device_mode", Build.MODEL);
		rootUrl = Meta(meta, "root_url");
		Funmilyframework.Game_Sign = Meta(meta, "game_sign");
		IskochavaGuId = Meta(meta, "kochava_guid") != null;
	}

	private static String Meta(Bundle meta, String name) {
		Object value = meta.get(name);
		return value == null ? null : String.valueOf(value);
	}

	public static String getLoginURL() {
		return LoginURL;
	}

	public static String ReadPreferences(Context context, String key) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void SavePreferences(Context context, String key, String value) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void showLoading(Activity activity, String message) {
		CloseLoading();
		loading = ProgressDialog.show(activity, "", message);
	}

	public static void CloseLoading() {
		if (loading != null) {
			loading.dismiss();
			loading = null;
		}
	}

	/** A flat JSON object as a map of strings; anything unreadable gives an empty map. */
	public static HashMap<String, String> GetJSONObject(String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(value);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, json.optString(key));
			}
		} catch (Exception e) {
		}
		return map;
	}

	/** The query of a URL as a map, its values URL-decoded or as written. */
	public static HashMap<String, String> GetURLParame(String url, boolean decode) {
		HashMap<String, String> map = new HashMap<String, String>();
		int start = url.indexOf("?");
		if (start < 0) return map;
		for (String pair : url.substring(start + 1).split("&")) {
			int eq = pair.indexOf("=");
			if (eq <= 0) continue;
			String value = pair.substring(eq + 1);
			try {
				map.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, "UTF-8") : value);
			} catch (Exception e) {
				map.put(pair.substring(0, eq), value);
			}
		}
		return map;
	}

	public static String UREncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	public static String ReplaceBlank(String value) {
		return value.replaceAll("\\s*|\t|\r|\n", "");
	}

	/** Seconds since 1970, as text that parses as an int. */
	public static String getUnixTime() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static String getThisUnixTime() {
		return getUnixTime();
	}

	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return getResourceId(context, "id", name);
	}

	/** The SDK's folder on external storage, so what it keeps outlives a reinstall. */
	public static String GetDir(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), "milelix/" + context.getPackageName());
		dir.mkdirs();
		return dir.getPath();
	}

	/** A random id made once and kept in a file under GetDir. */
	public static String getDeviceUuid(Context context) {
		File file = new File(GetDir(context), "uuid");
		try {
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				byte[] buffer = new byte[(int) file.length()];
				in.read(buffer);
				in.close();
				return new String(buffer, "UTF-8");
			}
			String uuid = UUID.randomUUID().toString();
			FileOutputStream out = new FileOutputStream(file);
			out.write(uuid.getBytes("UTF-8"));
			out.close();
			return uuid;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** True when the URL is on the host of the login page. */
	public static boolean GetMilelixDomain(String url) {
		String host = Uri.parse(url).getHost();
		return host != null && host.equals(Uri.parse(getLoginURL()).getHost());
	}

	/** The main page and the login page have nothing to step back to. */
	public static boolean isCanBackURL(String url) {
		return !url.startsWith(BasicUrl) && !url.startsWith(getLoginURL());
	}

	/** Checks the signature in app_secret the way the server does. */
	public static boolean QRCodeCheckClientKey(String url) {
		HashMap<String, String> parame = GetURLParame(url, true);
		String sign = parame.get("app_secret");
		parame.put("app_secret", _appData.get("app_key"));
		try {
			return sign != null && sign.equals(RunupUserKey.getClientKey(parame, 1));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isUploadURL(String url) {
		uploadTarget = GetURLParame(url, true).get("url");
		return uploadTarget != null;
	}

	/** Lets the user pick an image; the pick comes back to UploadResult. */
	public static void UploadFile(Activity activity, String returnURL, int requestCode, WebViewCallBack callBack) {
		uploadReturnURL = returnURL;
		uploadCallBack = callBack;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/** Posts the picked image to the upload address, then reloads the page it came from. */
	public static void UploadResult(final Activity activity, Intent data) {
		if (data == null || data.getData() == null) return;
		final Uri picture = data.getData();
		new Thread() {
			public void run() {
				try {
					InputStream in = activity.getContentResolver().openInputStream(picture);
					InputStreamEntity entity = new InputStreamEntity(in, -1);
					entity.setContentType(activity.getContentResolver().getType(picture));
					HttpPost post = new HttpPost(uploadTarget);
					post.setEntity(entity);
					new DefaultHttpClient().execute(post);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						uploadCallBack.WebViewReload(uploadReturnURL);
					}
				});
			}
		}.start();
	}
}
