/*
 * Shows a notice passed in through intent extras as an ElegantDialog over this activity's own
 * layout. onCreate reads the "title" and "memo" extras and hands them to setDialog. setDialog
 * builds and shows the dialog, fills its texts and leaves a single got-it button. The
 * actionListener field handles the dialog's buttons: got-it and cancel dismiss the dialog and then
 * finish the activity.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

public class NoticePopupActivity extends Activity {
	
	private static final String DEBUG_TAG = "##NoticePopupActivity";
	
	private ElegantDialog dialog;
	private TopApplication superApp;
	private String title;
	private String memo;
	private Context mContext;
	
	private TextView notice_view_text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_popup);
		
		// FLAG_SECURE keeps the notice out of screenshots and non-secure displays while this
		// window is shown.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE);
		superApp = (TopApplication) getApplicationContext();
		mContext = NoticePopupActivity.this;
		
		// Without extras no dialog is built, so only the notice_popup layout shows until back is
		// pressed.
		if(this.getIntent().getExtras() != null) {
			title = this.getIntent().getExtras().getString("title");
			memo = this.getIntent().getExtras().getString("memo");
			
			DLog.d(DEBUG_TAG, "########## title : "+title);
			DLog.d(DEBUG_TAG, "########## memo : "+memo);
			
			setDialog(title, memo);
		}
		
		
	}
	
	/**
	 * The dialog must be shown before its views are filled, because the text and button views are
	 * read from the shown dialog.
	 */
	public void setDialog(String title, String memo) {
		
		Drawable icon = getResources().getDrawable(R.drawable.speaker);
		
		dialog = new ElegantDialog(mContext);
		dialog.setTitleIcon(icon)
			  .setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
			  .setBackgroundTopColor(Color.parseColor("#5586EB"))
			  .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
			  .setCustomView(R.layout.notice_popup_dialog)
			  .setCornerRadius(50)
			  .setCanceledOnTouchOutside(false)
			  .setTitleHidden(false)				
			  .setElegantActionClickListener(actionListener)
			  .show();
		
		// Texts and button changes apply only when the shown dialog has a title icon view;
		// otherwise it keeps its default texts and all buttons.
		if(dialog.getTitleIconView() != null){
			
			dialog.getTitleTextView().setText(title);
			notice_view_text = (TextView) dialog.getCustomView().findViewById(R.id.notice_view_text);
			notice_view_text.setText(memo);
			
			dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
			dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
			dialog.getGotItButtonTextView().setText("취소");
			
			dialog.getNegativeButtonIconView().setVisibility(View.GONE);
			dialog.getNegativeButtonTextView().setVisibility(View.GONE);
			dialog.getPositiveButtonIconView().setVisibility(View.GONE);
			dialog.getPositiveButtonTextView().setVisibility(View.GONE);
		}
	}
	
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
    }
	
	
	/**
	 * Created with the instance before onCreate runs, so setDialog always passes a non-null
	 * listener.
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
			// The dialog is dismissed before finish so it does not outlive the activity.
			dialog.dismiss();
			
			overridePendingTransition(R.anim.fade , R.anim.hold);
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
    
    @Override
	public void onBackPressed() {
    	finish();
	}

}
