/*
 * Hosts a full-screen web view that shows the login page and turns certain page navigations into
 * native login, upload, in-app purchase and permission flows. onCreate builds the layout,
 * registers mCallBack with Passport and calls Browser, which installs the web clients and then
 * SetStartUpUrl; that method either starts IxreZa for a permission result or loads the auto-login
 * or login URL. URLs the page navigates to pass through AnalysisUrl, which stores each in newurl
 * for back-key handling and hands recognized prefixes to Passport or FParame. Results return
 * through mCallBack (reload or close), through onActivityResult, which routes request codes to
 * permission, Facebook, purchase and Google sign-in handlers, and through the static helpers.
 */
package com.milelix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milelix.facebook.FacebookCore;
import com.milelix.google.GoogleAuth;
import com.milelix.httpconn.CreateURL;
import com.milelix.iap.IapCallBack;
import com.milelix.iap.IapClass;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.login.Passport;
import com.milelix.main.MilelixService;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.tools.SqlLiteComm;
import com.milelix.webview.MilelixWebChromeClient;
import com.milelix.webview.MilelixWebClient;
import com.milelix.webview.MilelixWebView;
import com.milelix.webview.WebViewCallBack;
import com.ixreza.IxreZa;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One MilelixWebView fills the screen. The static fields always point at the most recently created
 * instance, so the static helpers below act on that instance.
 */
@SuppressLint("ResourceAsColor")
public class LoginActivity extends Activity {
	private static String TAG = "LoginView";
	private static MilelixWebView thisBrowser;
	private static RelativeLayout rootlayout;
	public static TextView txv ;
	public static ProgressBar progressbar ;
	public static Activity _activity;
	public static Context _Context;
	public static String StartUrl ;
	/**
	 * Set from outside and read by IapCheck, which clears it before starting a purchase check, so
	 * each time it is set at most one check runs.
	 */
	public static boolean isCheckIap = false;
	public static boolean isCanLoginGoogleGame = false;
	
	/**
	 * Stays null until IapCheck starts a purchase check; onActivityResult lets it consume results
	 * only once it exists.
	 */
	IapClass iapDoIt ;
	 
	 @SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	 protected void onCreate(Bundle savedInstanceState) {
	        // The theme and no-title feature are set before super.onCreate and before any content
	        // is added, because Android rejects window feature requests made after content exists.
	        this.setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);       
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
	        super.onCreate(savedInstanceState);    
	        rootlayout = new RelativeLayout(this);      
	        rootlayout.setBackgroundColor(Color.WHITE);      
	        RelativeLayout.LayoutParams rootlayoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);      
	        addContentView(rootlayout,rootlayoutparams);	
	        thisBrowser = new  MilelixWebView(this);
	        thisBrowser.setBackgroundColor(Color.WHITE);
	        RelativeLayout.LayoutParams Browserparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);      
	        rootlayout.addView(thisBrowser,Browserparams);	   
	        _activity = this;
	        _Context = this;
	        // mCallBack is registered before Browser runs, so a flow that Passport starts from the
	        // first page can already report a reload or close.
	        Passport.registerCallBack(mCallBack);
	        
	        // A pending QR-code login only shows a notice here; the client-key check happens in
	        // isMakeQRCodeLogin.
	        if(FParame._sdkqrcodeLoginUrl!=null){
			  toast("請先登陸遊戲後繼續. " ,LoginActivity.this);
		 	}
	        Browser();
	 }
	 /**
	  * Posts goBack to the UI thread of the last created activity, so listener callbacks can call
	  * it from any thread; it needs onCreate to have run at least once, or _activity is null.
	  */
	 public static void BrowserBack(){
		 System.out.println("BrowserBack");
	     _activity.runOnUiThread(new Runnable(){
		 	@Override
		    public void run() {
		 		thisBrowser.goBack();
		    }
		 });		 		
	 }
	 
	 /**
	  * Rebuilds the login URL from FParame.getLoginURL on every call and loads it on the UI
	  * thread.
	  */
	 public static void ReturnMainURL(){
	       _activity.runOnUiThread(new Runnable(){
		 	@Override
		    public void run() {
		 		thisBrowser.loadUrl(CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
		    }
		   });		
	 }
	 /**
	  * The last URL seen by AnalysisUrl; it stays null until the first intercepted navigation, and
	  * then isMilelixDomain returns false.
	  */
	 String newurl = null;
	 /**
	  * Does nothing when FParame._appData is null, so no page loads; onResume then finishes the
	  * activity for the same reason.
	  */
	 private void Browser(){    
		 if(FParame._appData!=null){
		 thisBrowser.setWebChromeClient(new MilelixWebChromeClient() {	            
	            @Override
	            public void onProgressChanged(WebView view, int newProgress) {
	               if(MilelixWebView.isFinish==false && newProgress == 100) {

	            }                 
	                super.onProgressChanged(view, newProgress);
	            }
	          });	        
	        thisBrowser.setWebViewClient(new MilelixWebClient(){
	        	@Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                // Returning true tells the WebView the URL was handled natively and must not
	                // be loaded.
	                return AnalysisUrl(url);
	            }
	        });       
	       SetStartUpUrl();
	     }
	 }
	 /**
	  * Checks prefixes in order using indexOf equal to 0, which acts as startsWith. A URL starting
	  * with FParame.sdkCall goes to Passport.start. An upload prefix blanks the page; if
	  * FParame.isUploadURL rejects the URL, control falls through to the Facebook and Google
	  * checks rather than returning. Any URL matching none of these returns false, and the WebView
	  * loads it normally.
	  */
	 private boolean AnalysisUrl(String url){
		 newurl = url;
		 if(Funmilyframework.Runup_Debug){
               Log.d(TAG, "AnalysisUrl :" +  url);
         }
		 if(url.indexOf(FParame.sdkCall)==0){
			    // Replaces the shown page with an empty document before the native flow takes
			    // over.
			    thisBrowser.loadData("","text/html","utf-8");
				Passport.start(_activity, url);
				return true;
		 }else{
			 if (url.indexOf(FParame.UploadPic)==0
				|| url.indexOf(FParame.REUploadPic)==0) {
				    	thisBrowser.loadData("","text/html","utf-8");
						if(FParame.isUploadURL(url)){
							FParame.UploadFile(this, StartUrl,FParame.ActivityMode,mCallBack);
							return true;
						}
			 }
			 if(Passport.CheckFacebookLoginURL(url)){
			    thisBrowser.loadData("","text/html","utf-8");										
			    return true;
			 }else if(Passport.CheckGoogleLoginURL(url)){
				thisBrowser.loadData("","text/html","utf-8");									
				return true;
			 }
		 }
		 return false;
	}
	 /**
	  * A stored mode of "3" needs SDPermission and "2" needs AccPermission. If the flag is false,
	  * IxreZa is started with type 999 or 888 under request code 7000999 or 7000888 and nothing
	  * loads. onActivityResult sets the flag on success and calls this method again, which then
	  * passes the check. A null or any other mode goes straight to loading.
	  */
	 private void SetStartUpUrl(){					
		String mode = FParame.ReadPreferences(_activity, "mode");
		if(mode!=null){
			 if (mode.equals("3") ) {
				 if (FParame.SDPermission==false) {
					 	System.out.println("SetStartUpUrl : : : : : :");
						Intent newIntent = new Intent(LoginActivity.this,IxreZa.class);
					 	newIntent.putExtra("type", 999);	 
		    			startActivityForResult(newIntent,7000999);
		    		 return;
		    	}	 
		         
			}else if (mode.equals("2") ) {
			    	 if (FParame.AccPermission==false) {
			    		 	System.out.println("SetStartUpUrl : : : : : :");
							Intent newIntent = new Intent(LoginActivity.this,IxreZa.class);
			    			newIntent.putExtra("type", 888);
			    			startActivityForResult(newIntent,7000888);
			    			return;
			    	  }
			  }
		}
		    	String autoURL = Passport.AutoLogin(_activity);
		    	// StartUrl keeps whichever URL is loaded; FParame.UploadFile later receives it. A
		    	// null from Passport.AutoLogin means the plain login URL is used.
		    	StartUrl = autoURL != null ? autoURL : CreateURL.CreateMilelixLoginURL(FParame.getLoginURL());
		    	if(autoURL == null){
		    		thisBrowser.loadUrl(CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
		    		if(Funmilyframework.Runup_Debug){
		    			Log.d(TAG, CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()) );
		    		}
		    	}else{
		    		  thisBrowser.loadUrl(autoURL);
		    		  if(Funmilyframework.Runup_Debug){
		    			  Log.d(TAG, autoURL );
		    		  }
		    	}
		 	 
	 }
	
	 /**
	  * Passport and FParame.UploadFile report back through this object: a reload loads the given
	  * URL and then runs IapCheck, while a finish closes the activity.
	  */
	 WebViewCallBack mCallBack = new WebViewCallBack(){

		@Override
		public void WebViewReload(String URL) {
			thisBrowser.loadUrl(URL);
			IapCheck();
			
		}

		@Override
		public void WebViewFinish(String message) {
			CloseWebView();
		}
	 
		
	};
	/**
	 * Returns at once when no login data exists. SqlLiteComm.init runs on every call after login,
	 * but a purchase check starts only while isCheckIap is true.
	 */
	public void IapCheck(){
		
		if(FParame._LoginData==null){
			return ;
		}
		SqlLiteComm.init(this);
		if(isCheckIap){
		   MilelixService.StartIAP();
		   // The flag is cleared before the check starts, so a second WebViewReload does not
		   // create another IapClass.
		   isCheckIap = false;
		   iapDoIt = new IapClass();
		   iapDoIt.registerCallBack(iCallBack);	
		   iapDoIt.IapStart(_activity,0);  
	    }
	}
	 
	 /**
	  * When the purchase flow ends, the loading indicator is hidden and Passport.RecoverCodeDo
	  * runs on the current activity.
	  */
	 IapCallBack iCallBack = new IapCallBack(){
		 @Override
		 public void IapFinish(String message) {

			 FParame.CloseLoading();
			 Passport.RecoverCodeDo(_activity);
			
		 }  
	 };	  
	 /**
	  * Returns true only when a pending QR-code URL exists and FParame.QRCodeCheckClientKey
	  * accepts it. A failed check shows an error toast, and having no pending URL returns false
	  * without any toast.
	  */
	 public boolean isMakeQRCodeLogin(Activity activity){
		
		  if(FParame._sdkqrcodeLoginUrl!=null){	  
			  if(FParame.QRCodeCheckClientKey(FParame._sdkqrcodeLoginUrl)){
				  return true;
			  }else{
				 	toast( " 驗 證 錯 誤 ！", activity) ;
			  }
		  }
		  return false;
	 }
	 /**
	  * Every outcome (success, cancel or error) steps the browser back one page; an error also
	  * shows its message as a toast.
	  */
	 public static void FacebookGameRequest(Activity act){
		 Funmilyframework.FacebookGameRequestUI(act, new FacebookGameRequestListener(){

			@Override
			public void onSuccess(String requestId, ArrayList<String> toIds) {
				BrowserBack() ;
			}

			@Override
			public void onCancel() {
				BrowserBack() ;
			}

			@Override
			public void onError(String err_msg) {
				BrowserBack() ;
				Toast.makeText(_activity.getBaseContext(), err_msg, Toast.LENGTH_SHORT).show();
		
			} 
	    });
		 
	}
	/**
	 * Sets isFinish before finishing, so onResume finishes any instance that resumes afterward;
	 * onDestroy resets it. Loading about:blank and clearing history leave no earlier page to go
	 * back to.
	 */
	public static void CloseWebView(){
		Log.d(TAG, "CloseWebView");
		MilelixWebView.isFinish = true;
		FParame.CloseLoading();
		thisBrowser.loadUrl("about:blank");
		thisBrowser.clearHistory();
		_activity.finish();
		
	}
    /**
     * Parses the JSON into a map. A missing message or the literal text "null" falls back to an
     * English default. Pressing OK opens update_url and then closes the web view activity.
     */
    public static void UpdateVersion(String value){
       HashMap<String, String> _value = FParame.GetJSONObject(value);
       String update_msg = _value.get("update_msg");
       String update_url = _value.get("update_url");
       if(update_msg==null || update_msg.equals("null")){
    	   update_msg =  "Please update application";
       }
       AlertDialog.Builder builder = new AlertDialog.Builder(_activity); 
       builder.setMessage(update_msg);
       builder.setCancelable(false);
       // false 的話，像 點擊空白，或是 返回鍵，都不能關閉 對話框
       // 宣告 確定 的處理
       builder.setPositiveButton( " O K ", new DialogInterface.OnClickListener(){
           @Override
           public void onClick( DialogInterface dialog, int which) {
        	   GoToGooglePlay(update_url) ; 
        	   dialog.dismiss();
        	   CloseWebView();

           }
       } );
       AlertDialog MyDialog = builder.create(); // 不能直接顯示，要先 直接 builder
       // 再叫出
       MyDialog.show();
    }
    /**
     * Sends an ACTION_VIEW intent for the given URL, so any app registered for that URL opens it.
     */
    public static void GoToGooglePlay(String updateurl){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(updateurl));
		_activity.startActivity(intent); 
    	
    }
    /**
     * Cannot be dismissed with back or an outside tap; OK loads uRL, which the permission-denial
     * branches set to the login URL.
     */
    public static void MessageDialog(String message ,final String uRL ){
    	 AlertDialog.Builder builder = new AlertDialog.Builder(_activity); 
         builder.setMessage(message);
         builder.setCancelable(false);
         // false 的話，像 點擊空白，或是 返回鍵，都不能關閉 對話框
         // 宣告 確定 的處理
         builder.setPositiveButton( "O K", new DialogInterface.OnClickListener(){
             @Override
             public void onClick( DialogInterface dialog, int which) {
          	   dialog.dismiss();
          	   thisBrowser.loadUrl(uRL);
            }
          } );
         AlertDialog MyDialog = builder.create(); 
         MyDialog.show();
    }
    
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	// On a Milelix page, back either steps back or returns to BasicUrl. Skipping super
        	// keeps the default back handling from closing the activity.
        	if(isMilelixDomain()){
        		if(FParame.isCanBackURL(newurl)){
        			thisBrowser.goBack();
        		}else{
        			thisBrowser.loadUrl(FParame.BasicUrl);	
        		}
        		return false;
        	}else {
                // Outside the domain, back walks through the web history; with no history left,
                // control reaches super, which finishes the activity.
                if (thisBrowser.canGoBack()) {
                	thisBrowser.goBack();
                	return false;
                }
		     } 
        } 
        return super.onKeyDown(keyCode, event); 
    }
   
    /**
     * Returns false until AnalysisUrl has recorded a URL.
     */
    private boolean isMilelixDomain(){
    	if(newurl!=null){
    	   return FParame.GetMilelixDomain(newurl);
    	}
    	return false;
    }
    /**
     * Yes reports "use close" to Funmilyframework.OnLoginError and does not finish this activity
     * itself; Cancel only dismisses the dialog.
     */
    public void ShowBuilderView() {
		AlertDialog.Builder builder = new AlertDialog.Builder( LoginActivity.this )
		.setMessage("Confirm Exit?")
		.setPositiveButton("Yes",
		new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		 dialog.dismiss();
		 Funmilyframework.OnLoginError("use close");
		 }
		 });
		 builder.setNegativeButton("Cancel",
		 new DialogInterface.OnClickListener() {
		 @Override
		 public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
		    }
		  });
		 builder.create().show();
		}
    public static void toast(String text ,Activity act){
		 Toast.makeText(act , text, Toast.LENGTH_SHORT).show(); 
	}
    
    @Override
    protected void onResume() {
    	System.out.println(" milelix onResume  ");
    	 // super.onResume is still called after finish below, because Android requires each
    	 // onResume override to call it.
    	 if(FParame._appData==null || MilelixWebView.isFinish){
        	   this.finish();
    	 }
    	 if(FParame._sdkqrcodeLoginUrl!=null){
 		  		 toast("請先登陸遊戲後繼續. " ,LoginActivity.this);
 		 }
    	 System.out.println(" milelix onResume  ");
    	 super.onResume();
    }
    
    @Override
    protected void onPause() { 
    	   super.onPause();
   }
    @Override  
    public void onDestroy()   
    {  
    	   System.out.println(" milelix onDestroy  ");
    	   // isFinish is reset so the next instance does not finish in its own onResume. The
    	   // clients are detached before destroy so no callbacks reach this activity during
    	   // teardown.
    	   MilelixWebView.isFinish = false;
    	   rootlayout.removeView(thisBrowser);
    	   thisBrowser.setWebChromeClient(null);
    	   thisBrowser.setWebViewClient(null);
    	   thisBrowser.removeAllViews();
    	   thisBrowser.destroy();
    	    
    	   super.onDestroy ();   
     }
    /**
     * Each block checks a separate request code, and all of them run in sequence for every result.
     * A granted 6000999 stores device_uuid and calls Passport.FastLogin. A granted 6000888 sets
     * the Google user type and starts the Google activity. A granted 7000999 or 7000888 re-runs
     * SetStartUpUrl. Any denial shows MessageDialog, whose OK returns to the login URL.
     */
    @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		if (requestCode==FParame.ActivityMode) {
    			 BrowserBack();
    			 // BrowserBack is only posted to the UI thread, so it can run after UploadResult.
    			 FParame.UploadResult(this, data);
		    }
		    if (requestCode==6000999) {
				  if (resultCode==FParame._Permission_OK) {
					  FParame.SDPermission = true;
					   FParame._appData.put("device_uuid", FParame.getDeviceUuid(_Context));
					   Log.d(TAG,"device_uuid  = "+FParame._appData.get("device_uuid"));
					   Passport.FastLogin();
			      }else{
			    	  String DPermissionErrorMessageString = "對不起，沒有使用儲存權限時，我們無法提供快速登陸功能。\n"
			    			  							   + "請選擇其他帳號或再點一次並給予權限。";
			    	  MessageDialog(DPermissionErrorMessageString,CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
			      }
		    }
		    
		    if (requestCode==6000888) {
		    	  if (resultCode==FParame._Permission_OK) {
		    		    FParame.AccPermission = true;
						Passport.loginUserType = "2";
		      			Passport.startGoogleActivity();
			      }
			      else{
			    	  String AccPermissionErrorMessageString =  "對不起，沒有存取用戶資料權限，我們無法提供Google 登入。\n"
			    			  								  + "請選擇其他帳號或再點一次並給予權限。";
			    	  MessageDialog(AccPermissionErrorMessageString,CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));

			      }
		   }
		    
		    if (requestCode==7000999) {
				  if (resultCode==FParame._Permission_OK) {
					  FParame.SDPermission = true;
					  FParame._appData.put("device_uuid", FParame.getDeviceUuid(_Context));
					  SetStartUpUrl();
			      }else{
			    	  String DPermissionErrorMessageString = "對不起，沒有使用儲存權限時，我們無法提供快速登陸功能。\n"
			    			  					 			+ "請選擇其他帳號或再點一次並給予權限。";
			    	  MessageDialog(DPermissionErrorMessageString,CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
			      }
		    }
		    
		    if (requestCode==7000888) {
		    	  if (resultCode==FParame._Permission_OK) {
		    		  FParame.AccPermission = true;
					  SetStartUpUrl();
					  	
			      }
			      else{
			    	  String AccPermissionErrorMessageString =  "對不起，沒有存取用戶資料權限，我們無法提供Google 登入。\n"
			    			  								  + "請選擇其他帳號或再點一次並給予權限。";
			    	  MessageDialog(AccPermissionErrorMessageString,CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));

			      }
		   }
		    if(Passport.loginUserType=="1"){
			    // The callback manager gets the result only while FacebookCore is not running, and
			    // FacebookCore only while it is; a result therefore reaches at most one of the two
			    // Facebook handlers.
			    if (Passport.callbackManager != null && FacebookCore.isRunning==false) {
			    	   System.out.println(" Passport :"+requestCode);
				       Passport.callbackManager.onActivityResult(requestCode, resultCode, data);
			    }
		    }
		    if (FacebookCore.isRunning) {
		    	   System.out.println(" FacebookCore :"+requestCode);
		    	   FacebookCore.getInstance().onActivityResult(requestCode, resultCode, data);
		    }
		    // super.onActivityResult is called only when iapDoIt exists and does not claim the
		    // result; while iapDoIt is null, super is not called.
		    if (iapDoIt!=null && !iapDoIt.IapActivityResult(requestCode,resultCode,data)) {
		    	  	super.onActivityResult(requestCode, resultCode, data);
			}
		    
		    // Google sign-in results use the pick-account and play services request codes.
		    if (requestCode ==GoogleAuth.REQUEST_CODE_PICK_ACCOUNT || requestCode ==GoogleAuth.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
		    	   System.out.println(" GoogleAuth :"+requestCode);
		    	   GoogleAuth.onActivityResult(requestCode, resultCode, data);
		    }
		    System.out.println(" requestCode :"+requestCode);
	 }
	 
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
		    // Only logs after the base handling; no layout is rebuilt here.
		    super.onConfigurationChanged(newConfig);
	        Log.d(TAG, "onConfigurationChanged : ");
     }

    
}
