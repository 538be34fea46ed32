/*
 * Lets the user file a report about another user from a dialog shown over this activity, sends it
 * to the server and closes on success. onCreate reads to_user_id and to_user_name from the intent
 * extras, builds the dialog and fills its two text fields; the dialog's send button validates the
 * input and calls sendReport, whose reply comes back to handler under code 100. A to_user_name of
 * "all" means no target was chosen beforehand, so the user types one and that text replaces
 * to_user_name before sending. The cancel button, dialog cancel and back all end the activity.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

import java.util.HashMap;

public class ReportWriteActivity extends Activity {
	
	private static final String DEBUG_TAG		= "##ReportWriteActivity";
	
	private ElegantDialog dialog;
	
	private TopApplication superApp;

	private EditText report_user_str;
	private EditText report_write_str;

	private InputMethodManager imm;

	private Context mContext;
	
	private String to_user_id;
	private String to_user_name;
	
	/**
	 * Only an isSuccess of "01" closes the dialog and the activity; any other reply leaves the
	 * dialog open so the user can press send again.
	 */
	private Handler handler = new Handler( ) {
		public void handleMessage( Message msg ) {
			DLog.d( DEBUG_TAG, "handler : " + msg );
			
			switch( msg.what ) {
				case 100 :
						if( "01".equals( Util.jsonParser( msg.obj.toString( ) , "Result", "isSuccess" ) ) ) {
							Toast.makeText(mContext, "신고 완료", Toast.LENGTH_SHORT).show( );
							dialog.dismiss();
							finish();
						} 
	                    break;
			}
		}
	};
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_write);
		// Block screenshots.
		getWindow( ).addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		superApp = (TopApplication) getApplicationContext( );
		mContext = this;
		
		// getExtras() is dereferenced directly, so the launching intent must carry a bundle; a
		// missing key only leaves the field null.
		to_user_id   = getIntent( ).getExtras( ).getString("to_user_id"  ); // 신고용
		to_user_name = getIntent( ).getExtras( ).getString("to_user_name"); // 신고용

		Drawable warningIcon = getResources( ).getDrawable(R.drawable.warning);
		dialog = new ElegantDialog(this);

		dialog.setTitleIcon(warningIcon)//set title icon Drawable
				.setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))//set title icon Background color
				.setBackgroundTopColor(Color.parseColor("#5586EB"))//Set top background color
				.setBackgroundBottomColor(Color.parseColor("#FFFFFF"))//Set bottom background color
				.setCustomView(R.layout.report_write_dialog) //Set your custom dialog view layout here
				.setCornerRadius(50) //set corner radius
				.setCanceledOnTouchOutside(false) //not cancelable by touching outside
				.setTitleHidden(false) //keep the title visible
				.setElegantActionClickListener(actionListener) //set positive, negative and got it button listener
				.show(); //finally show the dialog

        // All view setup sits inside this check, so if the title icon view is null the two report
        // fields stay null.
        if (null != dialog.getTitleIconView()) {

            dialog.getTitleTextView().setText("신고하기");
			report_user_str 		= dialog.getCustomView().findViewById(R.id.report_user_str);
			report_write_str 		= dialog.getCustomView().findViewById(R.id.report_write_str);
			
			// With "all" the target field is left empty for typing; otherwise it is prefilled with
			// the given name and focus moves to the content field.
			if("all".equals(to_user_name)){
				report_user_str.requestFocus();
				
				report_user_str.setHint("신고대상");
				report_write_str.setHint("신고내용");
			}else{
				report_write_str.requestFocus();
				
				report_user_str.setText(to_user_name);
				report_write_str.setHint("신고내용");
			}
        	
            
            // The "got it" button acts as send and the negative button as cancel; the positive
            // button is hidden, which is why onPositiveListener only logs.
            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.send_36dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getGotItButtonTextView().setText("신고");
			
			dialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
			dialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#000000"));
			dialog.getNegativeButtonTextView().setText("취소");

            dialog.getPositiveButtonIconView().setVisibility(View.GONE);
            dialog.getPositiveButtonTextView().setVisibility(View.GONE);
        }
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

	/**
	 * Sends the reporter's id, the target's id and name, and the trimmed memo; in "all" mode
	 * to_user_id still holds whatever the intent gave. Code 100 routes the reply to handler.
	 */
	public void sendReport(String memo) {

		String url = new StringBuilder( )
			.append("http://talk-server.example:8080/")
			.append("api/talk/insertReport.do")
			.toString( );
		
		HashMap 	params	= new HashMap( );

		params.put("user_id" 	, superApp.myUserId);
		params.put("to_user_id" , to_user_id);
		params.put("to_user_name" , to_user_name);
		params.put("memo" 		, memo);

		Nao nao = new Nao(handler, url, mContext, 100, true);
		nao.execute(new HashMap[] { params, });
	}
  
	public ElegantActionListeners actionListener = new ElegantActionListeners() {
		
		@Override
		public void onPositiveListener(ElegantDialog dialog) {
			DLog.d(DEBUG_TAG, "onPositiveListener");
		}
		
		public void onNegativeListener(ElegantDialog dialog) {
			DLog.d(DEBUG_TAG, "onNegativeListener");

			ReportWriteActivity.this.dialog.dismiss();
			ReportWriteActivity.this.overridePendingTransition(R.anim.hold, R.anim.fade);
			finish();
		}

		@Override
		public void onGotItListener(ElegantDialog dialog) {
			DLog.d(DEBUG_TAG, "####onGotItListener");

			// The keyboard is hidden first, so it closes on every press whether or not validation
			// passes.
			final InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(report_write_str.getWindowToken(), 0);

			String userStr		= Util.trim(report_write_str.getText().toString());
			
			// The target field is checked first and returns early; only then is the trimmed
			// content in userStr required to be non-empty.
			if("".equals(Util.trim(report_user_str.getText().toString()))){
				Toast.makeText(mContext, "신고 대상을 입력 하세요", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if("".equals(userStr)){
				Toast.makeText(mContext, "신고 내용을 입력 하세요", Toast.LENGTH_SHORT).show();
			}else{
				
				// Only in "all" mode is the typed target copied into to_user_name; otherwise the
				// name from the intent is sent even if the prefilled field was edited.
				if("all".equals(to_user_name)){
					to_user_name = Util.trim(report_user_str.getText().toString());
				}
				
				sendReport(userStr);
			}
		}
		
		@Override
		public void onCancelListener(DialogInterface dialog) {
			DLog.d(DEBUG_TAG, "onCancelListener");

			imm.hideSoftInputFromWindow(report_write_str.getWindowToken(), 0);

			ReportWriteActivity.this.dialog.dismiss();
			ReportWriteActivity.this.overridePendingTransition(R.anim.hold, R.anim.fade);
			finish();
		}
	};

	@Override
    protected void onDestroy() {
    	
    	DLog.e(DEBUG_TAG, "####onDestroy");

		// The input manager is fetched again and the keyboard hidden with the content field's
		// token so it does not stay up after the screen closes.
		imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(report_write_str.getWindowToken(), 0);
    	
    	super.onDestroy( );
    }
	/**
	 * Replaces the default back handling with a plain finish, without the fade transition that the
	 * dialog buttons apply.
	 */
	public void onBackPressed() {
		finish();
    }
}
