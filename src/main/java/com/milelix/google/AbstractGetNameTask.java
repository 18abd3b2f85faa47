package com.milelix.google;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a token for mEmail in the background. The result is {email, token}, or null when no
 * token came; it is then handed on to GoogleAuth.GoPassport.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, String[]> {

	protected String mEmail;
	protected String mScope;

	AbstractGetNameTask(String email, String scope) {
		mEmail = email;
		mScope = scope;
	}

	protected abstract String fetchToken() throws IOException;

	@Override
	protected String[] doInBackground(Void... params) {
		try {
			String token = fetchToken();
			if (token != null) return new String[] { mEmail, token };
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String[] result) {
		if (result != null) GoogleAuth.GoPassport();
	}
}
