/*
 * Shows a dialog-only screen where the user picks how many stars to attach to a chat request for
 * the user named in the intent, then sends that request to the server. onCreate reads to_user_id,
 * to_user_name and out_chat_point from the extras, builds an ElegantDialog, and wires its spinner
 * so each choice updates new_out_chat_point. The got-it button passes that value to sendStarChat.
 * The reply comes back to the handler under code 100. On success the handler stores the new
 * message through the app's database manager, and each handler branch closes the dialog and
 * finishes the activity.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;

import java.util.HashMap;

/**
 * 별점 채팅 요청
 * 
 */
public class StarChatActivity extends Activity {

	private static final String DEBUG_TAG = "##StarChatActivity";

	private Context mContext;
	private TopApplication superApp;

	private String to_user_id = "";
	private String to_user_name = "";
	/**
	 * Star count passed in by the caller as a decimal string; it must parse as an int, because
	 * onCreate calls Integer.parseInt on it.
	 */
	private String out_chat_point = "";
	/**
	 * Star count actually sent with the request: it starts as out_chat_point, is forced to "0"
	 * when that is zero or negative, and is replaced by each spinner selection.
	 */
	private String new_out_chat_point;

	private PowerSpinnerView update_star_chat;
	private ElegantDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.star_chat);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 앱 전환시 화면보호..
		
		superApp = (TopApplication) getApplicationContext();		
		mContext = this;
		
		// A missing extra leaves its field null, and an intent with no extras at all makes
		// getExtras() return null, so this line would throw.
		to_user_id = getIntent().getExtras().getString("to_user_id");
		to_user_name = getIntent().getExtras().getString("to_user_name");
		out_chat_point = getIntent().getExtras().getString("out_chat_point");

		//가운데 팝업 
		dialog = new ElegantDialog(mContext);

		// setCanceledOnTouchOutside(false) keeps outside touches from closing the dialog, and its
		// buttons are routed to actionListener. The dialog is shown first and its views are
		// customised afterwards.
		dialog.setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
				.setBackgroundTopColor(Color.parseColor("#5586EB"))
				.setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
				.setCustomView(R.layout.star_chat_dialog).setCornerRadius(50)
				.setCanceledOnTouchOutside(false).setTitleHidden(false)
				.setElegantActionClickListener(actionListener).show();
		
		// All title, spinner and button setup depends on the title icon view existing; if it is
		// null, new_out_chat_point is never assigned and stays null.
		if (dialog.getTitleIconView() != null) {
			RequestOptions options = new RequestOptions().circleCrop();

			Drawable drawable = getResources().getDrawable(R.drawable.star_64);
			Glide.with(mContext)
					.load(drawable)
					.transition(new DrawableTransitionOptions().crossFade())
					.apply(options).into(dialog.getTitleIconView());
			dialog.getTitleTextView().setText("별채팅 요청");

			// ---------------------- 적립 별 갯수 -----------------------------
			final String[] pointArr = getResources().getStringArray(R.array.star_chat_point);

			// Defaults to the caller's value, so confirming without touching the spinner sends
			// out_chat_point unchanged.
			new_out_chat_point = out_chat_point;
			update_star_chat = (PowerSpinnerView)dialog.getCustomView().findViewById(R.id.update_star_chat);
			update_star_chat.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
				@Override
				public void onItemSelected(int oldPosition, String oldItem, int position, String item) {
					// Indexes star_chat_point by the spinner position, so the spinner's items must
					// be in the same order as that array; for example, picking the third item
					// sends pointArr[2].
					new_out_chat_point = pointArr[position];
					update_star_chat.setText(pointArr[position]);
				}
			});
			update_star_chat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click toggles the spinner's dropdown open or closed.
					if (!update_star_chat.isShowing()) {
						update_star_chat.show();
					} else {
						update_star_chat.dismiss();
					}
				}
			});

			// Example: out_chat_point "-3" or "0" shows 0 and sets the value to "0", which
			// onGotItListener then rejects with a toast until another amount is chosen. "5" shows
			// 5 and keeps new_out_chat_point at "5". A non-numeric string throws
			// NumberFormatException here.
			if (Integer.parseInt(out_chat_point) <= 0) {
				update_star_chat.setText("0");
				new_out_chat_point = "0";
			} else {
				update_star_chat.setText(out_chat_point);
			}
			// ---------------------------------------------------------------
			
			dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.star));
			dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
			dialog.getGotItButtonTextView().setText("별채팅 요청");

			dialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
			dialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#000000"));
			dialog.getNegativeButtonTextView().setText("취소");

			// With the positive button hidden, the visible actions are got-it (send the request)
			// and negative (close).
			dialog.getPositiveButtonIconView().setVisibility(View.GONE);
			dialog.getPositiveButtonTextView().setVisibility(View.GONE);
		}
	}

	/**
	 * Receives the reply for request code 100 sent by sendStarChat; msg.obj is read as a JSON
	 * string whose Result object holds isSuccess, errorCode, message_key and memo. Any other what
	 * value just finishes the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			switch (msg.what) {
			case 100: // 별채팅 요청							 																												
				// An isSuccess of "00" is handled as a refusal: errorCode "0002" and "0003" get
				// their own toasts, any other code gets a generic one, and the screen closes
				// without writing anything locally.
				if ("00".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
					String errorCode = Util.jsonParser(msg.obj.toString(), "Result", "errorCode");
					if ("0002".equals(errorCode)) {
						Toast.makeText(mContext, "탈퇴한 회원 입니다", Toast.LENGTH_SHORT).show();
					} else if ("0003".equals(errorCode)) {
						Toast.makeText(mContext, "차단 상태인 회원 입니다", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
					finish();

				} else {
					//별채팅 성공 톡방생성 Sql_DB 기록
					String message_key  = Util.jsonParser(msg.obj.toString(), "Result", "message_key");
					String memo = Util.jsonParser(msg.obj.toString(), "Result", "memo");
					
					// Builds the local record of the sent request: type 1, sender is the current
					// user, receiver is to_user_id, and reg_date is taken from Util.getCurrentDate
					// in yyyy-MM-dd HH:mm:ss form when the reply arrives.
					ChatMsgVo chatMsgVo = new ChatMsgVo();
					chatMsgVo.setMessage_key(message_key);
					chatMsgVo.setType((byte)1);
					chatMsgVo.setMemo(memo);
					chatMsgVo.setFrom_user_id(superApp.myUserId);
					chatMsgVo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
					chatMsgVo.setTo_user_id(to_user_id);
					
					//SQL DB 톡방 채팅메세지 입력---------------					
					superApp.mDbManager.setMessage(chatMsgVo);
					
					dialog.dismiss();
					finish();
				}
				break;
			default:
				finish();
				break;
			}
		}
	};

	/**
	 * The positive, negative and cancel callbacks all dismiss, play the hold/fade transition and
	 * finish with RESULT_OK and the original intent, so a caller cannot tell them apart by result
	 * code.
	 */
	public ElegantActionListeners actionListener = new ElegantActionListeners() {

		@Override
		public void onPositiveListener(ElegantDialog dialog) {
			DLog.d(DEBUG_TAG, "onPositiveListener");
			StarChatActivity.this.dialog.dismiss();

			overridePendingTransition(R.anim.hold, R.anim.fade); // 페이드아웃효과
			Intent intent = getIntent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

		@Override
		public void onNegativeListener(ElegantDialog dialog) {
			DLog.d(DEBUG_TAG, "onNegativeListener");
			StarChatActivity.this.dialog.dismiss();

			overridePendingTransition(R.anim.hold, R.anim.fade); // 페이드아웃효과
			Intent intent = getIntent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		
		@Override
		public void onGotItListener(ElegantDialog dialog) {
			DLog.d(DEBUG_TAG, "####onGotItListener");
			// Blocks sending zero stars: a value of "0" after trimming shows a toast and leaves
			// the dialog open; any other value goes to sendStarChat.
			if ("0".equals(Util.trim(new_out_chat_point))) {
				Toast.makeText(mContext, "적립 별을 선택 하세요", Toast.LENGTH_SHORT).show();
			} else {
				//별채팅 요청
				sendStarChat();
			}			
		}

		@Override
		public void onCancelListener(DialogInterface dialog) {
			DLog.d(DEBUG_TAG, "onCancelListener");
			StarChatActivity.this.dialog.dismiss();

			overridePendingTransition(R.anim.hold, R.anim.fade); // 페이드아웃효과
			Intent intent = getIntent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * 별톡방 생성 요청
	 */
	private void sendStarChat() {
		String url = new StringBuilder().append("http://api-server.example:8080/").append("api/talk/starWrite.do").toString();
		// The current user id fills user_id, from_user_id and point_user_id, and user_bbs_point
		// carries the chosen star count.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_id", superApp.myUserId);
		map.put("from_user_id", superApp.myUserId);
		map.put("to_user_id", to_user_id);
		map.put("to_user_name", to_user_name);		
		map.put("user_bbs_point", new_out_chat_point);
		map.put("point_user_id", superApp.myUserId);
		// The 100 passed here is the code that the handler's case 100 matches. The handler was
		// created with the no-argument constructor while the activity was being built, so it
		// handles replies on that thread's Looper.
		new Nao(handler, url, this, 100).execute(map);
	}

	//// Life Cycle /////////////////////////
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}
}
