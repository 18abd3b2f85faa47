/*
 * Application class that configures Kochava at startup from the app's kochava_guid manifest
 * meta-data and lazily creates one Google Analytics tracker shared through static fields;
 * ADTracker casts the running Application to this class to reach that tracker.
 */
package com.milelix.tools;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

@SuppressLint("NewApi")  
public class GooglemTracker extends Application {
	public static GoogleAnalytics analytics;
	public static Tracker mTracker;
	
    public static GooglemTracker instance;  
	
    
    /**
     * Synchronized so concurrent first calls create a single tracker; later calls return the
     * cached static one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-00000000-0");
        }
        return mTracker;
    }
    
    public static GooglemTracker getInstance() {  
        return instance; 
    }  
    
    @SuppressLint("NewApi")
	@Override 
    public void onCreate() {  
        // Published before Kochava setup and super.onCreate, so getInstance returns this object
        // from then on.
        instance = this;
        
      
    	//kochava 
        InitKochava();
        
        
        super.onCreate();  
    }

	public void InitKochava() {
		String kochavaguid=null;
        try {
            kochavaguid =this.getPackageManager().getApplicationInfo(this.getPackageName(),PackageManager.GET_META_DATA).metaData.getString("kochava_guid");
            System.out.println(" kochavaguid : "+kochavaguid);
        } catch (PackageManager.NameNotFoundException e) {
             
             e.printStackTrace();
        }
        
        // Without the meta-data value Kochava is not configured; configuration failures are
        // swallowed.
        if(kochavaguid != null){
			try {
				com.kochava.base.Tracker.configure(new com.kochava.base.Tracker.Configuration(getApplicationContext())

		            .setAppGuid(kochavaguid)

		            .setLogLevel(3)
		        );
				System.out.println("  kochavaguid start ");
			} catch (Exception e) {
				
			}
		}
	}
    
}
