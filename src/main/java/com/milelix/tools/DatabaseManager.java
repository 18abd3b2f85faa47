package com.milelix.tools;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the one open helper of the app: the database of the user who logged in last.
 */
public class DatabaseManager {

	private static SQLiteOpenHelper mHelper;

	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	public static synchronized SQLiteDatabase openDatabase() {
		return mHelper.getWritableDatabase();
	}
}
