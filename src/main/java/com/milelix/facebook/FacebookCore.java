/*
 * Starts a Facebook game request for the game and routes the activity's results to it. GameRequest
 * sets the running flag, initializes the Facebook SDK, makes a fresh CallbackManager and shows the
 * dialog with the game_name setting as its message. The host activity must pass its
 * onActivityResult calls here so the manager can deliver the dialog's outcome to
 * MyFacebookGameInviteCallback. onComplete drops the manager, after which activity results are
 * ignored.
 */
package com.milelix.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;
import com.milelix.facebook.callback.MyFacebookGameInviteCallback;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.tools.FParame;

/**
 * Runs one Facebook game request at a time; isRunning stays true until its callback completes, and
 * meanwhile the activity hands its results here.
 */
public class FacebookCore {

	public static boolean isRunning = false;
	private static FacebookCore instance;
	private CallbackManager callbackManager;

	public static FacebookCore getInstance() {
		if (instance == null) instance = new FacebookCore();
		return instance;
	}

	public void GameRequest(Activity activity, FacebookGameRequestListener listener) {
		isRunning = true;
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		// Replaced on every GameRequest, so only the newest dialog's callback receives results.
		callbackManager = CallbackManager.Factory.create();
		MyGameRequestDialog dialog = new MyGameRequestDialog(activity);
		dialog.registerCallback(callbackManager, new MyFacebookGameInviteCallback(listener));
		dialog.show(new GameRequestContent.Builder().setMessage(FParame._appData.get("game_name")).build());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onComplete() {
		callbackManager = null;
	}
}
