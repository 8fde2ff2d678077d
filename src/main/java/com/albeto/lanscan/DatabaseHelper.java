/*
 * Stores one row per device in a SQLite table keyed by hardware address, holding its label, alias
 * and vendor, and rebuilds Node objects from those rows. openDB must run before insert, update or
 * queryAllData; until then, those calls do nothing and the query returns an empty map. onCreate
 * builds the table the first time the database is opened. The version compared by SQLiteOpenHelper
 * is the number passed to the constructor.
 */
package com.albeto.lanscan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {

	// 数据库名
	private static final String DB_NAME = "scan.db";
	// 表名
	private final String TABLE_NAME = "devices";
	// 数据库版本
	private final String DB_VERSION = "1";
	// MAC地址
	private final String MAC = "hardwareaddress";
	// 标记
	private final String LABEL = "label";
	// 别名
	private final String ALIAS = "alias";
	// 厂商
	private final String VENDOR = "vendor";	
	
	/**
	 * Writable handle shared by the data methods; null means openDB has not run yet.
	 */
	private SQLiteDatabase mDataBase = null;
	
	public DatabaseHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sqlCreate = "create table " + TABLE_NAME + " (" + MAC
				+ " VARCHAR(50) PRIMARY KEY, " + LABEL + " INTEGER, " + ALIAS
				+ " VARCHAR(50), " + VENDOR + " VARCHAR(50) " + ")";
		db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void openDB() {
		// Later calls reuse the cached handle instead of opening again.
		if (mDataBase == null) {
			mDataBase = getWritableDatabase();
		}
	}

	public void closeDB() {
		mDataBase.close();
	}

	public void insert(Node node) {
		if (mDataBase != null) {
			ContentValues value = new ContentValues();
			value.put(MAC, node.getMac());
			value.put(LABEL, node.getLabel());
			value.put(ALIAS, node.getAlias());
			value.put(VENDOR, node.getVendor());
			// SQLiteDatabase.insert returns -1 instead of throwing when a row fails, for example a
			// MAC already stored. Such a row is dropped quietly, and update must be used for known
			// devices.
			mDataBase.insert(TABLE_NAME, null, value);
		}
	}

	public void update(Node node) {
		if (mDataBase != null) {
			ContentValues value = new ContentValues();
			value.put(MAC, node.getMac()); 
			value.put(LABEL, node.getLabel());
			value.put(ALIAS, node.getAlias());
			value.put(VENDOR, node.getVendor());
			// Rewrites every column of the row whose MAC matches. With no matching row nothing is
			// written, so a new device needs insert.
			mDataBase.update(TABLE_NAME, value, MAC+"=?", new String[]{node.getMac()});
		}
	}

	HashMap<String, Node> queryAllData() {
		HashMap<String, Node> maps = new HashMap<String, Node>();
		if (mDataBase != null) {
			Cursor cursor = mDataBase.query(TABLE_NAME, new String[] { MAC,
					LABEL, ALIAS, VENDOR }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				Node curNode = new Node();
				String strMac = cursor.getString(cursor
						.getColumnIndex(MAC));
				curNode.setMac(strMac);
				curNode.setLabel(cursor.getInt(cursor.getColumnIndex(LABEL)));
				curNode.setAlias(cursor
						.getString(cursor.getColumnIndex(ALIAS)));
				curNode.setVendor(cursor.getString(cursor
						.getColumnIndex(VENDOR)));
				// MAC is the primary key, so each row gets its own map entry and none overwrites
				// another.
				maps.put(strMac, curNode);
			}
			cursor.close();
		}
		return maps;
	}
	

}
