/*
 * Fetches one notice from a server using the "seq" intent extra and shows it in an ElegantDialog.
 * onCreate sends a JSON request through NaoJson together with the handler. The response comes back
 * to the handler as a message whose what equals the request code 100. The handler reads title,
 * memo and reg_date from the response's "Result" object and calls setDialog. setDialog shows the
 * dialog, loads a round speaker icon and fills the texts, leaving one got-it button. Got-it,
 * cancel and back each dismiss the dialog and finish the activity.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

import org.json.simple.JSONObject;

public class NoticeViewActivity extends Activity {
	private static final String DEBUG_TAG = "##NoticeViewActivity";
	
	private ElegantDialog dialog;
	private TopApplication superApp;
	private Context mContext;
	
	/**
	 * Created together with the activity, so it runs on the thread that created the activity; only
	 * what 100 is acted on, and any other message is just logged.
	 */
	private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	DLog.d(DEBUG_TAG, "handler : "+msg);
        	
        	switch (msg.what) {
        	case 100: //공지 조회
        		// The dialog opens only while the screen is open, and when "isSuccess" under "Result"
        		// is anything other than the string "00".
        		if(!isFinishing() && !"00".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
        			
        			// All three fields are parsed from the same response string. For example, a
        			// Result with title "A", memo "B" and reg_date "C" shows "A" as the dialog
        			// title and "B" and "C" in the custom view.
        			String title = Util.jsonParser(msg.obj.toString(), "Result", "title");
        			String memo = Util.jsonParser(msg.obj.toString(), "Result", "memo");
        			String reg_date = Util.jsonParser(msg.obj.toString(), "Result", "reg_date");
        			
        			setDialog(title, reg_date, memo);
        		}
        		break;
        	}
        }
    };
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_view_dialog);
		
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE);
		superApp = (TopApplication) getApplicationContext();
		mContext = NoticeViewActivity.this;
		
		String seq = this.getIntent().getExtras().getString("seq");
		
		// The request body nests its parameters under "clientPara", so seq "7" is sent as
		// {"clientPara":{"seq":"7"}}.
		try {
			JSONObject jobj = new JSONObject();
            JSONObject request = new JSONObject();
            
            StringBuilder sb = new StringBuilder();
            sb.append("http://fishing-log.example:8080/");	    
            sb.append("api/talk/getNotice.json");
    
            request.put("seq", seq);
            
            jobj.put("clientPara", request);
            
            // The trailing 100 is the code the handler switches on; changing one without the other
            // leaves the response unhandled.
            NaoJson nj = new NaoJson(handler, sb.toString(), NoticeViewActivity.this, true, 100);
            nj.execute(jobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}
	
	public void setDialog(String title, String reg_date, String memo) {
		
		dialog = new ElegantDialog(mContext);
		dialog.setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
			  .setBackgroundTopColor(Color.parseColor("#5586EB"))
			  .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
			  .setCustomView(R.layout.notice_view_dialog)
			  .setCornerRadius(50)
			  .setCanceledOnTouchOutside(false)
			  .setTitleHidden(false)				
			  .setElegantActionClickListener(actionListener)
			  .show();
		
		// The icon, texts and button changes are applied only when the shown dialog has a title
		// icon view.
		if(dialog.getTitleIconView() != null){
			
			// circleCrop crops the speaker drawable to a circle, and crossFade fades it into the
			// title icon view.
			RequestOptions option = new RequestOptions();
			option.circleCrop();
			
			Drawable icon = getResources().getDrawable(R.drawable.speaker);
			Glide.with(mContext)
			     .load(icon)
			     .transition(new DrawableTransitionOptions().crossFade())
			     .apply(option)
			     .into(dialog.getTitleIconView());
			
			TextView notice_memo = (TextView) dialog.getCustomView().findViewById(R.id.notice_memo);
			
			dialog.getTitleTextView().setText(title);
			notice_memo.setText(memo);
			
			TextView notice_reg_date = (TextView) dialog.getCustomView().findViewById(R.id.notice_reg_date);
			
			notice_reg_date.setText(reg_date);
			
			
			dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
			dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
			dialog.getGotItButtonTextView().setText("취소");
			
			// Positive and negative buttons are hidden, so got-it is the only dialog button left.
			dialog.getNegativeButtonIconView().setVisibility(View.GONE);
			dialog.getNegativeButtonTextView().setVisibility(View.GONE);
			dialog.getPositiveButtonIconView().setVisibility(View.GONE);
			dialog.getPositiveButtonTextView().setVisibility(View.GONE);
		}
	}
	
	@Override
    public void finish() {
        super.finish();
        DLog.d(DEBUG_TAG, "finish");
	}
   
   @Override
   public void onBackPressed() {
       DLog.d(DEBUG_TAG, "onBackPressed");
	   // dialog stays null until a response has opened it, so this check lets back close the
	   // activity before the notice arrives.
	   if(dialog != null) dialog.dismiss();
	   finish();
   }
	
	/**
	 * Initialized with the instance before onCreate runs, so setDialog always gets a non-null
	 * listener; the positive and negative callbacks only log, since those buttons are hidden.
	 */
	public ElegantActionListeners actionListener = new ElegantActionListeners() {
		@Override
		public void onPositiveListener(ElegantDialog elegantDialog) {
			DLog.d(DEBUG_TAG, "onPositiveListener");
		}

		@Override
		public void onNegativeListener(ElegantDialog elegantDialog) {
			DLog.d(DEBUG_TAG, "onNegativeListener");
			
		}

		@Override
		public void onGotItListener(ElegantDialog elegantDialog) {
			DLog.d(DEBUG_TAG, "####onGotItListener");
			dialog.dismiss();
			finish();
		}
		
		@Override
		public void onCancelListener(DialogInterface dialogInterface) {
			DLog.d(DEBUG_TAG, "onCancelListener");
			
			dialog.dismiss();
			overridePendingTransition(R.anim.hold , R.anim.fade);
			finish();
		}
        
    };
    

}
