/*
 * Reports game lifecycle events (game start, login, role creation, purchase and first activation)
 * to Google Analytics, Facebook App Events, Kochava and AdWords conversion tracking through static
 * methods. SendGoogleStartGame must run first: it stores the activity and the shared Analytics
 * tracker that the create-role, purchase and login reports need, and it creates the Facebook
 * logger. Each network's call sits in its own try block, so an exception in one is swallowed and
 * the next still runs. Kochava events go out only when FParame.IskochavaGuId is set, and purchase
 * amounts are sent in TWD.
 */
package com.milelix.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.milelix.main.Funmilyframework;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class ADTracker {
	
	
	public static String AppsFlyerDevKey;
	
	
	/**
	 * Set by SendGoogleStartGame and used as the context when the create-role or purchase report
	 * has to create the Facebook logger itself.
	 */
	public static Activity activity=null;
	private static  SharedPreferences mPrefs = null;
	/**
	 * Stays null until SendGoogleStartGame runs with a non-null Game_Sign; while it is null, the
	 * create-role and purchase reports skip their Analytics hits and the login report sends
	 * nothing.
	 */
	private static Tracker mTracker;
	/**
	 * Created by SendGoogleStartGame, replaced on every successful login report, and created
	 * lazily from activity by the create-role and purchase reports.
	 */
	private static AppEventsLogger _logger;
	public static String googleplayPrice;
	public static String product_mark;
	
	/**
	 * Passes the value string unchanged and marks the conversion as repeatable.
	 */
	public static void  GoogleAdWords(Activity activity,String _id,String _label,String _value){
	
		AdWordsConversionReporter.reportWithConversionId(activity.getApplicationContext(),_id, _label, _value, true);
		
	}
	
	/**
	 * Uses a separate tracker built from the "tracker" app-data id rather than mTracker, tags it
	 * with the user id and sends that id as the action of a UX event; a missing id or any
	 * exception means nothing is sent.
	 */
	public static void onUserSignIn(Activity activity){
		try{
			  if(FParame._appData.get("tracker")!= null){
					  Tracker t = GoogleAnalytics.getInstance(activity)
			            .newTracker(FParame._appData.get("tracker"));
					  
					  if( FParame._LoginData.get("user_id") != null){
						  
					  t.set("&uid", FParame._LoginData.get("user_id"));
					  t.send(new HitBuilders.EventBuilder()
				      .setCategory("UX")
				      .setAction(FParame._LoginData.get("user_id"))
				      .build());
					  }
				 }
		}catch(Exception e){
		}
	    
	   
	}
	
	 public static void  SendGoogleStartGame(Activity _activity){
		
			try{
				ADTracker.activity= _activity;
				
				if(Funmilyframework.Game_Sign != null){
				// The cast only works when the app's Application class is GooglemTracker;
				// otherwise the exception is swallowed, mTracker keeps its old value and only the
				// Facebook part below runs.
				GooglemTracker application = (GooglemTracker) _activity.getApplication();
				mTracker = application.getDefaultTracker();
			    mTracker.send(new HitBuilders.EventBuilder()
			            .setCategory("StartGame")
			            .setAction("Success")
			            .setLabel(Funmilyframework.Game_Sign)
			            .build());
			    
			    mTracker.setScreenName(Funmilyframework.Game_Sign);
			    mTracker.send(new HitBuilders.AppViewBuilder().build());
				}

			}catch(Exception e){
			}
			//....................FaceBook.......................//
				try{
						  FacebookSdk.sdkInitialize(_activity.getApplicationContext());
						 
						  _logger =  AppEventsLogger.newLogger(_activity);
						  AppEventsLogger.activateApp(_activity);
						  _logger.flush();
						  System.out.println(" AppEventsLogger SendGoogleStartGame ");
				}catch(Exception e){
					System.out.println(e.toString());
				}
			
			
	}
	 
	 /**
	  * Sends Kochava's GameActive event only when Kochava is on and the login data has
	  * first_active equal to "1".
	  */
	 public static void SendActiveEvent(){
		 if(FParame.IskochavaGuId){
			 try{
					if(FParame._LoginData.get("first_active") != null && FParame._LoginData.get("first_active").equals("1")){
						 com.kochava.base.Tracker.Event event = new com.kochava.base.Tracker.Event("GameActive");
						    event.addCustom("user_id",FParame._LoginData.get("user_id"));
						    com.kochava.base.Tracker.sendEvent(event);
	                }
			 }
			catch(Exception e){
				System.out.println(" SendActiveEvent kochava  error" + e.toString());
			}
			 
		 }
		 
	 }
	 
	 
	 public static void SendGoogleCreateRole(){
		 try{
			    if(Funmilyframework.Game_Sign != null ){
			    	if(mTracker != null){
			    		 mTracker.send(new HitBuilders.EventBuilder()
						    .setCategory("CreateRole")
						    .setAction("Success")
						    .setLabel(Funmilyframework.Game_Sign)
						    .build());
			    	}
				 
			 // Covers callers that skipped SendGoogleStartGame; the Facebook event still needs a
			 // non-null Game_Sign, but not mTracker.
			 if(_logger == null){
				  _logger =  AppEventsLogger.newLogger(activity);
			 }
			
		
			  _logger.logEvent("CreateRole");
	    	  _logger.flush();
			  System.out.println(" AppEventsLogger CreateRole ");
			    }
		 }catch(Exception e){
			System.out.println(" AppEventsLogger CreateRole error");
		 }
		 
		//.......................kochava................//
					try{
						 if(FParame.IskochavaGuId){
							 com.kochava.base.Tracker.Event event = new com.kochava.base.Tracker.Event("CreateCharacter");
							 event.addCustom("user_id",FParame._LoginData.get("user_id"));
				             com.kochava.base.Tracker.sendEvent(event);
						 }
						
					}
					catch(Exception e){
					  System.out.println(" AppEventsLogger kochava  error" + e.toString());
					}
	}
	 
	 /**
	  * The price must be a whole-number string for Analytics, since Long.valueOf rejects decimals:
	  * "150" sends value 150 to every network, while "150.5" throws and skips the Analytics hit,
	  * yet Facebook and Kochava still parse it as 150.5.
	  */
	 public static void SendGooglePURCHASED(String product,String price){
		 try{
			    if(Funmilyframework.Game_Sign != null && mTracker!= null){
			    	
			    	System.out.println(price);
				    long _price = Long.valueOf(price);
			    	
			    	 mTracker.send(new HitBuilders.EventBuilder()
						    .setCategory("Pay")
						    .setAction("Success")
						    .setLabel(Funmilyframework.Game_Sign)
						    .setValue(_price)
						    .build());
			    	 
			    }
		 }catch(Exception e){
		 }
		 
		//facebook
		 try{
			 if(_logger == null){
				  _logger =  AppEventsLogger.newLogger(activity);
			 }
			  double value = Double.parseDouble(price);
			  Bundle parameters = new Bundle();
		      parameters.putString("fb_mobile_purchase", product);
		      parameters.putString("fb_currency", "TWD");
		      _logger.logEvent("Pay",value,parameters);
		      _logger.flush();
		      System.out.println(product +"  :  "+price);
		      System.out.println(" AppEventsLogger SendGooglePURCHASED ");
		      
		      // With FBAutoSend set to "1" the amount is also logged as Facebook's standard
		      // purchase, in addition to the custom Pay event.
		      if(FParame.FBAutoSend.equals("1")){
		    	  _logger.logPurchase(BigDecimal.valueOf(value),Currency.getInstance("TWD"));
		    	  System.out.println(" AppEventsLogger logPurchase ");
		      }
		 }
		 catch(Exception e){
			 
		 }
		 
		//kochava
		 try{
			 if(FParame.IskochavaGuId){
				 double kvalue = Double.parseDouble(price);
				 com.kochava.base.Tracker.sendEvent(new com.kochava.base.Tracker.Event(6).setPrice(kvalue).setCurrency("TWD").addCustom("product_id",product));
			 }
		
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}
	 
	 /**
	  * Needs both Game_Sign and mTracker, so before SendGoogleStartGame nothing is sent, not even
	  * the Facebook event; on success it also runs onUserSignIn and swaps in a new Facebook logger
	  * for this activity.
	  */
	 public static void SendGoogleLoginGame(Activity _activity){
		 try{
		    if(Funmilyframework.Game_Sign != null && mTracker!= null){
		    	
		    	 mTracker.send(new HitBuilders.EventBuilder()
					    .setCategory("LoginGame")
					    .setAction("Success")
					    .setLabel(Funmilyframework.Game_Sign)
					    .build());
		    	 
		    	 onUserSignIn(_activity);
		    	 
		    	 _logger =  AppEventsLogger.newLogger(_activity);
					  _logger.logEvent("LoginGame");
				      _logger.flush();
					  System.out.println(" AppEventsLogger LoginGame ");
				 
		    }
		 }catch(Exception e){
			
		 }
			
	}
	 
	 public static void GoogleReportWithConversionId(Activity activity,Map<String, Object> params,String ADWordsAccount){
	
	AdWordsRemarketingReporter.reportWithConversionId(activity.getApplicationContext(), "CONVERSION_ID_FROM_MY_ADWORDS_ACCOUNT", params);
				
	}
	 
	 /**
	  * Reports an install or upgrade conversion once per versionCode: with no stored value (-1)
	  * and versionCode 12 it reports and stores 12, later launches at 12 skip it, and an upgrade
	  * to 13 reports again. Automated usage reporting is enabled on every call.
	  */
	 public static void GoogleAppUpdate(Activity activity,String id,String label,String ADWordsAccount){
		 
		 String LAST_RECORDED_VERSION_KEY = "last_recorded_app_version";
		 try {
	            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo
	                (activity.getPackageName(), 0);

	            int currentAppVersion = packageInfo.versionCode;
	            // The preferences are cached in the static field on the first call and reused
	            // afterwards.
	            if (mPrefs == null) mPrefs = activity.getSharedPreferences("ADTracker", Activity.MODE_PRIVATE);
	            int lastRecordedAppVersion = mPrefs.getInt(LAST_RECORDED_VERSION_KEY, -1);
	            if (currentAppVersion > lastRecordedAppVersion) {
	                // New install or upgrade event.
	            	
	              AdWordsConversionReporter.reportWithConversionId(activity.getApplicationContext(), id,label, "0", true);
	                SharedPreferences.Editor editor = mPrefs.edit();
	                editor.putInt(LAST_RECORDED_VERSION_KEY, currentAppVersion);
	                editor.commit();
	            }
	        } catch (PackageManager.NameNotFoundException e) {
	            Log.w("MyApp", e.getMessage());
	        }
		 
		AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(activity, ADWordsAccount);
	 }


	
	
	// Keeps only the digit characters of the given amount.
	private static String _processMoneyToString(String money){
		StringBuilder sb = new StringBuilder();
		
	 // Null or empty input gives an empty string; "NT$1,200.50" becomes "120050" because the
	 // decimal point is dropped too.
	 if(money != null && !"".equals(money)){
			for(int i=0; i<money.length(); i++){
				if(money.charAt(i)>='0' && money.charAt(i)<='9'){
					sb.append(money.charAt(i));
				}
			}
		 }
		return sb.toString();
	}
	

	
}
