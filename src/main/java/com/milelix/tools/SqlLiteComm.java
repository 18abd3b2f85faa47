/*
 * Stores and reads purchase records through DatabaseManager's database. Iapinsertdata copies the
 * user fields from FParame._LoginData, which must be set, and writes status 0. Iapunsent returns
 * those rows for MilelixService.StartIAP, and Iapsent sets status 1 for a tmpid once the server
 * has accepted it.
 */
package com.milelix.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase records of the user who logged in (table iap of MilelixDBHandle); status 0 until
 * the server has the purchase.
 */
public class SqlLiteComm {

	public static void init(Context context) {
		MilelixDBHandle.init(context);
	}

	public static void Iapinsertdata(String sign, String receipt, String productmark, String tmpid) {
		ContentValues values = new ContentValues();
		values.put("uid", FParame._LoginData.get("user_id"));
		values.put("sid", FParame._LoginData.get("sid"));
		values.put("gameaccount", FParame._LoginData.get("game_account"));
		values.put("mode", FParame._LoginData.get("mode"));
		values.put("sign", sign);
		values.put("receipt", receipt);
		values.put("productmark", productmark);
		values.put("tmpid", tmpid);
		values.put("status", 0);
		DatabaseManager.openDatabase().insert(MilelixDBHandle.IAP_TABLE_NAME, null, values);
	}

	/** Each unsent record as {productmark, sign, receipt, tmpid}. */
	public static List<String[]> Iapunsent() {
		List<String[]> rows = new ArrayList<String[]>();
		Cursor cursor = DatabaseManager.openDatabase().query(MilelixDBHandle.IAP_TABLE_NAME,
				new String[] { "productmark", "sign", "receipt", "tmpid" }, "status = ?", new String[] { "0" }, null, null, null);
		while (cursor.moveToNext()) {
			rows.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3) });
		}
		cursor.close();
		return rows;
	}

	public static void Iapsent(String tmpid) {
		ContentValues values = new ContentValues();
		values.put("status", 1);
		// Every row with that tmpid is marked; if none match, the table is left unchanged.
		DatabaseManager.openDatabase().update(MilelixDBHandle.IAP_TABLE_NAME, values, "tmpid = ?", new String[] { tmpid });
	}
}
