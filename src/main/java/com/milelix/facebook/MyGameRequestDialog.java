/*
 * Wraps Facebook's GameRequestDialog so callers see its own Result type instead of the SDK's.
 * registerCallback must come before show, because the adapter it installs is what turns each SDK
 * result into a Result. Cancel and error pass through unchanged.
 */
package com.milelix.facebook;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;

/**
 * Facebook's game request dialog, giving its callback a Result with the request id and the ids of
 * the friends asked.
 */
public class MyGameRequestDialog {

	private GameRequestDialog dialog;

	public MyGameRequestDialog(Activity activity) {
		dialog = new GameRequestDialog(activity);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			public void onSuccess(GameRequestDialog.Result result) {
				callback.onSuccess(new Result(result));
			}

			public void onCancel() {
				callback.onCancel();
			}

			public void onError(FacebookException error) {
				callback.onError(error);
			}
		});
	}

	public void show(GameRequestContent content) {
		dialog.show(content);
	}

	public static class Result {
		private String requestId;
		public ArrayList<String> toIds;

		Result(GameRequestDialog.Result result) {
			requestId = result.getRequestId();
			// The recipients are copied into a new ArrayList, so changes to toIds do not touch the
			// SDK's list.
			toIds = new ArrayList<String>(result.getRequestRecipients());
		}

		public String getRequestId() {
			return requestId;
		}

		public ArrayList<String> getToIds() {
			return toIds;
		}
	}
}
