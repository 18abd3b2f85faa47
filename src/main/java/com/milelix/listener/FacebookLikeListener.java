package com.milelix.listener;

/** Outcome of the Facebook Like screen. */
public interface FacebookLikeListener {

	void onSuccess(String message);

	void onCancel();
}
