/*
 * Runs Play billing operations over a bound IInAppBillingService. startSetup binds the service,
 * and the other operations need the mService it sets. startAsync and endAsync guard a single
 * mAsyncInProgress flag, so starting a second operation before the first ends throws
 * IabAsyncInProgressException. For background work the flag is cleared on the main thread just
 * before the result reaches its listener; for a launched purchase it is cleared only when
 * handleActivityResult gets the answer. dispose unbinds and clears the helper.
 */
package com.milelix.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the Google Play billing service (in-app billing API v3, "inapp" items): setup, owned
 * purchases, consume and the purchase flow. One operation runs at a time; inventory and consume
 * work runs on a background thread and its listener is called on the main thread.
 */
public class IabHelper {
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes are the helper's own, kept apart from the service's response codes 0 to 8
	 * that getResponseDesc lists.
	 */
	static final int REMOTE_EXCEPTION = -1001;
	static final int BAD_RESPONSE = -1002;
	static final int SEND_INTENT_FAILED = -1004;

	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by startAsync and cleared by endAsync; both are synchronized on the helper.
	 */
	boolean mAsyncInProgress;
	/**
	 * The request code and listener of the purchase screen now open; handleActivityResult matches
	 * results against them.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context) {
		mContext = context;
	}

	/** Binds the Play billing service and reports whether it supports "inapp" billing. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If no package answers the bind intent, the listener hears at once on the calling thread
		// and no binding is tried.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// Any nonzero answer, including a RemoteException mapped to REMOTE_EXCEPTION,
					// is reported as lacking support; only 0 is success.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "Billing v3 not supported."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Clearing mService leaves the helper without a service until it connects again.
				mService = null;
			}
		};
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service could not be bound."));
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Throws before any thread starts when another operation is running, so the listener is
		// not called in that case.
		startAsync("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryPurchases(inventory);
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, response == 0 ? "Inventory refreshed." : "Error refreshing inventory.");
				// The result is posted to the main looper, so listeners may touch the UI. endAsync
				// runs first so the listener can start the next operation, such as a consume.
				mMainHandler.post(new Runnable() {
					public void run() {
						endAsync();
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String token = null;
		// Pages through owned items: each Bundle may carry a continuation token, and the loop asks
		// again with it until the token is null or empty. A nonzero response on any page returns
		// at once, leaving the earlier pages' purchases in the inventory.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
			int response = responseCode(owned);
			if (response != 0)
				return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null)
				return BAD_RESPONSE;
			for (int i = 0; i < data.size(); i++)
				inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			token = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(token));
		return 0;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		startAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
				mMainHandler.post(new Runnable() {
					public void run() {
						endAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens Google Play's purchase screen for sku. Its answer arrives through handleActivityResult
	 * with requestCode; a failure to open it goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
		startAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = responseCode(buy);
			if (response == 0) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				// Kept for handleActivityResult; the busy flag stays set until that call arrives.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku);
		} catch (RemoteException e) {
			result = new IabResult(REMOTE_EXCEPTION, "Unable to buy " + sku);
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(SEND_INTENT_FAILED, "Unable to open the purchase screen.");
		}
		// Every failure path ends here: the flag is cleared and the listener hears synchronously
		// with a null purchase. For example, getBuyIntent answering 7 gives IabResult(7, "Unable
		// to buy " + sku).
		mPurchaseListener = null;
		endAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/** Returns false unless requestCode is that of the pending purchase, whose listener it then calls. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A foreign request code returns false without clearing anything, so the caller can pass
		// it on.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		endAsync();
		Purchase purchase = null;
		// A null data gives BAD_RESPONSE; otherwise the code comes from its extras, with a missing
		// one counting as 0.
		int response = data == null ? BAD_RESPONSE : responseCode(data.getExtras());
		// A result other than RESULT_OK counts as a user cancel when the answer is clean or
		// absent: RESULT_CANCELED with code 0 gives USER_CANCELED (1). A non-OK result that
		// carries a nonzero code keeps that code, and RESULT_OK without data keeps BAD_RESPONSE.
		if (resultCode != Activity.RESULT_OK && (response == 0 || data == null)) {
			response = USER_CANCELED;
		} else if (response == 0) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Both the purchase JSON and its signature must be present; a Purchase that fails
				// to parse also gives BAD_RESPONSE.
				if (json == null || signature == null)
					response = BAD_RESPONSE;
				else
					purchase = new Purchase(json, signature);
			} catch (JSONException e) {
				response = BAD_RESPONSE;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, response == 0 ? "Purchase successful." : "Purchase failed."), purchase);
		return true;
	}

	/** Unbinds the billing service. Refused while an operation is still running. */
	public synchronized void dispose() throws IabAsyncInProgressException {
		// A pending purchase screen also counts as running, since after a successful launch its
		// flag clears only in handleActivityResult.
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException("Can't dispose while an operation is in progress.");
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// Clearing mContext means a disposed helper cannot run startSetup again.
		mContext = null;
		mPurchaseListener = null;
	}

	synchronized void startAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress)
			throw new IabAsyncInProgressException("Can't start " + operation + ": another operation is in progress.");
		mAsyncInProgress = true;
	}

	synchronized void endAsync() {
		mAsyncInProgress = false;
	}

	/** A missing RESPONSE_CODE means OK; the service may send it as an int or a long. */
	static int responseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		if (code == null)
			return 0;
		// An Integer 7 and a Long 7L both give 7; a value of any other type gives BAD_RESPONSE.
		return code instanceof Number ? ((Number) code).intValue() : BAD_RESPONSE;
	}

	public static String getResponseDesc(int code) {
		switch (code) {
		case 0: return "0:OK";
		case 1: return "1:User canceled";
		case 2: return "2:Service unavailable";
		case 3: return "3:Billing unavailable";
		case 4: return "4:Item unavailable";
		case 5: return "5:Developer error";
		case 6: return "6:Error";
		case 7: return "7:Item already owned";
		case 8: return "8:Item not owned";
		// The helper's own negative codes print with their number, as in "-1001:Remote exception";
		// unknown codes fall to the default.
		case REMOTE_EXCEPTION: return code + ":Remote exception";
		case BAD_RESPONSE: return code + ":Bad response received";
		case SEND_INTENT_FAILED: return code + ":Send intent failed";
		default: return code + ":Unknown error";
		}
	}
}
