/*
 * Transparent, titleless full-screen activity that checks one runtime permission picked by the
 * launching intent's "type" extra (999 for writing external storage, 888 for accounts) and hands
 * the outcome back through setResult before finishing. If the permission is already held it
 * answers _OK at once; otherwise it asks the system and answers from onRequestPermissionsResult.
 * Any other type finishes with no result set.
 */
package com.ixreza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

public class IxreZa extends Activity {
	private static RelativeLayout rootlayout;
	private int _FALSE = 2;
	/** 퍼미션체크 okay */
	private int _OK = 20000002;
	/** 가져오기 */
	private int _GET = 10000001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both must run before content is added; the translucent theme lets the caller's screen
		// show through.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.setTheme( android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
		super.onCreate( savedInstanceState );

		rootlayout = new RelativeLayout(this);
		rootlayout.setBackgroundResource(android.R.color.transparent);

		RelativeLayout.LayoutParams rootlayoutparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootlayout.getBackground().setAlpha(0);
		this.addContentView(rootlayout, rootlayoutparams);

		// Returning false leaves touches unconsumed.
		rootlayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Stays 0 when extras are missing or unreadable, which falls through to finish() below.
		int type = 0;
		Bundle params = getIntent().getExtras();
		if( params != null )
		{
			try
			{
				type = params.getInt("type");
			}
			catch (Exception e)
			{

			}
		}
		if(type == 999)
			permissionSet_WRITE_EXTERNAL_STORAGE();
		else if(type == 888)
			permissionSet_GET_ACCOUNTS();
		else
			finish();
	}

	/**
	 * Passes value as the caller's resultCode, with an empty intent, then closes this activity.
	 */
	private void SendActivityResult(int value){
		Intent intent = new Intent();
		setResult(value, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void permissionSet_WRITE_EXTERNAL_STORAGE(){
		int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives later in onRequestPermissionsResult, matched by the _GET request
			// code.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, _GET);
		} else {
			System.out.println("IxreZa_WRITE_EXTERNAL_STORAGE_OK");
			SendActivityResult(_OK);
		}
		
	}
	
	protected void permissionSet_GET_ACCOUNTS(){
		int hasAccountPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
		if(hasAccountPermission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.GET_ACCOUNTS}, _GET);
		} else {
			System.out.println("IxreZa_WRITE_EXTERNAL_STORAGE_OK");
			SendActivityResult(_OK);
		}
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == _GET) {
			// An empty grantResults, as when the request is interrupted, is treated as a denial.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				SendActivityResult(_OK);
			} else {
				SendActivityResult(_FALSE);
			}
			return;
		}
		// Any other request code also reports _FALSE, so the caller still gets a result.
		SendActivityResult(_FALSE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so Activity's own back handling is skipped while
		// the prompt is up.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			return false;
		}
		return super.onKeyDown( keyCode, event );
	}
}
