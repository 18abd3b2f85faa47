package com.milelix.listener;

import java.util.HashMap;

/** What the game hears from the SDK: login success with the login data, login error, recharge. */
public interface FunmilyListener {

	void onLoginSuccess(HashMap<String, String> loginData);

	void onLoginError(String message);

	/** 1 when a purchase was credited, 0 otherwise. */
	void onRecharge(int type);
}
