package com.milelix.httpconn;

import com.milelix.iap.IapClass;
import com.milelix.tools.FParame;

import java.util.HashMap;

/**
 * Reads the server's answers: {"status":"1", ...} on success, else {"status":"0","msg":"..."},
 * whose msg goes to FParame.ErrorString.
 */
public class RequestHandle {

	private static HashMap<String, String> Answer(String Request) {
		HashMap<String, String> answer = FParame.GetJSONObject(HttpConnect.TestIndexOfJsonString(Request));
		if (!"1".equals(answer.get("status"))) {
			FParame.ErrorString = answer.get("msg");
			return null;
		}
		return answer;
	}

	/** The order number for a purchase goes to IapClass.FunmilyorderNo. */
	public static boolean RequestInvoiceNumHandleDo(String Request) {
		HashMap<String, String> answer = Answer(Request);
		if (answer == null) return false;
		IapClass.FunmilyorderNo = answer.get("orderno");
		return true;
	}

	/** The guest's recover code goes into the login data. */
	public static boolean RequestRecoverCodeHandleDo(String Request) {
		HashMap<String, String> answer = Answer(Request);
		if (answer == null) return false;
		FParame._LoginData.put("recover_code", answer.get("recover_code"));
		return true;
	}

	/** True when the server accepted the call. */
	public static boolean RequestStatusHandleDo(String Request) {
		return Answer(Request) != null;
	}
}
