/*
 * Picks a Google account and fetches an OAuth token for the profile scope, with all state kept in
 * static fields. picker stores the activity and opens the system account chooser. The host
 * activity passes its results to onActivityResult, which saves the chosen email and starts
 * GetGoogleToken in the background to fill AccountID and googleTokenString. Recoverable auth
 * errors launch a consent or Play Services screen whose result comes back through onActivityResult
 * as well. picker must run first, since every later step reads _Activity.
 */
package com.milelix.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.HashMap;

public class GoogleLogin {

	/**
	 * _Activity is set only by picker; the token task and the UI callbacks read it.
	 */
	private static Activity _Activity;
	private static String email;
	private static String AccountID;
	private static String googleTokenString;
	private static final String TAG = "com.gamemily.google.google_auth";

	public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	/**
	 * The "oauth2:" prefix followed by a scope URL is the scope string format
	 * GoogleAuthUtil.getToken takes.
	 */
	public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	/**
	 * Both GoogleAuthUtil calls block on the network, so they run in doInBackground; the results
	 * go into the static fields, and the task's own result is always null.
	 */
	private static void GetGoogleToken() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					AccountID = GoogleAuthUtil.getAccountId(_Activity, email);
					googleTokenString = GoogleAuthUtil.getToken(_Activity, email, SCOPE);

				} catch (UserRecoverableAuthException e) {
					handleException(e);
				} catch (GoogleAuthException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute();
	}

	private static void LoginMilelix() {

		// Only when both the account id and the token are set does it build the parameter map,
		// with mode "2".
		_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (AccountID != null) {
					if (googleTokenString != null) {
						HashMap<String, String> WebParame = new HashMap<String, String>();
						WebParame.put("mode", "2");
						WebParame.put("cooper_account", AccountID);
						WebParame.put("google_access_token", googleTokenString);
					}
				}
			}
		});
	}

	/**
	 * Collects the names of the Google accounts on the device into a map keyed and valued by name,
	 * so duplicate names collapse into one entry.
	 */
	public static void gmailaccountGet(Activity _activity) {
		HashMap<String, String> Loginformation = new HashMap<String, String>();
		
		AccountManager accountManager = AccountManager.get(_activity);

		Account[] accounts = accountManager.getAccountsByType("com.google");
		for (Account account : accounts) {
			Loginformation.put(account.name, account.name);
		}
		if (Loginformation.size() > 1) {
		}

	}

	@SuppressLint("NewApi")
	public static void picker(Activity _activity) {
		_Activity = _activity;
		String[] accountTypes = new String[] { "com.google" };
		Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
		_Activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The email is reset on every result, so a cancelled pick never reuses an earlier account.
		email = "";
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				GetGoogleToken();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.d(TAG, "user canceled");
			}
		} else if ((requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR || requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR)
				&& resultCode == Activity.RESULT_OK) {
			handleAuthorizeResult(resultCode, data);
		}
	}

	/**
	 * A null Intent, RESULT_CANCELED and any other code each print a message; RESULT_OK returns
	 * silently.
	 */
	private static void handleAuthorizeResult(int resultCode, Intent data) {
		if (data == null) {
			System.out.println("Unknown error, click the button again");
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			System.out.println("User rejected authorization.");
			return;
		}
		System.out.println("Unknown error, click the button again");
	}

	private static void handleException(final Exception e) {
		_Activity.runOnUiThread(new Runnable() {
			public void run() {
				// GooglePlayServicesAvailabilityException extends UserRecoverableAuthException, so
				// it has to be tested first to get the Play Services error dialog instead of the
				// plain recovery intent.
				if (e instanceof GooglePlayServicesAvailabilityException) {
					int statusCode = ((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode();
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, _Activity,
							REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
					dialog.show();
				} else if (e instanceof UserRecoverableAuthException) {
					Intent intent = ((UserRecoverableAuthException) e).getIntent();
					_Activity.startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				}
			}
		});
	}

}
