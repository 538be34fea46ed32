/*
 * Shows a bottom-sheet gift menu for sending points to another user, after first asking the server
 * for the current user's point balance. onCreate reads the recipient and a seq value from the
 * intent extras and posts a balance request, whose reply reaches the shared handler under code 100
 * and decides between opening the menu and redirecting to PointCheckActivity. A menu choice calls
 * sendChatGift, whose reply comes back under code 200 and is handed to the caller through
 * setResult. finish and onStop both dismiss and clear the builder, so the sheet is closed when the
 * screen goes away.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.michaelbel.bottomsheet.BottomSheet;
import org.michaelbel.bottomsheet.BottomSheetCallback;

public class GiftActivity extends Activity {
	private static final String DEBUG_TAG = "##GiftActivity";

	private TopApplication superApp;

	private Context mContext;

	private String to_user_id;
	private String to_user_name;
	/**
	 * These three are filled only when seq is "NO"; otherwise they stay 0.
	 */
	private int my_point = 0;
	private int now_point = 0;
	private long chat_time = 0;

	private long startTime = 0;

	private String seq;
	/**
	 * Balance string from the server reply; it is parsed again on every menu tap.
	 */
	private String point;
	/**
	 * Remembers the amount last sent so the code 200 reply can return it as "value".
	 */
	private String gift_point;

	/**
	 * Shared by menu creation, onBackPressed, finish and onStop; null means no sheet is held.
	 */
	private BottomSheet.Builder builder;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀
		// 제거
		setContentView(R.layout.gift);
		DLog.d(DEBUG_TAG, "#### onCreate");
		// FLAG_SECURE keeps this window out of screenshots and screen recordings.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		superApp = (TopApplication) getApplicationContext();
		mContext = this;
		startTime = SystemClock.elapsedRealtime();
		
		// getExtras() must be non-null, so the launcher has to supply to_user_id, to_user_name and
		// seq.
		to_user_id = getIntent().getExtras().getString("to_user_id");
		to_user_name = getIntent().getExtras().getString("to_user_name");
		seq = getIntent().getExtras().getString("seq");
		// In "NO" mode the caller must also pass my_point, now_point and chat_time as decimal
		// strings, or parsing throws from onCreate.
		if ("NO".equals(seq)) {
			my_point = Integer.parseInt(getIntent().getExtras().getString("my_point"));
			now_point = Integer.parseInt(getIntent().getExtras().getString("now_point"));
			chat_time = Long.parseLong(getIntent().getExtras().getString("chat_time"));
		}

		//서버에서 포인트 가져오기
		try {
			JSONObject jo = new JSONObject();
			JSONObject clientPara = new JSONObject();
			String urlMessage = "http://api.example:8080/" + "api/talk/getPoint.json";
			
			clientPara.put("user_id", superApp.myUserId);

			jo.put("clientPara", clientPara);
			// Request code 100 routes the balance reply to the first branch of handler; errors
			// while building the request are only printed.
			new NaoJson(handler, urlMessage, this, false, 100).execute(jo);
		} catch (Exception e) {
		e.printStackTrace();
		}
		
	}

	/**
	 * Dispatches on msg.what, 100 for the balance reply and 200 for the gift-save reply, reading
	 * msg.obj as JSON with a Result object.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			if (msg.what == 100) {
				// Any isSuccess other than "01", including a missing one, closes the screen.
				if (!"01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
					finish();
				} else {
					point = Util.jsonParser(msg.obj.toString(), "Result", "point");
					try {
						// Parsed only to validate, so a non-numeric balance closes the screen
						// instead of crashing later.
						Integer.parseInt(point);
					} catch (NumberFormatException e) {
						finish();
						return;
					}

					// 100 is the smallest gift, so a balance of "80" sends the user to
					// PointCheckActivity with out_point 100.
					if (Integer.parseInt(point) < 100) {
						Intent intent = new Intent(mContext, PointCheckActivity.class);
						intent.putExtra("point", point);
						intent.putExtra("out_point", "100");
						startActivity(intent);
						finish();
					} else {
						// In "NO" mode the title shows now_point from the intent rather than the
						// server balance, taps only dismiss the sheet, and the branch acts only
						// when myUserSex is "남".
						if ("NO".equals(seq)) {
							if ("남".equals(superApp.myUserSex)) {
								if (now_point >= 100) {
									builder = new BottomSheet.Builder(mContext);
									builder.setTitle(to_user_name + "님에게 선물하기, 보유 : " + now_point + "P").setTitleTextColor(0xFF000000)
											.setMenu(R.menu.menu_gift, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															DLog.d(DEBUG_TAG, "BottomSheet which : " + which);
															dialog.dismiss();
														}
											})
											.setDividers(true)
											.setDarkTheme(false)
											.setIconColor(0xFF000000)
											.setContentType(2);
									builder.setCallback(new BottomSheetCallback() {
										public void onShown() {
											DLog.d(DEBUG_TAG, "####onShown");
										}
										// Any dismissal of the sheet ends the activity.
										public void onDismissed() {
											DLog.d(DEBUG_TAG, "####onDismissed2");
											finish();
										}
									});
									builder.show();
									DLog.d(DEBUG_TAG, "####builder : " + builder);
								} else {
									Intent intent = new Intent(mContext, PointCheckActivity.class);
									intent.putExtra("point", now_point);
									intent.putExtra("out_point", "100");
									startActivity(intent);
									finish();
								}

							}
						} else {
							builder = new BottomSheet.Builder(mContext);
							builder.setTitle(to_user_name + "님에게 선물하기, 보유 : " + point + "P").setTitleTextColor(0xFF000000)
									.setMenu(R.menu.menu_gift, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													DLog.d(DEBUG_TAG, "BottomSheet which : " + which);
													// which is the menu item index: 0 to 5 map to 100,
													// 500, 1000, 3000, 5000 and 10000 points; with a
													// balance of 700, index 1 sends 500 and index 2
													// shows the shortage toast.
													if (which == 0) {
														if (Integer.parseInt(point) < 100) {
															Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
														} else {
															sendChatGift("100");
														}
													} else if (which == 1) {
														if (Integer.parseInt(point) >= 500) {
															sendChatGift("500");
														} else {
															Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
														}
													} else if (which == 2) {
														if (Integer.parseInt(point) >= 1000) {
															sendChatGift("1000");
														} else {
															Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
														}
													} else if (which == 3) {
														if (Integer.parseInt(point) >= 3000) {
															sendChatGift("3000");
														} else {
															Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
														}
													} else if (which == 4) {
														if (Integer.parseInt(point) >= 5000) {
															sendChatGift("5000");
														} else {
															Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
														}
													} else if (which == 5) {
														if (Integer.parseInt(point) >= 10000) {
															sendChatGift("10000");
														} else {
															Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
														}
													}
												}
									})
									.setDividers(true)
									.setDarkTheme(false)
									.setIconColor(0xFF000000)
									.setContentType(2);
							builder.setCallback(new BottomSheetCallback() {
								public void onShown() {
									DLog.d(DEBUG_TAG, "####onShown");
								}
								public void onDismissed() {
									DLog.d(DEBUG_TAG, "####onDismissed2");
									finish();
								}
							});
							builder.show();
							DLog.d(DEBUG_TAG, "####builder : " + builder);
						}
					}
				}		
			} else if(msg.what == 200) {
				if("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))){
					
					// Whole seconds since onCreate, measured on elapsedRealtime so wall-clock
					// changes do not affect it; 12500 ms gives 12 by integer division.
					long checkTime = (SystemClock.elapsedRealtime() - startTime)/1000;
					DLog.d(DEBUG_TAG, "checkTime2 : " + checkTime);

					// Reuses the launching intent, so the caller receives its original extras plus
					// result, value and checkTime.
					Intent intent = getIntent();
					intent.putExtra("result", "gift_send_ok");
					intent.putExtra("value", gift_point);
					intent.putExtra("checkTime", checkTime + "");
					setResult(RESULT_OK, intent);
					finish();

				}
			}
		}
	};

	/**
	 * Posts the gift with reply code 200; to_user_id is filled with the current user's id and
	 * user_id with the recipient's, and the comment is sent empty.
	 */
	private void sendChatGift(String gift_point) {
		this.gift_point = gift_point;
		String urlMessage = "http://api.example:8080/" + "api/talk/giftSave.do";
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("to_user_id", superApp.myUserId);
		params.put("user_id", to_user_id);
		params.put("seq", seq);		
		params.put("gift_point_str", gift_point);
		params.put("gift_comment_write_str", "");

		new Nao(handler, urlMessage, this, 200).execute(params);
	}

	/**
	 * Same request shape as sendChatGift but posted to camGiftSave.do, with its reply also handled
	 * under code 200.
	 */
	private void sendCamGift(String gift_point) {
		this.gift_point = gift_point;
		String urlMessage = "http://api.example:8080/" + "api/talk/camGiftSave.do";
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("to_user_id", superApp.myUserId);
		params.put("user_id", to_user_id);
		params.put("seq", seq);		
		params.put("gift_point_str", gift_point);
		params.put("gift_comment_write_str", "");

		new Nao(handler, urlMessage, this, 200).execute(params);

	}
	
	/**
	 * Dismisses the sheet and then finishes; finish dismisses again because builder is still set
	 * at that point.
	 */
	@Override
	public void onBackPressed() { 
		DLog.d(DEBUG_TAG, "######onBackPressed : " + builder);
		if (builder != null) { 
			builder.dismiss();
		}
		finish();
    } 

	/**
	 * Dismiss errors are swallowed and builder is cleared in finally, so super.finish still runs
	 * after a failed dismiss.
	 */
	public void finish() {
		DLog.d(DEBUG_TAG, "######finish : " + builder);
		try {		
			if (builder != null) { 
				builder.dismiss();
			}
			DLog.d(DEBUG_TAG, "#### onStop builder : " + builder);
		} catch (Exception e) {
		} finally {
			builder = null;
		}
		super.finish();
	}
	
    /**
     * Clears the sheet the same way as finish, so after the screen is hidden and shown again no
     * builder is held and a back press only finishes.
     */
    @Override 
    protected void onStop() {
        DLog.d(DEBUG_TAG, "#### onStop builder : " + builder);
        try {		
			if (builder != null) { 
				builder.dismiss();
			}
			DLog.d(DEBUG_TAG, "#### onStop builder : " + builder);
		} catch (Exception e) {
		} finally {
			builder = null;
		}
        super.onStop();
    }
}
