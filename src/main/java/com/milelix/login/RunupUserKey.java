package com.milelix.login;

import com.milelix.tools.FParame;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Signs API parameters: sorted by name, the values that CreateURL leaves out of the URL (blank,
 * "null", "Error") left out here too, joined as name=value with '&' (the value URL-encoded, as it
 * stands in the URL), MD5 of the UTF-8 bytes in lower-case hex.
 */
public class RunupUserKey {

	public static String getClientKey(Map<String, String> WebParame, int type)
			throws UnsupportedEncodingException, JSONException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(WebParame).entrySet()) {
			String value = entry.getValue() == null ? "" : FParame.ReplaceBlank(entry.getValue());
			if (value.length() == 0 || value.equals("null") || value.equals("Error")) continue;
			if (text.length() > 0) text.append("&");
			text.append(entry.getKey()).append("=").append(FParame.UREncode(entry.getValue()));
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
