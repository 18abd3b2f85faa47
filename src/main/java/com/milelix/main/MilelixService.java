package com.milelix.main;

import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.RequestHandle;
import com.milelix.tools.SqlLiteComm;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Reports purchases to the server and marks their records sent once it accepts them.
 */
public class MilelixService {

	/**
	 * parame is IapClass's record, "{receipt:..,sign:..,...,tmpid:..,status:0}", with the receipt
	 * and sign URL-encoded. True when the server accepted the purchase.
	 */
	public static boolean sendIAP(String parame) {
		HashMap<String, String> record = new HashMap<String, String>();
		for (String pair : parame.substring(1, parame.length() - 1).split(",")) {
			int colon = pair.indexOf(":");
			record.put(pair.substring(0, colon), pair.substring(colon + 1));
		}
		try {
			return Send(record.get("productmark"), URLDecoder.decode(record.get("sign"), "UTF-8"),
					URLDecoder.decode(record.get("receipt"), "UTF-8"), record.get("tmpid"));
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean Send(String productmark, String sign, String receipt, String tmpid) {
		String answer = new HttpConnect().get_url_contents(CreateURL.CreatePurchaseURL(productmark, sign, receipt), null);
		if (!RequestHandle.RequestStatusHandleDo(answer)) return false;
		SqlLiteComm.Iapsent(tmpid);
		return true;
	}

	/** Sends the records that are not sent yet, in the background. */
	public static void StartIAP() {
		new Thread() {
			public void run() {
				for (String[] row : SqlLiteComm.Iapunsent()) {
					Send(row[0], row[1], row[2], row[3]);
				}
			}
		}.start();
	}
}
