package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/** The result that Facebook's login activity gives back for the login it was started with. */
public class FacebookLoginResults {

	public static Intent success(Intent started, String token, String userId) {
		LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
		AccessToken accessToken = new AccessToken(token, request.getApplicationId(), userId, request.getPermissions(), null, null, null, null, null);
		return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
	}
}
