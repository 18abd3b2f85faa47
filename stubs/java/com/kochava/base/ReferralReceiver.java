// Stand-in for Kochava's install-referrer receiver: keeps the "referrer" extra of the last
// broadcast it got.
package com.kochava.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {

	/** The "referrer" extra of the last intent received, or null. */
	public static String referrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer = intent.getStringExtra("referrer");
	}
}
