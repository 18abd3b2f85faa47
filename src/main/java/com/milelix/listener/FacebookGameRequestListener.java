package com.milelix.listener;

import java.util.ArrayList;

/** Outcome of a Facebook game request. */
public interface FacebookGameRequestListener {

	void onSuccess(String requestId, ArrayList<String> toIds);

	void onCancel();

	void onError(String err_msg);
}
