/*
 * Builds GET request URLs for a game platform's login, purchase, role, server and Facebook event
 * calls. Each builder fills a HashMap with its own keys, mostly read from the shared
 * FParame._LoginData session map. It then adds device fields from CreateBasicParame and passes the
 * map to CreateParame. CreateParame adds app fields and a time stamp, swaps app_secret for a value
 * from RunupUserKey.getClientKey, and turns the map into an encoded query string. That string is
 * appended after '?' to FParame.APIURL or to a login URL given by the caller. Session entries that
 * are missing come back as null and are left out of the query.
 */
package com.milelix.httpconn;

import android.content.Context;
import android.util.Log;

import com.milelix.login.RunupUserKey;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class CreateURL {

	public static String TAG = "FCreateURL";

	public static String APIMETHOD = "method=tokenLogin";

	// 取得購買用的Token
	// InvoiceNum:生成的訂單需用到該號碼
	public static String CreateGetTokenURL(String InvoiceNum) {
		Log.d(TAG, "CreateGetTokenURL #1");
		// A null InvoiceNum, or any login entry that is missing, is not sent at all, because
		// getArrayURL skips values that are null or read "null".
		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("uid", FParame._LoginData.get("user_id"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("openid", FParame._LoginData.get("game_account"));
		WebParame.put("sid", FParame._LoginData.get("sid"));
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("group", "Recharge");
		WebParame.put("api", "Funtoken");
		WebParame.put("orderno", InvoiceNum);

		// Device fields are merged after the call's own keys, so they would overwrite a key with
		// the same name. None of the keys above share a name with them.
		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;

	}

	// 建立產生訂單編號的網址
	public static String CreateInvoiceNumURL(String productid,
			String cooperorderCode) {

		Log.d(TAG, "CreateInvoiceNumURL #1");
		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("product_id", productid);
		// coopersalesnumber is optional. When cooperorderCode is null, the key is never added
		// rather than being sent empty.
		if (cooperorderCode != null) {
			WebParame.put("coopersalesnumber", cooperorderCode);
		}

		WebParame.put("uid", FParame._LoginData.get("user_id"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("openid", FParame._LoginData.get("game_account"));
		WebParame.put("sid", FParame._LoginData.get("sid"));
		WebParame.put("pay_code", "google");
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("group", "Recharge");
		WebParame.put("api", "Orderno");

		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;

	}

	public static String CreateADCodeURL() {
		// Unlike the other builders, this is fixed text plus app_id only. No device fields, time
		// stamp or client key are added, and app_id is appended without URL encoding.
		String ADCode = "http://mobile.publisher.example/openapi/index.php?method=publicapi&api=tracker&app_id="
				+ FParame._appData.get("app_id");

		return ADCode;
	}

	public static String CreateRecoveryURL(String productid,
			String Signature, String orderReceipt) {
		// Recovery reuses the purchase check request unchanged, so both send api=Checkgg with the
		// same productid, signature and usertoken fields.
		return CreatePurchaseURL(productid, Signature, orderReceipt);
	}

	public static String CreatePurchaseURL(String productid, String Signature,
			String orderReceipt) {

		Log.d(TAG, "CreatePurchaseURL #1");
		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("productid", productid);
		WebParame.put("uid", FParame._LoginData.get("user_id"));
		WebParame.put("openid", FParame._LoginData.get("game_account"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("sid", FParame._LoginData.get("sid"));
		WebParame.put("signature", Signature);
		// The purchase receipt travels under the key usertoken, not under a receipt-named key.
		WebParame.put("usertoken", orderReceipt);
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("group", "Recharge");
		WebParame.put("api", "Checkgg");

		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;
	}

	public static String CreateServerListURL() {
		Log.d(TAG, " CreateServerListURL ");
		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("group", "game");
		WebParame.put("api", "server");

		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;
	}

	public static String CreateOpenIdURL() {

		Log.d(TAG, " CreateOpenIdURL ");
		String sid = "";
		// In single-server mode sid is forced to "0", so any sid held in the session is not sent
		// by this call.
		if (FParame.SingleServerMode) {
			sid = "0";
		} else {
			sid = FParame._LoginData.get("sid");
		}

		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("group", "game");
		WebParame.put("api", "active");
		WebParame.put("sid", sid);
		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;
	}

	public static String CreateRecoverCodeURL() {

		Log.d(TAG, " CreateRecoverCodeURL  ");
		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("group", "game");
		WebParame.put("api", "recover");
		WebParame.put("uid", FParame._LoginData.get("user_id"));
		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;
	}

	public static String CreateRoleURL(HashMap<String, String> WebParame) {
		Log.d(TAG, " CreateRoleURL ");

		// These puts write straight into the caller's map, overwriting any of the caller's keys
		// with the same names. After the call that map also holds the device and app fields and
		// the computed app_secret.
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("group", "game");
		WebParame.put("api", "role");
		WebParame.put("sid", FParame._LoginData.get("sid"));
		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);

		return FParame.APIURL + "?" + URL;
	}

	public static String CreateRoleASServerIdURL(
			HashMap<String, String> WebParame) {
		Log.d(TAG, " CreateRoleURL ");

		// Same as CreateRoleURL but without the session sid. Any server identifier therefore comes
		// only from the caller's map.
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("group", "game");
		WebParame.put("api", "role");
		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;
	}

	public static String CreateActsIdURL(String Server_Index) {
		Log.d(TAG, " CreateActsIdURL ");
		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("group", "game");
		WebParame.put("api", "active");
		// The server is named by server_index here, whereas CreateOpenIdURL sends the same
		// api=active with sid.
		WebParame.put("server_index", Server_Index);
		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);

		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;
	}

	public static String CreateLoginURL(HashMap<String, String> WebParame,
			String url) {
		Log.d(TAG, "Login Step #1");
		// The login builders append to the url argument rather than FParame.APIURL. They also set
		// method=firstLogin over any method the caller already put in the map.
		WebParame.put("method", "firstLogin");
		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);

		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, url + "?" + URL);

		return url + "?" + URL;
	}

	public static String CreateGGLoginURL(HashMap<String, String> WebParame,
			String url, String GGId) {
		Log.d(TAG, "Login Step #1");
		WebParame.put("method", "firstLogin");
		WebParame.putAll(CreateBasicParame());
		// uuid is put after CreateBasicParame, so GGId replaces the device uuid. Moving this line
		// above the putAll would send the device uuid instead.
		WebParame.put("uuid", GGId);
		String URL = CreateParame(WebParame);

		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, url + "?" + URL);

		return url + "?" + URL;
	}

	public static String CreateTokenLoginURL(HashMap<String, String> WebParame,
			String url, String login_token) {
		Log.d(TAG, "CreateTokenLoginURL Step #1");
		// login_token and method are set before the basic fields are merged. Neither key appears
		// in CreateBasicParame, so both survive.
		WebParame.put("login_token", login_token);
		WebParame.put("method", "tokenLogin");
		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);

		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, url + "?" + URL);

		return url + "?" + URL;
	}

	public static String CreateMilelixLoginURL(String url) {
		Log.d(TAG, "CreateMilelixLoginURL Step #1");
		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("method", "firstLogin");
		// Mode is fixed per login type: 4 here, 5 in CreateUnicoLoginURL and 1 in
		// CreateFacebookLoginURL. CreateGoogleLoginURL and CreateLoginURL take mode only from the
		// caller's map.
		WebParame.put("mode", "4");

		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, url + "?" + URL);
		return url + "?" + URL;
	}

	public static String CreateUnicoLoginURL(String url, String Uid) {
		Log.d(TAG, "CreateUnicoLoginURL Step #1");
		HashMap<String, String> WebParame = new HashMap<String, String>();
		// The Uid argument is sent under the key token, not uid.
		WebParame.put("token", Uid);
		WebParame.put("method", "firstLogin");
		WebParame.put("mode", "5");

		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, url + "?" + URL);
		return url + "?" + URL;
	}

	public static String CreateFacebookLoginURL(
			HashMap<String, String> WebParame, String url) {
		Log.d(TAG, "CreateFacebookLoginURL Step #1");
		WebParame.put("method", "firstLogin");
		WebParame.put("mode", "1");

		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, url + "?" + URL);

		return url + "?" + URL;
	}

	public static String CreateGoogleLoginURL(
			HashMap<String, String> WebParame, String url) {
		Log.d(TAG, "CreateGoogleLoginURL Step #1");
		WebParame.put("method", "firstLogin");
		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, url + "?" + URL);

		return url + "?" + URL;
	}

	/**
	 * Returns a new map of device and build fields read from FParame._appData. The ad_id entry is
	 * sent under the key imei, and device_mode under device_model. Callers putAll this map, so
	 * these values win over keys of the same name already present.
	 */
	public static HashMap<String, String> CreateBasicParame() {
		HashMap<String, String> WebParame = new HashMap<String, String>();

		WebParame.put("build_version", FParame._appData.get("build_version"));
		WebParame.put("mac", FParame._appData.get("device_mac"));
		WebParame.put("imei", FParame._appData.get("ad_id"));
		WebParame.put("uuid", FParame._appData.get("device_uuid"));
		WebParame.put("app_version", FParame._appData.get("app_version"));
		WebParame.put("device_model", FParame._appData.get("device_mode"));

		return WebParame;

	}

	/**
	 * Fills the given map in place with app fields and a Unix time stamp. It then asks
	 * RunupUserKey.getClientKey for a value while app_secret still holds the raw app_key, and
	 * stores the result back as app_secret. If getClientKey throws, app_secret becomes null and is
	 * left out of the query. The result is the query string without a leading '?'.
	 */
	public static String CreateParame(HashMap<String, String> WebParame) {
		String time = FParame.getUnixTime();
		WebParame.put("facebookappid", FParame._appData.get("fbappid"));
		WebParame.put("package", FParame._appData.get("app_name"));
		WebParame.put("cooper_id", FParame._appData.get("cooper_id"));
		WebParame.put("time", time);
		// The raw app_key must be in the map before getClientKey reads it. It is replaced by the
		// returned value a few lines below.
		WebParame.put("app_secret", FParame._appData.get("app_key"));
		WebParame.put("app_id", FParame._appData.get("app_id"));
		WebParame.put("os", "android");
		String client_secret = null;
		try {
			client_secret = RunupUserKey.getClientKey(WebParame, 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WebParame.put("app_secret", client_secret);

		ArrayList<String> listurl = getArrayURL(WebParame);
		String URL = listToString(listurl);

		return URL;
	}

	/**
	 * Maps isRoot to the text flag "1" when a usable su binary is found and "0" otherwise.
	 */
	private static String xRoot() {
		if (isRoot()) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Treats the device as rooted if a su binary exists under /system/bin or /system/xbin and ls
	 * -l shows it as executable. The /system/bin path is checked first.
	 */
	private static boolean isRoot() {
		String binPath = "/system/bin/su";
		String xBinPath = "/system/xbin/su";
		if (new File(binPath).exists() && isExecutable(binPath))
			return true;
		if (new File(xBinPath).exists() && isExecutable(xBinPath))
			return true;
		return false;
	}

	private static boolean isExecutable(String filePath) {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("ls -l " + filePath);
			// Read the output
			BufferedReader in = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String str = in.readLine();
			// ls -l prints the permission string first, e.g. -rwsr-xr-x, where index 3 is the
			// owner execute slot, so 's' or 'x' there counts as executable. Shorter or missing
			// output falls through to false.
			if (str != null && str.length() >= 4) {
				char flag = str.charAt(3);
				if (flag == 's' || flag == 'x')
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (p != null) {
				// The ls process is destroyed in every case, including after the early return of
				// true.
				p.destroy();
			}
		}
		return false;
	}

	/**
	 * Turns each entry into key=value, with the value URL-encoded by FParame.UREncode. An entry is
	 * skipped when its value is null, or when the FParame.ReplaceBlank result is empty, "null" or
	 * "Error". Order follows HashMap iteration, so the parameter order in the URL is not fixed.
	 */
	private static ArrayList<String> getArrayURL(
			HashMap<String, String> Loginformation) {
		ArrayList<String> listurl = new ArrayList<String>();
		Set<?> set = Loginformation.entrySet();
		Iterator<?> iterator = set.iterator();
		while (iterator.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry mapentryx = (Map.Entry) iterator.next();
			String _value = null;
			if (mapentryx.getValue() != null) {
				_value = FParame.ReplaceBlank(mapentryx.getValue().toString());
			}
			if (mapentryx.getValue() != null && _value != null
					&& !_value.equals("null") && !_value.equals("")
					&& _value.toString().length() > 0 && !_value.equals("Error")) {

				// The raw value is what gets encoded. The ReplaceBlank result is used only for the
				// filter check above.
				listurl.add(mapentryx.getKey() + "=" + FParame.UREncode(mapentryx.getValue().toString()));
			}

		}
		return listurl;
	}

	/**
	 * Joins items with '&' between them. For example, [a=1, b=2] gives a=1&b=2, and an empty list
	 * gives an empty string.
	 */
	private static String listToString(List<String> stringList) {
		if (stringList == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		// flag stays false until the first item is written, which keeps a '&' from appearing at
		// the front.
		boolean flag = false;
		for (String string : stringList) {
			if (flag) {
				result.append("&");
			} else {
				flag = true;
			}
			result.append(string);
		}
		return result.toString();
	}

	public static String CreateAppinfoURL(Context contx) {
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.AppinfoURL + "&cooper="
					+ FParame._appData.get("cooper_id") + "&app_id="
					+ FParame._appData.get("app_id"));
		// cooper_id and app_id are concatenated without encoding, and none of the device, time or
		// client-key fields are added.
		return FParame.AppinfoURL + "&cooper="
				+ FParame._appData.get("cooper_id") + "&app_id="
				+ FParame._appData.get("app_id");
	}

	public static String CreateFbShareURL(String request_id) {
		Log.d(TAG, " CreateFbInviteGameURL  ");

		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("group", "fbevent");
		WebParame.put("api", "share_invite");
		WebParame.put("uid", FParame._LoginData.get("user_id"));
		WebParame.put("request_id", request_id);
		// Both Facebook builders call api=share_invite. This one sends event_type 1, while
		// CreateFbInviteGameURL sends 2 along with the friend fields.
		WebParame.put("event_type", "1");

		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;
	}

	public static String CreateFbInviteGameURL(String request_id,
			String frends_num, String frends_fbid) {
		Log.d(TAG, " CreateFbInviteGameURL  ");

		HashMap<String, String> WebParame = new HashMap<String, String>();
		WebParame.put("access_token", FParame._LoginData.get("access_token"));
		WebParame.put("mode", FParame._LoginData.get("mode"));
		WebParame.put("group", "fbevent");
		WebParame.put("api", "share_invite");
		WebParame.put("uid", FParame._LoginData.get("user_id"));
		WebParame.put("request_id", request_id);
		// A null frends_num or frends_fbid is left out of the query by getArrayURL.
		WebParame.put("frends_num", frends_num);
		WebParame.put("frends_fbid", frends_fbid);
		WebParame.put("event_type", "2");

		WebParame.putAll(CreateBasicParame());
		String URL = CreateParame(WebParame);
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, FParame.APIURL + "?" + URL);
		return FParame.APIURL + "?" + URL;
	}
}
