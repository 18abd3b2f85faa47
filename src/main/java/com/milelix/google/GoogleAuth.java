/*
 * Gets a Google OAuth token and account id for an email, stores them in static fields, and later
 * hands them to Passport. picker opens the account chooser on LoginActivity._activity;
 * LoginActivity must pass its results to the static onActivityResult, which starts a GoogleAuth
 * task for the chosen account. When fetchToken hits a recoverable error, handleException launches
 * a recovery screen, whose result returns through onActivityResult and handleAuthorizeResult to
 * start a new task. GoPassport must run after a fetch succeeds, because it acts only when both
 * static values are set; picker and AutoPicker clear them first.
 */
package com.milelix.google;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import com.milelix.activity.LoginActivity;
import com.milelix.login.Passport;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.HashMap;

public class GoogleAuth extends AbstractGetNameTask {

	/**
	 * Request codes that onActivityResult uses to tell the account chooser apart from the two
	 * recovery flows.
	 */
	public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	public static final String GoogleClientId = "";
	private static final String TAG = "com.gamemily.google.google_auth";

	public static final String CONTACTS_AUTHORITY = "com.android.contacts";
	/**
	 * Passed to the superclass as the scope that fetchToken uses through mScope.
	 */
	public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	/**
	 * Holds the last intent given to onActivityResult.
	 */
	static Intent _data = null;
	
	/**
	 * Shared by every task and GoPassport; set by fetchToken and cleared by picker and AutoPicker.
	 */
	private static String AccountID;
	private static String loginAuth;

	private static String googleTokenString;
	 
	
	static String GOOGLE_EXTRA_USERNAME = "";


	public GoogleAuth(String nameString) {
		super(nameString, SCOPE);

	}
	@Override
	protected String fetchToken() throws IOException {
		try {

			// The first token is cleared and a second one fetched, so the token returned is
			// freshly issued rather than a cached one.
			googleTokenString = GoogleAuthUtil.getToken(LoginActivity._activity, mEmail, mScope);
			if(googleTokenString!=null){
				GoogleAuthUtil.clearToken(LoginActivity._activity,googleTokenString);
			}


			AccountID = GoogleAuthUtil.getAccountId(LoginActivity._activity, mEmail);

			googleTokenString = GoogleAuthUtil.getToken(LoginActivity._activity, mEmail, mScope);

			System.out.println("AccountID : " + AccountID);
			System.out.println("googleTokenString received : " + (googleTokenString != null));
			
			Passport.GmailAccount = mEmail;
			
			return googleTokenString;

		} catch (UserRecoverableAuthException userRecoverableException) {
			handleException(userRecoverableException);
			System.out.println("  userRecoverableException :  "+userRecoverableException);
		} catch (GoogleAuthException fatalException) {
			System.out.println("  Unrecoverable error :  "+fatalException.getMessage()+"   "+fatalException.toString());
		}
		// Null on any auth failure; an IOException propagates to the caller instead.
		return null;
	}

	@Override
	protected void onPostExecute(String[] result) {
		if (result != null && result[1].length() > 0) {

		}
		super.onPostExecute(result);
	}

	/**
	 * Does nothing unless a successful fetch left both the account id and the token; the login
	 * request is built and sent on the UI thread.
	 */
	public static void GoPassport(){
		if(AccountID != null && googleTokenString != null){
			LoginActivity._activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> WebParame =new HashMap<String, String>();				
					Passport.GoogleId = AccountID;
					WebParame.put("google_id_token",googleTokenString);
					WebParame.put("account_id",AccountID);
					
					Passport.GoogleLoginMilelix(WebParame);     

				}
			});
		}
	}

	/**
	 * Limits the chooser to "com.google" accounts; the choice comes back with
	 * REQUEST_CODE_PICK_ACCOUNT.
	 */
	@SuppressLint("NewApi")
	public static void picker() {
		AccountID = null;
		googleTokenString = null;
		final String[] accountTypes = new String[] { "com.google" };
		// 回傳Login Choose的Account 帳戶      
		Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
		LoginActivity._activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}

	/**
	 * Skips the chooser and fetches directly for an email already known.
	 */
	public static void AutoPicker(String Email) {
		AccountID = null;
		googleTokenString = null;
		new GoogleAuth(Email).execute();
	}

	/**
	 * For the pick code, OK starts a task, cancel goes back, and other result codes do nothing.
	 * Both recovery codes go to handleAuthorizeResult, as does RESULT_OK with any other request
	 * code.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {      
		_data = data;
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT ) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, " ---- RESULT_OK ----  ");

				// On RESULT_OK, expects an intent with extras that carry the chosen account name.
				loginAuth = data.getExtras().getString("login_auth");

				String accountEmail = data.getStringExtra("authAccount");

				new GoogleAuth(accountEmail).execute();

			} else if (resultCode == Activity.RESULT_CANCELED) {
				LoginActivity.BrowserBack();
				Log.d(TAG, "user canceled");
			}

			//REQUEST_CODE_RECOVER_FROM_AUTH_ERROR ||  REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR
		}else if (requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR || requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
			handleAuthorizeResult(resultCode, data);
		}else if (resultCode == Activity.RESULT_OK) {
			handleAuthorizeResult(resultCode, data);		
			Log.d(TAG, "  LoginActivity._activity .RESULT_OK ");
		}
		
		
	}

	/**
	 * Only RESULT_OK with a non-null intent restarts the fetch; a null intent, cancellation or any
	 * other code returns through BrowserBack.
	 */
	private static void handleAuthorizeResult(int resultCode, Intent data) {
		if (data == null) {
			System.out.println("Unknown error, click the button again");
			LoginActivity.BrowserBack();
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			System.out.println("授權完成");

			String accountEmail = data.getStringExtra("authAccount");

			new GoogleAuth(accountEmail).execute();
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			System.out.println("User rejected authorization.");
			LoginActivity.BrowserBack();
			return;
		}
		System.out.println("Unknown error, click the button again");
		LoginActivity.BrowserBack();
		return;
	}

	//例外處理
	public void handleException(final Exception e) {

		// Dialogs and activity launches are posted to the UI thread.
		LoginActivity._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// GooglePlayServicesAvailabilityException extends UserRecoverableAuthException, so
				// it must be tested first to get the error dialog.
				if (e instanceof GooglePlayServicesAvailabilityException) {
					System.out.println("  GooglePlayServicesAvailabilityException  ");


					// The Google Play services APK is old, disabled, or not present.
					// To handle the exception, we need to get a dialog from GooglePlayServicesUtil
					// and ask the user to update the Google Play services APK.
					int statusCode = ((GooglePlayServicesAvailabilityException)e).getConnectionStatusCode() ;
					// The dialog cannot be cancelled; its result comes back with the play-services
					// request code.
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,LoginActivity._activity, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
					dialog.setCancelable(false);
					dialog.show();

				} else if (e instanceof UserRecoverableAuthException) {
					// Unable to authenticate, such as when the user has not yet granted
					// the app access to the account, but the user can fix this.
					// Forward the user to an activity in Google Play services.
					Intent i = ((UserRecoverableAuthException)e).getIntent();
					// Launched with the play-services code, not
					// REQUEST_CODE_RECOVER_FROM_AUTH_ERROR; onActivityResult treats both codes
					// alike, so the result still reaches handleAuthorizeResult.
					LoginActivity._activity.startActivityForResult(i, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				}

			}
		});
	}
}
