/*
 * Loads one room's messages through DBManager off the main thread and reports to a Handler. On
 * success onPostExecute sends a Message whose what is the number given to the constructor and
 * whose obj is the list. On an exception doInBackground sends TYPE_TARGET_ERROR at once and
 * onPostExecute shows a toast instead.
 */
package com.mibevo.camandchat.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;

public class DBao extends AsyncTask<HashMap, Void, ArrayList> {
	private static final String DEBUG_TAG = "##DBao";

	public final static int TYPE_TARGET_ERROR = 9999;

	// 각각의 업무 what값 정의
	public int TYPE_TARGET_WHAT;
	/**
	 * Set on the background thread and read in onPostExecute; AsyncTask makes the write visible
	 * there.
	 */
	private boolean SUCCESS = true;
	private Handler mHandler;
	private Context context = null;

	private TopApplication superApp = null;

	public DBao(Handler handler, Context context, String target_whatStr) {
		mHandler = handler;
		this.context = context;
		// The string must be a decimal integer or parseInt throws NumberFormatException.
		TYPE_TARGET_WHAT = Integer.parseInt(target_whatStr);
		superApp = (TopApplication) context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	public ArrayList doInBackground(HashMap... params) {
		ArrayList resultList = null;
		try {
			// Only the first map is used, and it must carry message_key for getMessageList.
			HashMap paramMap = params[0];
			resultList = superApp.mDbManager.getMessageList(paramMap);
			DLog.d(DEBUG_TAG, "## resultList : " + resultList.size());
		} catch (Exception e) {
			DLog.e(DEBUG_TAG, e.toString());
			SUCCESS = false;
			Message reMsg = Message.obtain();
			reMsg.what = TYPE_TARGET_ERROR;
			mHandler.sendMessage(reMsg);
		}
		return resultList;
	}

	@Override
	protected void onPostExecute(ArrayList resultList) {
		if (SUCCESS) {
			Message reMsg = Message.obtain();
			reMsg.what = TYPE_TARGET_WHAT;
			reMsg.obj = resultList;
			mHandler.sendMessage(reMsg);

		} else {
			Toast.makeText(context, "에러가 발생하였습니다. \n재시도해주세요.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
