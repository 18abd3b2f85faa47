/*
 * Pairs a billing response code with a message, where code 0 alone counts as success.
 */
package com.milelix.util;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int r, String msg) {
        mResponse = r;
        // A null or blank msg gives just the code's description; otherwise the description is
        // appended, so "Timeout" becomes "Timeout (response: ...)".
        if (msg == null || msg.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(r);
        }
        else {
        	mMessage = msg + " (response: " + IabHelper.getResponseDesc(r) + ")";
        }
    }
    public int getResponse() {
    	return mResponse;
    }
    public String getMessage() {
    	return mMessage;
    }
    public boolean isSuccess() {
        return mResponse == 0;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
