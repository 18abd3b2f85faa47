/*
 * Runs a Google Play in-app billing session through IabHelper: setup, an inventory query, then
 * either consuming pending purchases or, in buy mode with nothing pending, fetching an invoice
 * number from the server and launching the purchase flow. Each consumed purchase is saved with
 * SqlLiteComm and sent with MilelixService.sendIAP on a worker thread. Every outcome goes through
 * processCallBack, which ends in CallBackRootClass: it disposes the helper, clears product_mark
 * and notifies the registered IapCallBack. Call registerCallBack before IapStart, and forward the
 * activity's results to IapActivityResult so the purchase flow can finish.
 */
package com.milelix.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.HttpListener;
import com.milelix.httpconn.RequestHandle;
import com.milelix.main.MilelixService;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.ADTracker;
import com.milelix.tools.FParame;
import com.milelix.tools.SqlLiteComm;
import com.milelix.util.IabBroadcastReceiver;
import com.milelix.util.IabHelper;
import com.milelix.util.IabResult;
import com.milelix.util.Inventory;
import com.milelix.util.Purchase;

import java.util.List;

public class IapClass {
	public static final String TAG = "IapClass";
	IapCallBack iCallBack;
	Activity activity;
	IabHelper mHelper;
	IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Mode passed to IapStart: 1 buys product_mark and shows a result dialog; any other value only
	 * restores pending purchases and reports straight to the callback.
	 */
	int p_stat;
	String tmpId;
	Purchase tmp_Purchase;
	int PurchaseCount;
	public static String product_mark, FunmilyorderNo, cooperorderCode, _Price;
	/**
	 * Set when setup fails, so that CallBackRootClass skips dispose on a helper whose setup never
	 * succeeded.
	 */
	boolean isGoogleNoService = false;
	static final int RC_REQUEST = 1985214785;

	/**
	 * Entry point: it stores the activity and mode, then starts setup; every later step runs from
	 * an asynchronous listener.
	 */
	public void IapStart(Activity _activity, int type) {
		p_stat = type;
		activity = _activity;
		StartUpIabService();
	}

	public void StartUpIabService() {
		mHelper = new IabHelper(activity);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess() == false) {
					isGoogleNoService = true;
					processCallBack(" 連接 Google Play 失敗 或你的手機沒有安裝 Google Play Service，請稍後重新嘗試 ",0);
				} else {
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						processCallBack("Error querying inventory. Another async operation in progress.",0);
					}
				}
			}
		});
	}

	/**
	 * With no pending purchases, buy mode asks for an invoice number and restore mode reports an
	 * empty message; otherwise only the first pending purchase is consumed.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			// A null helper means CallBackRootClass has already ended the session, so a late
			// result is dropped.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				processCallBack("儲值錯誤！",0);
				return;
			}
			List<Purchase> purchaseList = inventory.getAllPurchases();
			if (purchaseList.isEmpty()) {
				if (p_stat == 1) {
					// Buy mode with no product set fails at once, because there is nothing to buy.
					if (product_mark == null) {
						processCallBack("儲值錯誤！",0);
					} else {
						GetInvoiceNum();
					}
				} else {
					processCallBack("",0);
				}

			} else {
				// 1次消耗一個道具
				// Records how many items were pending when this query ran. SendPurchase queries
				// again while more than one was pending, so each pass consumes the next item.
				PurchaseCount = purchaseList.size();
				ConsumePurchase(purchaseList.get(0));
			}
		}
	};

	/**
	 * Consumes asynchronously; if another helper operation is still running, the session ends with
	 * an error.
	 */
	protected void ConsumePurchase(Purchase _purchase) {
		try {
			mHelper.consumeAsync(_purchase, mConsumeFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
			processCallBack("儲值錯誤！",0);
		}
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// On success the ad tracker is told first, then the receipt is stored and sent; on
			// failure the session ends with an error message.
			if (result.isSuccess()) {
				Log.d(TAG, "消耗成功 result = " + result.toString() + " purchase =" + purchase);
				SendADPURCHASED();
				SendPurchase(purchase);
			} else {
				Log.d(TAG, "消耗失敗  " + result.toString());
				processCallBack("[1009] 連接 Google Play 失敗，請稍將重新嘗試 ",0);
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Log.d(TAG, "錯誤 " + result + " purchase " + purchase);
				processCallBack("儲值取消 ",0);
				return;
			} else if (purchase.getSku().equals(product_mark)
					&& purchase.getDeveloperPayload().equals(FunmilyorderNo)) {
				Log.d(TAG, "成功  purchase = " + purchase);
				ConsumePurchase(purchase);
			}
		}
	};

	/**
	 * Registers InvoiceListener, builds the URL from product_mark and cooperorderCode, and sends a
	 * GET; the reply arrives in onRequest.
	 */
	public void GetInvoiceNum() {
		HttpConnect.register_Listener(InvoiceListener);
		HttpConnect.sUrl = CreateURL.CreateInvoiceNumURL(product_mark,cooperorderCode);
		HttpConnect.Gethttp("IapClass");
	}

	HttpListener InvoiceListener = new HttpListener() {
		public void onRequest(String Request,int ErrorCode) {
			Log.d(TAG, Request);
			// A positive ErrorCode is a connection failure, reported with the shared
			// FParame.ErrorString.
			if (ErrorCode > 0) {
				processCallBack(FParame.ErrorString, 0);
				return;
			}
			// The purchase flow starts only when RequestInvoiceNumHandleDo accepts the reply.
			if (RequestHandle.RequestInvoiceNumHandleDo(Request)) {
				start_Purchase();
			} else {
				processCallBack(FParame.ErrorString, 0);				
			}
		}
	};

	protected void start_Purchase() {
		try {
			mHelper.launchPurchaseFlow(activity, product_mark, RC_REQUEST, mPurchaseFinishedListener, FunmilyorderNo);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
			processCallBack("儲值錯誤！",0);
		}
	}

	private void SendPurchase(Purchase purchase) {
		String googleSign = purchase.getSignature();
		String purchase_ = purchase.toString();
		// The receipt is the text of purchase.toString() from its first '{' onward.
		String googleReceipt = purchase_.substring(purchase_.indexOf("{"));
		// The same unix-time tmpId keys the local row and the tmpid field sent to the server.
		tmpId = FParame.getThisUnixTime();
		SqlLiteComm.Iapinsertdata(googleSign, googleReceipt, product_mark,tmpId);

		// The receipt and signature are URL-encoded; the other values go into the brace string as
		// they are, with status fixed at 0.
		final String parame = "{receipt:" + FParame.UREncode(googleReceipt)
		+ ",sign:" + FParame.UREncode(googleSign)
		+ ",sid:" + FParame._LoginData.get("sid")
		+ ",uid:" + FParame._LoginData.get("user_id")
		+ ",productmark:" + product_mark
		+ ",gameaccount:" + FParame._LoginData.get("game_account")
		+ ",mode:" + FParame._LoginData.get("mode")
		+ ",tmpid:" + tmpId + ",status:0}";
		// The send happens off the UI thread. When it fails, MilelixService.StartIAP is called.
		new Thread() {
			public void run() {
				boolean ret = MilelixService.sendIAP(parame);
				if (!ret) {
					MilelixService.StartIAP();
				}
				// Example: 3 pending items gives consume, query (2 left), consume, query (1 left),
				// consume, then the restored message.
				if (PurchaseCount > 1) {
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						// Prepares a Looper for this worker thread; Looper.loop then blocks the
						// thread from that point on.
						Looper.prepare();
						processCallBack("Error querying inventory. Another async operation in progress.",0);
						Looper.loop();
					}
				} else {
					Looper.prepare();
					// A count of 1 means a pending purchase was restored. A fresh buy never sets
					// the count and leaves it at 0, so its message depends on whether sendIAP
					// succeeded.
					if (PurchaseCount == 1) {
						processCallBack("產品已恢服 ",1);
					} else {
						if (ret) {
							processCallBack("儲值完成 ",1);
						} else {
							processCallBack("儲值完成，點數稍后將會發送至游戲中",1);
						}
					}
					Looper.loop();
				}
			}
		}.start();
	}

	/**
	 * ADtracker
	 */

	private void SendADPURCHASED() {
		// Tracking runs on the UI thread and only when both product_mark and _Price are set.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (product_mark != null) {
					if (_Price != null) {
						ADTracker.SendGooglePURCHASED(product_mark, _Price);
					}
				}
			}
		});
	}

	/**
	 * Dialog
	 */

	private void processCallBack(final String message, final int type) {
		// Callers include billing listeners and the worker thread, so the work is posted to the UI
		// thread. In buy mode onRecharge gets type 1 on success and 0 on failure, and the callback
		// waits for the dialog.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(p_stat == 1){
					Funmilyframework.onRecharge(type);
					MessageDialog(message);
				}else{
					CallBackRootClass(message);
				}
			}
		});
	}

	/**
	 * Clears product_mark, so every new purchase needs it set again; iCallBack must already be
	 * registered.
	 */
	public void CallBackRootClass(String messString) {
		if (mHelper != null) {
			try {
				if (!isGoogleNoService)
					mHelper.dispose();
				mHelper = null;
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
		product_mark = null;
		iCallBack.IapFinish(messString);
	}

	public void registerCallBack(IapCallBack mListener) {
		iCallBack = mListener;
	}

	/**
	 * Returns whether the helper handled the result, and false once the session has ended.
	 */
	public boolean IapActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null)
			return mHelper.handleActivityResult(requestCode, resultCode, data);
		else
			return false;
	}

	public void ShowToast(String txt) {
		if (activity != null) {
			Toast toast = Toast.makeText(activity, txt, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	/**
	 * The dialog can't be cancelled, so pressing OK is the only way the buy-mode session ends.
	 */
	public void MessageDialog(final String message){
    	AlertDialog.Builder re = new AlertDialog.Builder(activity);
    	re.setMessage(message);
    	re.setCancelable(false);
    	re.setPositiveButton("O K", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which){
    			dialog.dismiss();
    			CallBackRootClass(message);
    		}
    	});
        re.create().show();  
	}
}
