/*
 * Parses one purchase JSON string once, in the constructor, and keeps the raw JSON and signature
 * next to the fields read from it. The getters and toString only return those stored values.
 */
package com.milelix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the purchase JSON from Google Play and the signature of that JSON.
 */
public class Purchase {
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mDeveloperPayload;
	String mToken;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSignature = signature;
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// Any key missing from the JSON reads as the empty string. A token falls back to
		// purchaseToken when there is no token key, and to the empty string when neither is
		// present.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:inapp):" + mOriginalJson;
	}
}
