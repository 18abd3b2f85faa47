// Robolectric shadow standing in for the Google sign-in host that GoogleAuthUtil asks for account
// ids and OAuth tokens; tokens are made here from the account and scope, and can be cleared.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

	/** The live token of each account and scope, keyed by accountName + " " + scope. */
	public static final Map<String, String> tokens = new HashMap<String, String>();
	/** Every token given to clearToken, oldest first. */
	public static final List<String> clearedTokens = new ArrayList<String>();
	/** Accounts that have not granted the scope yet: getToken asks for their consent. */
	public static final Set<String> needsConsent = new HashSet<String>();
	private static int issued;

	/** The live token of the account for the scope; a new one when none is live. */
	@Implementation
	protected static synchronized String getToken(Context context, String accountName, String scope)
			throws UserRecoverableAuthException {
		if (needsConsent.contains(accountName)) {
			throw new UserRecoverableAuthException("NeedPermission", new Intent("consent").putExtra("authAccount", accountName));
		}
		String key = accountName + " " + scope;
		String token = tokens.get(key);
		if (token == null) {
			issued++;
			token = "token-" + Integer.toHexString((key + " " + issued).hashCode());
			tokens.put(key, token);
		}
		return token;
	}

	/** The same id for the same account name, made from a hash of the name. */
	@Implementation
	protected static String getAccountId(Context context, String accountName) {
		return String.valueOf(accountName.hashCode() & 0xffffffffL);
	}

	@Implementation
	protected static synchronized void clearToken(Context context, String token) {
		clearedTokens.add(token);
		Iterator<String> live = tokens.values().iterator();
		while (live.hasNext()) {
			if (live.next().equals(token)) live.remove();
		}
	}

	/** Forgets all tokens; Robolectric does not call this itself, so tests call it before use. */
	public static synchronized void reset() {
		tokens.clear();
		clearedTokens.clear();
		needsConsent.clear();
		issued = 0;
	}
}
