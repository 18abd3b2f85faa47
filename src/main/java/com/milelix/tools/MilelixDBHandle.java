/*
 * Defines the local SQLite store with an api table and an iap table, opened under a per-user file
 * name and registered with DatabaseManager.
 */
package com.milelix.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MilelixDBHandle extends SQLiteOpenHelper {
	

	/**
	 * Raising this makes onUpgrade drop and recreate both tables, so every stored row is lost.
	 */
	public static final int VERSION = 3;
	
	public static  String DATABASE_NAME = "funmilyrecord.db";
	public static  String API_TABLE_NAME = "api";
	private static String CREATE_TABLE_API = "CREATE TABLE IF NOT EXISTS "+ API_TABLE_NAME + " ( id_  INTEGER PRIMARY KEY AUTOINCREMENT, "  +  "uid TEXT , sid TEXT , gameaccount TEXT ,mode TEXT ,api TEXT ,tmpid TEXT ,status INTEGER ,gamename TEXT ,gameuid TEXT,event_type TEXT,request_id TEXT,frends_num TEXT,frends_fbid TEXT)";

	public static String IAP_TABLE_NAME = "iap";
	private static String CREATE_TABLE_IAP = "CREATE TABLE IF NOT EXISTS "+ IAP_TABLE_NAME + " ( id_  INTEGER PRIMARY KEY AUTOINCREMENT, "  + "orderno TEXT , uid TEXT , sid TEXT , sign TEXT , productmark TEXT , status INTEGER ,gameaccount TEXT ,mode TEXT ,tmpid TEXT ,receipt TEXT)";


	public MilelixDBHandle(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	
	}
	
	public static  void init(Context context){
		FParame.GetDir(context);
		String dbpath = null;
		// The file is named per user, so user 42 gets 42_funmilyrecord.db; with no user id the
		// name stays null and SQLiteOpenHelper opens an in-memory database instead.
		if(FParame._LoginData.get("user_id") != null) dbpath = FParame._LoginData.get("user_id") + "_" + DATABASE_NAME;
		
	    DatabaseManager.initializeInstance(new MilelixDBHandle(context,dbpath,null,VERSION));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

        // IF NOT EXISTS lets onUpgrade reuse this after its drops.
        db.execSQL(CREATE_TABLE_IAP);
        db.execSQL(CREATE_TABLE_API);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println(" onCreate ");
		db.execSQL("DROP TABLE IF EXISTS " + API_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + IAP_TABLE_NAME);
       
        onCreate(db);
	}

}
