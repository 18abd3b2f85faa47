/*
 * Forwards every received broadcast to both the Google Analytics campaign receiver and the Kochava
 * referral receiver, then prints the intent's action and its utm_source extra.
 */
package com.milelix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.kochava.base.ReferralReceiver;

public class FBroadcastReceiver extends BroadcastReceiver {
	
  @Override
  public void onReceive(Context context, Intent intent) {
	  
   new CampaignTrackingReceiver().onReceive(context, intent);
   new ReferralReceiver().onReceive(context, intent);
   
    System.out.println("FBroadcastReceiver : "+ intent.getAction());
    System.out.println("FBroadcastReceiver : "+ intent.getStringExtra("utm_source"));
   

  }
  
  
  
  
}
