/*
 * Saves a guest account's recovery details as an image in the device gallery: it draws the user
 * id, recover code and game name onto a bundled PNG, writes it to a temp file, inserts it into
 * MediaStore, then shows a notice. A per-user marker file holding the recover code records that
 * this was done. start must be called first, since it sets the activity and context the other
 * methods use; when no code is known it fetches one over HTTP, and the listener renders the image
 * if the response is handled successfully.
 */
package com.milelix.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.Log;

import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.HttpListener;
import com.milelix.httpconn.RequestHandle;
import com.milelix.main.Funmilyframework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

   public class MilelixCatScreenShot {
	   
	   final String TAG = "MilelixCatScreenShot";
	   Activity activity;
	   Context context;
	   Drawable logoImage = null;
	   String messageString = "為了帳號安全，建議盡快在遊戲內綁定正式帳號，同時我們會將免註冊帳號資料保存到您的相冊，方便找回帳號！";
	   
	   
	   public MilelixCatScreenShot(){
		   
	   }
	   
	   /**
	    * Chooses one of three paths: no recover code and no marker file fetches a code; a known
	    * code deletes the marker and renders again; a marker with no code in memory does nothing.
	    */
	   public void start(Activity _activity){
		    activity = _activity;
		    context = _activity;
		    
		    boolean checkfile = CheckFile();
		    
		    Log.d(TAG,"#1"); 
		       if(GetRecoverCode() == null  && checkfile == false){
			        httpGetRecoverCode();
			       }else if(GetRecoverCode() != null){
			    	   DeleteRecover(context);
			    	   _StartScreenShot();
			       }else{
			    	  Log.d(TAG,"#2");
			    	   
			       }
			    
		   
	   }
	   
	   public  void _StartScreenShot(){
		   
		   // The marker is written only after the image is saved, so a failed save leaves no
		   // marker behind.
		   if(startScreenShot()){
			        SaveRecover(context,GetRecoverCode());
			        // Only the temp PNG is removed; the gallery copy inserted by savePic stays.
			        Deletetmpfile(context);
			    	MessageDialog(messageString);
			    	FParame.CloseLoading();
			    }else{
			    	
			    	 FParame.CloseLoading();
			    }
	   }
	   
	    public boolean startScreenShot(){
	    	 // When called from _StartScreenShot, the loading indicator shown here is closed there
	    	 // whichever way the save goes.
	    	 FParame.showLoading(activity, "      Wait..         ");
	        	
	        	 return savePic(CutScreenDo());
	     }
	    
		   /**
		    * Copies the asset onto a new ARGB bitmap of the same size and draws three centred bold
		    * 50-px lines at x = width/2: the user id at baseline 675, the recover code at 920 and
		    * the game name at height - 220, so on a 1080x1920 asset the name sits at y 1700. User
		    * id, recover code and game name must all be set.
		    */
		   public Bitmap CutScreenDo() {
	       
	       Bitmap photo = getBitmapFromAsset();
	       
	       int width = photo.getWidth();
	       int height = photo.getHeight();
	       
	       Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	       Canvas canvas = new Canvas(icon);
	      
	        
	       
	       Paint photoPaint = new Paint();
	       photoPaint.setDither(true);
	       photoPaint.setFilterBitmap(true);
	      
	       Rect src = new Rect(0, 0, width, height);
	       Rect dst = new Rect(0, 0, width, height);
	       canvas.drawBitmap(photo, src, dst, photoPaint);
	         
	      
	       Paint textPaint = new Paint( Paint.ANTI_ALIAS_FLAG  
	               | Paint.DEV_KERN_TEXT_FLAG);
	       textPaint.setTextSize(50);
	       textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	       textPaint.setTextAlign(Paint.Align.CENTER);
	       textPaint.setColor(Color.BLACK);
	       
	       String u_id = FParame._LoginData.get("user_id") ;
	   
	       canvas.drawText( u_id.toString() , (photo.getWidth() / 2), 675, textPaint);
	     
	       canvas.drawText( GetRecoverCode().toString() , (photo.getWidth() / 2), 920, textPaint);
	       
	       canvas.drawText( GetGamename().toString() , (photo.getWidth() / 2), photo.getHeight()-220, textPaint);
	        
	       canvas.save(Canvas.ALL_SAVE_FLAG);  
	       canvas.restore();
	                
	       return icon;
	   }
	
	    
	   
		   /**
		    * Returns null when the asset cannot be opened.
		    */
		   public  Bitmap getBitmapFromAsset()
		    {  
		       AssetManager assetManager = context.getAssets();  
		       String path ="milelix/images/account.png";
		        InputStream istr;  
		    Bitmap bitmap = null;  
		    try {  
		        istr = assetManager.open(path);  
		        bitmap = BitmapFactory.decodeStream(istr);  
		        istr.close();
		    } catch (IOException e) {  
		    }  
		    return bitmap;  
		}
		    
		/**
		 * Returns true only when the PNG was written to the temp path and the gallery insert ran
		 * without an IOException; a null image returns false.
		 */
		private boolean savePic(Bitmap image) {
			boolean isSave = false;

			if (image != null) {
				try {
					
					FileOutputStream fos = new FileOutputStream(GetTmpFilepath());
					if (fos != null) { 
						// PNG is lossless, so the quality value 90 has no effect.
						image.compress(Bitmap.CompressFormat.PNG, 90, fos);
						fos.flush();
						fos.close();
						 MediaStore.Images.Media.insertImage(context.getContentResolver(),GetTmpFilepath(),"Sunberry", "Account");
						isSave = true;
					}
				} catch (FileNotFoundException e) {
					
					e.printStackTrace();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}

			return isSave;
		}
	
		/**
		 * Registers the listener and sets the shared static URL before firing the request, since
		 * the connection reads both; the listener closes the loading indicator.
		 */
		public void httpGetRecoverCode(){
			  FParame.showLoading(activity, "      Wait..         ");
			    HttpConnect.register_Listener(_GetRecoverCode);
			    HttpConnect.sUrl =CreateURL.CreateRecoverCodeURL();		   
			    HttpConnect.Gethttp("MilelixCatScreenShot");
		      }
		
	     HttpListener _GetRecoverCode = new HttpListener() {
		    		
		    	    @Override
		    		public void onRequest(String Request, int ErrorCode) {
		    		
		    	    	
		    			if (Funmilyframework.Runup_Debug)   Log.d("MilelixCatScreenShot",Request);
		    			
		                FParame.CloseLoading();
		    			
		              // An error code of zero or below counts as success, and the image is
		              // rendered only if RequestHandle also reports the response as handled.
		              if(ErrorCode<=0){
		    		
		    			if (RequestHandle.RequestRecoverCodeHandleDo(Request)) _StartScreenShot(); 
		            	
		              }
		    		    
		    				
		    		}
		    	
		    	};
		    	
		    	
		    	
		    	/**
		    	 * Reads the whole marker file and strips whitespace, so " AB12\n" yields "AB12"; a
		    	 * missing file or read error returns null.
		    	 */
		    	public String ReadRecover(Context context){
		    		String s = null;   
		    		 File saveFile = new File(FParame.GetDir(context), GetSavefilename());

		    		    FileInputStream fis = null;
		    		    try {
		    		        fis = new FileInputStream(saveFile);

		    		        //We create an array of bytes
		    		        byte[] buffer = new byte[fis.available()];
		    		        fis.read(buffer);
		    		        fis.close();
		    		        s=EncodingUtils.getString(buffer, "UTF-8").replaceAll("\\s*|\t|\r|\n", "");

		    		    } catch (Exception e) {

		    		    }

		    		return s;
		    	}
		    	
		    	/**
		    	 * Creates the file if needed, then overwrites it with the value's bytes in the
		    	 * platform default charset; errors are printed and otherwise ignored.
		    	 */
		    	public void SaveRecover(Context context,String  value){
		    		
		    		final File saveFile = new File(FParame.GetDir(context), GetSavefilename());

		    		  
		    	        try {
		    	            
		    				saveFile.createNewFile();
		    				
		    		    } catch (IOException e1) {
		    				
		    				e1.printStackTrace();
		    				System.out.println(e1.toString());
		    			}
		    		  
		    		        FileOutputStream fis;
		    				try {
		    					fis = new FileOutputStream(saveFile);
		    					byte [] by = value.getBytes();
		    			        fis.write(by);
		    			        fis.close();
		    				} catch (IOException e1) {
		    					
		    					e1.printStackTrace();
		    					System.out.println(e1.toString());
		    				}
		    		  
		    		        
		    		
		    	}
		    	
		    	public void DeleteRecover(Context context){
		    		  final File saveFile = new File(FParame.GetDir(context), GetSavefilename());
		    		  try{
		    		   
		    		   saveFile.delete();
		    		       
		    		  }catch(Exception e){
		    			  System.out.println(e.toString());
		    		  }
		    		
		    	}
		    	
		    	
		    	public void Deletetmpfile(Context context){
		    		  
		    		  final File saveFile = new File(GetTmpFilepath());
		    		  try{
		    	
		    		   saveFile.delete();
		    		       
		    		  }catch(Exception e){
		    			  System.out.println(e.toString());
		    		  }
		    		
		    	}
		    	
		    	/**
		    	 * An existing but empty marker still counts, since ReadRecover then returns an
		    	 * empty string, not null.
		    	 */
		    	public boolean CheckFile(){
		    		boolean z = false;
		    		try{
		    			 if(ReadRecover(context) != null)  z=true;
		    		}catch(Exception e){
		    			
		    		}
		    		
		    		return z;
		    	}
		    	
		    	private String  GetImagename(){
		    		return GetGamename()+"_"+FParame._LoginData.get("user_id")+".png";
		    	}
		    	
		    	/**
		    	 * For game "Foo" and user 42 this is Foo_42.png inside the FParame.GetDir
		    	 * directory.
		    	 */
		    	private String  GetTmpFilepath(){
		    		return FParame.GetDir(context)+"/"+GetImagename();
		    	}
		    	
		    	private String  GetRecoverCode(){
		    		return FParame._LoginData.get("recover_code");
		    	}
		    	
		    	/**
		    	 * One marker per user, so user 42's file is Recover_42.
		    	 */
		    	private String  GetSavefilename(){
		    		return "Recover_" + FParame._LoginData.get("user_id");
		    	}
		    	
		    	private String  GetGamename(){
		    		return FParame._appData.get("game_name");
		    	}
		    	
		    
		    	
		    	
		    	/**
		    	 * Not cancelable, so only the OK button closes it.
		    	 */
		    	public void MessageDialog(String message){
					
		              AlertDialog.Builder builder = new AlertDialog.Builder(activity);  
		              builder.setTitle("將以免註冊帳號進入遊戲");  
		              builder.setMessage(message);    
		              builder.setCancelable(false);
		              builder.setPositiveButton("O K", new DialogInterface.OnClickListener()  
		              {  
		                  public void onClick(DialogInterface dialog, int which)  
		                  {  
		                      dialog.dismiss();  
		                  }  
		              });  
		              builder.create().show();  
		              
				}

	}
