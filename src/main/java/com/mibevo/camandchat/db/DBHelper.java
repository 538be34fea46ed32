/*
 * Opens the local chat database and creates its single message table from the DBScheme names, with
 * an autoincrement _id and text columns only.
 */
package com.mibevo.camandchat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "chat_talk_db";
	/**
	 * Raising this number makes existing installs run onUpgrade on next open.
	 */
	private static final int VERSION = 3;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and builds it again, so all stored messages are lost
		// on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + DBScheme.Message.TABLE_NAME);
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DBScheme.Message.TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DBScheme.Message.MESSAGE_KEY + " TEXT, " + DBScheme.Message.FILE_NAME + " TEXT, "
				+ DBScheme.Message.FROM_USER_ID + " TEXT, " + DBScheme.Message.MEMO + " TEXT, "
				+ DBScheme.Message.REG_DATE + " TEXT, " + DBScheme.Message.TO_USER_ID + " TEXT, "
				+ DBScheme.Message.READ_YN + " TEXT"
				+ ")");
	}
}
