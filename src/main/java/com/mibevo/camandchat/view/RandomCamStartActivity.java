/*
 * Starts a random video-chat match. It sends a request with a new room key for the chosen gender,
 * then shows a loading dialog and a roughly 10-second countdown. If a local broadcast arrives with
 * action com.opendailylife.live.RANDOMCALL, goCam hands its msgText to HomeActivity. If the
 * countdown ends first, a dialog offers to retry, which asks for the next page and restarts the
 * timer. finish undoes the setup: receiver, timer and dialog.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.dialog.LoadingDialog;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;

import java.util.HashMap;
import java.util.Random;

public class RandomCamStartActivity extends Activity {
	private static final String DEBUG_TAG = "##RandomCamStartActivity";
	private Context mContext;
	private TopApplication superApp = null;
	private TextView random_time;
	private LoadingDialog loadingDialog;

	private String to_user_gender = "여";

	private int mCurrentPage = 1;  //처음페이지는 1
	private int serverItemMax = 20;

	private CountDownTimer countDownTimer;
	/**
	 * The timer runs 11 seconds with 1-second ticks, so the display counts down from 00:10.
	 */
	private static final int MILLISINFUTURE = 1000 * 11;
	private static final int COUNT_DOWN_INTERVAL = 1000;

	private int count = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.random_cam_start);

		DLog.d(DEBUG_TAG, "###onCreate");

		superApp = (TopApplication) getApplicationContext();

		mContext = this;

		// getExtras() is dereferenced directly, so the starting Intent must include
		// to_user_gender.
		to_user_gender = getIntent().getExtras().getString("to_user_gender");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		random_time = (TextView) findViewById(R.id.random_time);
		random_time.setText("00:00");

		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		sendRandomMessage(to_user_gender);

		countDownTimer();

		countDownTimer.start();

		IntentFilter iFilter = new IntentFilter();
		// Registered here and unregistered in finish. A match notification sent on this action
		// ends the wait through goCam.
		iFilter.addAction("com.opendailylife.live.RANDOMCALL");
		LocalBroadcastManager.getInstance(RandomCamStartActivity.this).registerReceiver(callReceiver, iFilter);

		hideSoftkey();
	}

	/**
	 * Builds a fresh timer each time it is called. Callers must reset count first, because onTick
	 * shows count and then decrements it: the first tick shows "00:10" and leaves 9.
	 */
	public void countDownTimer() {
		countDownTimer = new CountDownTimer(MILLISINFUTURE, COUNT_DOWN_INTERVAL) {

			public void onTick(long millisUntilFinished) {
				random_time.setText(String.format("%02d:%02d", 0, count));
				count--;
			}

			// Timeout path: hides the loading dialog and asks whether to try again.
			public void onFinish() {
				random_time.setText("00:00");

				loadingDialog.dismiss();

				createMessage("랜덤영상 재신청", "재신청시 포인트 소모는 없습니다.\n재신청 하겠습니까!!");
			}
		};
	}

	private void createMessage(String titl, String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(titl);
		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("예",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								// A retry resets the display to 10, starts a new timer, moves to
								// the next result page and sends a new request with a new room
								// key.
								count = 10;
								countDownTimer();
								countDownTimer.start();
								mCurrentPage += 1;
								sendRandomMessage(to_user_gender);

								loadingDialog = new LoadingDialog(RandomCamStartActivity.this);
								loadingDialog.setCancelable(false);
								loadingDialog.show();
							}
						})
				.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				});

		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}


	/**
	 * Replies tagged with a code other than 100 show a generic server error toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);

			if (msg.what == 100) {
				"01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"));
			} else {
				Toast.makeText(mContext, "server error 01", Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void sendRandomMessage(String to_user_gender) {
		Nao nao = null;
		String strUrl = "http://talk-api.example:8080/" + "api/talk/randomSendMessage.do";

		Random rand = new Random();

		// The room key is "CAM_" plus the current timestamp and a random number from 0 to 49.
		String room_key = "CAM_" + Util.getCurrentDate("yyyyMMddHHmmssS") + "_" + rand.nextInt(50);
		HashMap<String, String> map = new HashMap<String, String>();

		// The page number and page size (20) go with each request, so each retry asks for a later
		// page.
		map.put("pageNum", mCurrentPage + "");
		map.put("listNum", serverItemMax + "");
		map.put("from_user_id", superApp.myUserId);
		map.put("from_user_name", superApp.myUserName);
		map.put("from_user_gender", superApp.myUserSex);
		map.put("from_user_age", superApp.myUserAge);
		map.put("to_user_gender", to_user_gender);
		map.put("room_key", room_key);

		nao = new Nao(handler, strUrl, this, 100);
		nao.execute(map);
	}

	@Override
	public void finish() {
		// finish can run twice, once directly and once from onDestroy. The catches absorb the
		// second attempt: on that call countDownTimer is already null, so cancel() throws and is
		// caught.
		try {
			LocalBroadcastManager.getInstance(RandomCamStartActivity.this).unregisterReceiver(callReceiver);
		} catch (IllegalArgumentException e) {

		}

		try{
			countDownTimer.cancel();
		} catch (Exception e) {

		}

		if(loadingDialog!=null)loadingDialog.dismiss();
		countDownTimer = null;

		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If the activity is destroyed without finish, for example by the system, this still runs
		// the cleanup.
		if(!isFinishing()) finish();
	}

	public BroadcastReceiver callReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String msgText = intent.getStringExtra("msgText");
			String msgType = intent.getStringExtra("msgType");

			DLog.d(DEBUG_TAG, "## msgText : " + msgText);
			DLog.d(DEBUG_TAG, "## msgType : " + msgType);

			DLog.d(DEBUG_TAG, "#### RandomCamStartActivity msgText : " + msgText);

			goCam(msgText);

		}
	};

	public void goCam(String value) {
		// Sets the shared isExtra flag before HomeActivity starts with mode "CAM_NOTI" and the
		// broadcast text.
		superApp.isExtra = true;
		Intent ri = new Intent(mContext, HomeActivity.class);
		ri.putExtra("mode", "CAM_NOTI");
		ri.putExtra("msg", value);

		startActivity(ri);
		finish();
	}

	private void hideSoftkey() {

		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);

		if (isImmersiveModeEnabled) {
			DLog.d(DEBUG_TAG, "###Turning immersive mode mode off................ ");
		} else {
			DLog.d(DEBUG_TAG, "###Turning immersive mode mode on................");
		}

		uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
		uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
		uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	}
}
