/*
 * Stores chat messages in the local SQLite table and reads them back for the app. Each method
 * takes the writable database from DBHelper and keeps it in mSqLiteDatabase before running its
 * statement. Rows are grouped by message_key as one chat room or matched by sender and receiver,
 * and read_yn holds 'N' for unread and 'Y' for read. getMessageList decorates each row with a
 * day-break flag and a direction relative to TopApplication.myUserId.
 */
package com.mibevo.camandchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.vo.ChatMsgVo;

import java.util.ArrayList;
import java.util.HashMap;

public class DBManager {

	private Context mContext;
	private SQLiteDatabase mSqLiteDatabase;
	private DBHelper mDbHelper;

	private TopApplication superApp = null;

	public DBManager(Context context) {
		mContext = context.getApplicationContext();
		superApp = (TopApplication) context.getApplicationContext();
		init();
	}

	public void init() {
		mDbHelper = new DBHelper(mContext);
	}

	public SQLiteDatabase getSQLiteDatabase() {
		// SQLiteOpenHelper opens the database once and returns the same instance on later calls;
		// the first call may run onCreate or onUpgrade.
		return mDbHelper.getWritableDatabase();
	}

	// 채팅 메시지를 저장한다.
	public void setMessage(ChatMsgVo tempVo) {
		mSqLiteDatabase = getSQLiteDatabase();
		ContentValues values = new ContentValues();
		values.put(DBScheme.Message.MESSAGE_KEY, tempVo.getMessage_key());
		values.put(DBScheme.Message.FILE_NAME, tempVo.getFile_name());
		values.put(DBScheme.Message.FROM_USER_ID, tempVo.getFrom_user_id());
		values.put(DBScheme.Message.MEMO, tempVo.getMemo());
		values.put(DBScheme.Message.REG_DATE, tempVo.getReg_date());
		values.put(DBScheme.Message.TO_USER_ID, tempVo.getTo_user_id());
		values.put(DBScheme.Message.READ_YN, tempVo.getRead_yn());
		mSqLiteDatabase.insert(DBScheme.Message.TABLE_NAME, null, values);
	}

	// 해당 채팅방의 채팅 메시지 정보를 가져온다.
	public ArrayList<ChatMsgVo> getMessageList(HashMap paramMap_orig) {
		ArrayList<ChatMsgVo> resultList = new ArrayList<ChatMsgVo>();

		String select_info = "SELECT * FROM " + DBScheme.Message.TABLE_NAME + " WHERE " + DBScheme.Message.MESSAGE_KEY + " = ?;";
		// The map must hold message_key as a String; another type makes this cast throw.
		String[] select_info_array = {(String) paramMap_orig.get("message_key")};
		mSqLiteDatabase = getSQLiteDatabase();
		Cursor cursor = mSqLiteDatabase.rawQuery(select_info, select_info_array);
		if (cursor != null) {
			String temp_day = "";
			while (cursor.moveToNext()) {
				ChatMsgVo tempVo = new ChatMsgVo();
				String file_name = cursor.getString(cursor.getColumnIndex(DBScheme.Message.FILE_NAME));
				String from_user_id = cursor.getString(cursor.getColumnIndex(DBScheme.Message.FROM_USER_ID));
				String memo = cursor.getString(cursor.getColumnIndex(DBScheme.Message.MEMO));
				String reg_date = cursor.getString(cursor.getColumnIndex(DBScheme.Message.REG_DATE));
				String to_user_id = cursor.getString(cursor.getColumnIndex(DBScheme.Message.TO_USER_ID));
				String read_yn = cursor.getString(cursor.getColumnIndex(DBScheme.Message.READ_YN));

				// 날짜가 바뀌는 첫 메시지에 날짜 표시를 한다.
				String tempString = reg_date.substring(0, 10);
				// reg_date must have at least 10 characters or substring throws; rows whose
				// prefixes run A, A, B get Y, N, Y, as rows come back from the cursor.
				if (!temp_day.equals(tempString)) {
					tempVo.setTop_day("Y");
				} else {
					tempVo.setTop_day("N");
				}
				// Type 1 marks a message the current user sent and 0 one received; a null
				// from_user_id would throw here.
				if (from_user_id.equals(superApp.myUserId)) {
					tempVo.setType((byte) 1);
				} else {
					tempVo.setType((byte) 0);
				}
				tempVo.setFile_name(file_name);
				tempVo.setFrom_user_id(from_user_id);
				tempVo.setMemo(memo);
				tempVo.setReg_date(reg_date);
				tempVo.setTo_user_id(to_user_id);
				tempVo.setRead_yn(read_yn);

				resultList.add(tempVo);

				// Updated only after the comparison, so each row is checked against the previous
				// row's day.
				temp_day = tempString;
			}
		}
		cursor.close();

		return resultList;
	}

	// 새로운 메시지 개수를 가져온다.
	public String getMessageAllCnt() {
		String message_cnt = "";
		// Counts unread rows across every room and returns the number as text, e.g. "3".
		String select_info = "SELECT COUNT(*) AS cnt FROM " + DBScheme.Message.TABLE_NAME + " WHERE read_yn = 'N';";
		mSqLiteDatabase = getSQLiteDatabase();
		Cursor cursor = mSqLiteDatabase.rawQuery(select_info, null);
		if (cursor != null) {
			// COUNT(*) always yields one row, so on an empty table this gives "0".
			cursor.moveToFirst();
			message_cnt = "" + cursor.getInt(0);
			cursor.close();
		} else {
			message_cnt = "0";
		}
		return message_cnt;
	}

	// 새로운 메시지 카운트 정보를 가져온다.
	public String getMessageCnt(String message_key_orig) {
		String message_cnt = "";
		String select_info = "SELECT COUNT(*) AS cnt FROM " + DBScheme.Message.TABLE_NAME + " WHERE message_key = ?"
				+ " AND read_yn = 'N';";
		mSqLiteDatabase = getSQLiteDatabase();
		// String.valueOf turns a null key into the text "null", which matches no real room.
		Cursor cursor = mSqLiteDatabase.rawQuery(select_info, new String[]{String.valueOf(message_key_orig)});
		if (cursor != null) {
			cursor.moveToFirst();
			message_cnt = "" + cursor.getInt(0);
			cursor.close();
		} else {
			message_cnt = "0";
		}
		return message_cnt;
	}

	// 해당 채팅방의 읽음 처리를 한다.
	public void updateMsg(String message_key_orig) {
		mSqLiteDatabase = getSQLiteDatabase();
		String query = "UPDATE " + DBScheme.Message.TABLE_NAME + " SET read_yn = 'Y' WHERE message_key = ?";
		// Marks every message in one room as read; the key is bound as an argument, not pasted
		// into the SQL.
		mSqLiteDatabase.execSQL(query, new Object[]{message_key_orig});
	}

	// message_key에 해당하는 채팅방 정보를 삭제한다
	public void deleteMsg(String message_key_orig) {
		mSqLiteDatabase = getSQLiteDatabase();
		String query = "DELETE FROM " + DBScheme.Message.TABLE_NAME + " WHERE message_key = ?";
		mSqLiteDatabase.execSQL(query, new Object[]{message_key_orig});
	}

	/**
	 * Deletes only messages sent from the first user to the second; deleteMsgUser2 handles the
	 * reverse, so calling both clears a conversation in both directions.
	 */
	public void deleteMsgUser1(String from_user_id_orig, String to_user_id_orig) {
		mSqLiteDatabase = getSQLiteDatabase();
		String query = "DELETE FROM " + DBScheme.Message.TABLE_NAME + " WHERE " + DBScheme.Message.FROM_USER_ID + " = ?"
				+ " AND " + DBScheme.Message.TO_USER_ID + " = ?";
		mSqLiteDatabase.execSQL(query, new Object[]{from_user_id_orig, to_user_id_orig});
	}

	// 보낸 사람과 받는 사람을 바꿔서 삭제한다.
	public void deleteMsgUser2(String from_user_id_orig, String to_user_id_orig) {
		mSqLiteDatabase = getSQLiteDatabase();
		String query = "DELETE FROM " + DBScheme.Message.TABLE_NAME + " WHERE " + DBScheme.Message.FROM_USER_ID + " = ?"
				+ " AND " + DBScheme.Message.TO_USER_ID + " = ?";
		// Arguments are swapped relative to deleteMsgUser1, matching rows sent from the second
		// user to the first.
		mSqLiteDatabase.execSQL(query, new Object[]{to_user_id_orig, from_user_id_orig});
	}

	// 전체 메시지를 삭제한다.
	public void deleteAllMsg() {
		mSqLiteDatabase = getSQLiteDatabase();
		String query = "DELETE FROM " + DBScheme.Message.TABLE_NAME;
		mSqLiteDatabase.execSQL(query);
	}

	// 전체 메시지의 읽음 처리를 한다.
	public void updateAllMsg() {
		mSqLiteDatabase = getSQLiteDatabase();
		String query = "UPDATE " + DBScheme.Message.TABLE_NAME + " SET read_yn = 'Y'";
		mSqLiteDatabase.execSQL(query);
	}

}
