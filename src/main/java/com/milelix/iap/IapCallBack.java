package com.milelix.iap;

/** Told when IapClass has ended its session. */
public interface IapCallBack {

	void IapFinish(String message);
}
