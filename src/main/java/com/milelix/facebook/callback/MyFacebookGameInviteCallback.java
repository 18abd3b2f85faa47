/*
 * Receives the outcome of a game-request dialog. On success with a non-empty request id and at
 * least one recipient, it sends the request id, recipient count and comma-joined recipient ids to
 * the server through SendHttpData. Each outcome notifies the optional listener at most once, then
 * signals FacebookCore that the operation is complete.
 */
package com.milelix.facebook.callback;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.milelix.facebook.FacebookCore;
import com.milelix.facebook.MyGameRequestDialog;
import com.milelix.httpconn.CreateURL;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.tools.SendHttpData;

public class MyFacebookGameInviteCallback
		implements FacebookCallback<MyGameRequestDialog.Result> {

	/**
	 * Optional; cleared after the first notification so a later callback on the same instance does
	 * not call it again.
	 */
	private FacebookGameRequestListener  _mListener = null ; 
	
	public MyFacebookGameInviteCallback() {
		super();
	}
	public MyFacebookGameInviteCallback(FacebookGameRequestListener Listener) {
		super();
		_mListener  = Listener;
	}
	public void onSuccess(MyGameRequestDialog.Result result) {
		Log.d("Game", result.getRequestId()+"||"+result.getToIds().toString());
		String fbrequestid = result.getRequestId();
		String frends_num = String.valueOf(result.getToIds().size());
		// Strips brackets and spaces from the list's text form; e.g. "[11, 22]" becomes "11,22".
		String frends_fbid = result.getToIds().toString().replace("]", "").replace("[", "").replace(" ", "");
		// An empty recipient list yields an empty string, so no HTTP call is made.
		if(fbrequestid!=null && fbrequestid.length()>0 && frends_fbid!=null && frends_fbid.length()>0){
			String urlString = CreateURL.CreateFbInviteGameURL(fbrequestid, frends_num, frends_fbid);
			new SendHttpData().Start(urlString,"share_invite");
		}
		if(_mListener !=null){
			_mListener.onSuccess(fbrequestid, result.toIds);
			_mListener   = null;
		}
		// Each of the three outcomes calls onComplete and clears isRunning.
		FacebookCore.getInstance().onComplete();	
		FacebookCore.isRunning = false;
	}

	public void onCancel() {
		Log.d("Game", "Cancel");
		if(_mListener !=null){
			_mListener.onCancel();
			_mListener   = null;
		}
		
		FacebookCore.getInstance().onComplete();	
		FacebookCore.isRunning = false;
	}

	public void onError(FacebookException error) {
		Log.d("Game", "Error["+error.getMessage()+"]");
		if(_mListener !=null){
			_mListener.onError(error.getMessage());
			_mListener   = null;
		}
		FacebookCore.getInstance().onComplete();	
		FacebookCore.isRunning = false;
	}

}
