// Stand-in Play store billing service for tests: an in-process IInAppBillingService that owns nothing and takes no payment unless a test says so.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers billing calls from memory. own() puts an item the user already owns into the store;
 * after getBuyIntent, pay() or refuse() gives the data Intent the purchase screen would return
 * (with RESULT_OK or RESULT_CANCELED).
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	Context mContext;
	Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	List<String> mConsumed = new ArrayList<String>();
	String mPendingSku, mPendingPayload;
	int mOrders;

	public BillingServiceStandIn(Context context) {
		mContext = context;
	}

	/** Puts an owned, unconsumed item into the store and returns its purchase token. */
	public synchronized String own(String sku, String payload) {
		mOrders++;
		String token = "standin-token-" + mOrders;
		try {
			mOwned.put(token, new JSONObject()
					.put("orderId", "GPA.standin-" + mOrders)
					.put("packageName", mContext.getPackageName())
					.put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0)
					.put("developerPayload", payload)
					.put("purchaseToken", token));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return token;
	}

	/** Pays the pending purchase: the item becomes owned; the result is the RESULT_OK data. */
	public synchronized Intent pay() {
		String json = mOwned.get(own(mPendingSku, mPendingPayload)).toString();
		mPendingSku = mPendingPayload = null;
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signatureOf(json));
	}

	/** Drops the pending purchase unpaid; the result is the data of a cancelled purchase screen. */
	public synchronized Intent refuse() {
		mPendingSku = mPendingPayload = null;
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	/** Tokens consumed so far, in order. */
	public synchronized List<String> consumedTokens() {
		return new ArrayList<String>(mConsumed);
	}

	public static String signatureOf(String json) {
		return "standin-signature-" + Integer.toHexString(json.hashCode());
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		mPendingSku = sku;
		mPendingPayload = developerPayload;
		Intent screen = new Intent(ACTION_PURCHASE_SCREEN).setPackage("com.android.vending").putExtra("sku", sku);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : mOwned.values()) {
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
			signatures.add(signatureOf(purchase.toString()));
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (mOwned.remove(purchaseToken) == null)
			return 8;
		mConsumed.add(purchaseToken);
		return 0;
	}
}
