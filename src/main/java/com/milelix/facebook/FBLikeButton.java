/*
 * Opens a see-through activity that logs the user in with the "public_profile" read permission
 * through LoginManager. On success it shows a dialog holding a web view and a LikeView aimed at
 * the page named by the manifest meta-data key "facebook_like_url". initCallbackManager must
 * register the login callback before the login starts, and onActivityResult must forward every
 * result to callbackManager, or the callback never fires. The outcome reaches the static mListener
 * from onDestroy: onSuccess when IsStat was set, otherwise onCancel. If the meta-data value is
 * missing, only a message dialog appears, and its OK button closes the activity.
 */
package com.milelix.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.LikeView;
import com.milelix.listener.FacebookLikeListener;
import com.milelix.tools.FParame;
import com.milelix.webview.MilelixWebChromeClient;
import com.milelix.webview.MilelixWebClient;
import com.milelix.webview.MilelixWebView;

import java.util.Arrays;

public class FBLikeButton extends Activity {

	private static String TAG = "FBLikeButton";
	/**
	 * Created in initCallbackManager; onActivityResult hands every result to it so the registered
	 * login callback runs.
	 */
	static CallbackManager callbackManager;
	Activity activity;
	/**
	 * Set to this activity in onCreate; showLikeDialog uses it to build the dialog and to look up
	 * resource ids by name.
	 */
	public static Context _Context;
	Dialog likeDialog;
	/**
	 * Read by the static onSuccess and onCancel; while it is null, outcomes are dropped.
	 */
	public static FacebookLikeListener mListener;

	String facebook_like_url;
	LikeView likeView;
	private MilelixWebView thisBrowser;
	private RelativeLayout rootlayout;
	/**
	 * Stays false until onActivityResult sees request code 64209; onDestroy picks the listener
	 * method from it.
	 */
	boolean IsStat = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The window feature and theme are set before super.onCreate and before any content is
		// added, so the activity opens with no title bar and a translucent background.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState); 
		int resId = Integer.valueOf(FParame.getThisUnixTime());
		activity = this;
		FBLikeButton._Context = this;
		rootlayout = new RelativeLayout(this);
		rootlayout.setBackgroundResource(android.R.color.transparent);
		rootlayout.setId(resId);

		RelativeLayout.LayoutParams rootlayoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Alpha 0 on the background keeps the root layout invisible, so only the dialogs show.
		rootlayout.getBackground().setAlpha(0);
		this.addContentView(rootlayout, rootlayoutparams);

		try {
			// Reads the value from the application's manifest meta-data; if the lookup throws, the
			// trace is printed and the URL stays null, which leads to the message-dialog branch.
			facebook_like_url =getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("facebook_like_url");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(facebook_like_url==null){
			MessageDialog("功能尚未就緒！");
		}else{

			// The SDK is initialised and the callback registered before the login starts, so the
			// login result has somewhere to go.
			FacebookSdk.sdkInitialize(getApplicationContext());
			initCallbackManager();
			if(!FParame._LoginData.get("mode").equals("1")){

			}
			LoginManager.getInstance().logInWithReadPermissions(
					this, 
					Arrays.asList("public_profile"));


		}


	}
	/**
	 * Success opens the like dialog; cancel and error finish the activity, and onDestroy then
	 * reports onCancel unless IsStat is already true.
	 */
	private void initCallbackManager(){
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				System.out.println(TAG + " onSuccess");
				showLikeDialog();
			}

			@Override
			public void onCancel() {
				System.out.println(TAG + " onCancel");
				activity.finish();
			}


			@Override
			public void onError(FacebookException error) {
				System.out.println(TAG + " onError");
				activity.finish();
			}
		});
	}

	/**
	 * True only while the SDK holds a current access token.
	 */
	public boolean isLoggedIn() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * Sizes the dialog from the screen, 40 pixels narrower than the width and a third of the
	 * height; e.g. a 1080x1920 display gives 1040x640.
	 */
	public void showLikeDialog() {
		int w = activity.getWindowManager().getDefaultDisplay().getWidth();
		int h = activity.getWindowManager().getDefaultDisplay().getHeight();// 取得螢幕總高

		likeDialog = new  Dialog(FBLikeButton._Context ,android.R.style.Theme_Dialog );
		likeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		likeDialog.setContentView(activity.getLayoutInflater().inflate(FParame.getResourceId(FBLikeButton._Context, "layout", "likebutton"), null));
		// Touching outside is ignored, so the back key is the only way the user can close it.
		likeDialog.setCanceledOnTouchOutside(false);
		likeDialog.getWindow().setLayout(w-40, h/3);

		likeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,  KeyEvent event) {
				// Acting only on ACTION_UP handles each back press once; finishing the activity
				// makes onDestroy dismiss this dialog and notify the listener.
				if (keyCode ==  KeyEvent.KEYCODE_BACK && event.getAction() ==  KeyEvent.ACTION_UP ) {

					activity.finish();  //關閉Activity

					return true;  
				}  
				else  
					return false;  
			}  
		});

		MilelixWebView.isFinish = false;
		thisBrowser  = likeDialog.findViewById(FParame.getId(FBLikeButton._Context, "likewebView"));

		thisBrowser.setWebChromeClient(new MilelixWebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) { 
				super.onProgressChanged(view, newProgress);
			};
		});

		thisBrowser.setWebViewClient(new MilelixWebClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("URL", url);
				// Returning false lets the web view load every URL itself; the URL is only logged.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

		});

		// Swaps "config.ini" in rootUrl for the app id plus ".html" and appends the current time
		// as "tiem", so each load gets a distinct URL; e.g. ".../config.ini" with app id 123
		// becomes ".../123.html?tiem=<time>".
		String urlString = FParame.rootUrl.replace("config.ini", FParame._appData.get("app_id")+".html");	
		urlString+="?tiem="+FParame.getUnixTime(); 
		System.out.println(urlString);
		thisBrowser.loadUrl(urlString);

		likeView = likeDialog.findViewById(FParame.getId(FBLikeButton._Context, "likeView"));
		likeView.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
		likeView.setLikeViewStyle(LikeView.Style.STANDARD);
		likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);

		// The like target is treated as a page whose id is the manifest meta-data value.
		likeView.setObjectIdAndType(facebook_like_url,LikeView.ObjectType.PAGE);
		likeView.setPadding(2, 3, 0, 5);

		likeDialog.show();


	}
	/**
	 * Reports exactly one outcome per destruction, then dismisses any open dialog so it does not
	 * outlive the activity's window.
	 */
	protected final void  onDestroy() {
		System.out.println(TAG + " onDestroy");
		if(IsStat) onSuccess();
		else onCancel();

		if(likeDialog!=null){
			likeDialog.dismiss();			
			likeDialog = null;
		}
		 
		super.onDestroy();
	}


	/**
	 * Both helpers do nothing when no listener is set; success passes an empty string.
	 */
	public static void onSuccess(){
		if(FBLikeButton.mListener != null){
			FBLikeButton.mListener.onSuccess("");
		}
	}
	public static void onCancel(){
		if(FBLikeButton.mListener != null){
			FBLikeButton.mListener.onCancel();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A null intent or one with no extras skips the logging.
		Bundle bundle = data != null ? data.getExtras() : null;
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				
				System.out.println("data : " + String.format("%s %s (%s)", key,  
						value.toString(), value.getClass().getName()));
			}
		}
		
		System.out.println("requestCode : " + requestCode);
		System.out.println("resultCode : " + resultCode);
		
		callbackManager.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult" );
		
		// Any other request code leaves the activity open; 64209 marks success and closes it right
		// after forwarding.
		if(requestCode == 64209){
			IsStat = true;
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * Not cancelable, so only the OK button closes it, and that also finishes the activity.
	 */
	public void MessageDialog(String message) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setMessage(message);

		alertDialog.setCancelable(false);

		alertDialog.setPositiveButton("O K", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				activity.finish();
			}
		});

		alertDialog.create().show();
	}

}
