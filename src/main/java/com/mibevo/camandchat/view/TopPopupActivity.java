/*
 * Shows a notice popup inside an otherwise empty activity. onCreate reads the memo extra, and
 * setDialog builds an ElegantDialog that renders the memo as HTML, keeps only a close button, and
 * adds a checkbox that writes today's date under myPopupDay in preferences. The close button and a
 * cancel each dismiss the dialog and finish the activity with a hold/fade transition, and the back
 * key dismisses and finishes too. The dialog field is shared so the listeners and onBackPressed
 * can reach it.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;
import com.preference.PowerPreference;

public class TopPopupActivity extends Activity{
    private static final String DEBUG_TAG = "##TopPopupActivity";
    private ElegantDialog dialog;
    private TopApplication superApp;

    private TextView top_view_text;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.top_popup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);   // 캡쳐시 검은화면으로 대체

        superApp = ((TopApplication)getApplicationContext());
        mContext = this;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Extras are read with no null check, so the caller must start this activity with a memo
        // extra.
        String memo = extras.getString("memo");

        setDialog(memo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Dismisses the dialog before finishing, so its window is not left on the finished
        // activity.
        dialog.dismiss();
        finish();
    }

    public void setDialog(String memo) {
        Drawable d = getResources().getDrawable(R.drawable.notifications_black_48dp);
        dialog = new ElegantDialog(mContext);
        // Outside taps can't cancel it, so it closes only through the got-it button, the back key
        // or the cancel callback.
        dialog.setTitleIcon(d)
                .setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
                .setBackgroundTopColor(Color.parseColor("#5586EB"))
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.top_popup_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();

        //Just checking if the elegantDialog view is inflated or not
        if (dialog.getTitleIconView() != null){
            dialog.getTitleTextView().setText("공지사항");

            // Later lookups go through getCustomView, which holds the inflated top_popup_dialog
            // layout.
            top_view_text = dialog.getCustomView().findViewById(R.id.top_view_text);
            // The memo is treated as HTML, so tags in it are rendered as styling rather than shown
            // as text.
            top_view_text.setText(Html.fromHtml(memo));

            CheckBox top_day_close = dialog.getCustomView().findViewById(R.id.top_day_close);
            top_day_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    // Checking stores today's date as yyyy-MM-dd under myPopupDay; unchecking
                    // overwrites it with what Util.getCurrentDate returns for an empty pattern.
                    if (cb.isChecked()) {
                        PowerPreference.getDefaultFile().putString("myPopupDay",Util.getCurrentDate("yyyy-MM-dd"));
                    } else {
                        PowerPreference.getDefaultFile().putString("myPopupDay",Util.getCurrentDate(""));
                    }
                }
            });

            //Changing the got it button icon to close button
            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getGotItButtonTextView().setText("닫기");

            //Getting rid of all the unneeded button
            dialog.getNegativeButtonIconView().setVisibility(View.GONE);
            // Only the got-it button stays visible, relabelled and reiconed as the close button.
            dialog.getNegativeButtonTextView().setVisibility(View.GONE);
            dialog.getPositiveButtonIconView().setVisibility(View.GONE);
            dialog.getPositiveButtonTextView().setVisibility(View.GONE);
        }
    }

    /**
     * Our elegant dialog listener
     */
    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        /**
         * Triggered when positive button is clicked
         * @param elegantDialog - Elegant dialog view
         */
        @Override
        public void onPositiveListener(ElegantDialog elegantDialog) {
            DLog.d(DEBUG_TAG, "onPositiveListener");
        }

        /**
         * Triggered when negative button is clicked
         * @param elegantDialog - Elegant dialog view
         */
        @Override
        public void onNegativeListener(ElegantDialog elegantDialog) {
            DLog.d(DEBUG_TAG, "onNegativeListener");
        }

        /**
         * Triggered when gotit button is clicked
         * @param elegantDialog - Elegant dialog view
         */
        @Override
        public void onGotItListener(ElegantDialog elegantDialog) {
            // The close button dismisses the dialog, then finishes with the hold/fade transition.
            DLog.d(DEBUG_TAG, "####onGotItListener");
            dialog.dismiss();
            overridePendingTransition(R.anim.hold,  R.anim.fade);
            finish();
        }

        /**
         * Triggered when dialog is canceled
         * @param dialogInterface canceled dialog
         */
        @Override
        public void onCancelListener(DialogInterface dialogInterface) {
            // A cancel takes the same path as the close button.
            DLog.d(DEBUG_TAG, "onCancelListener");
            dialog.dismiss();
            overridePendingTransition(R.anim.hold,  R.anim.fade);
            finish();
        }
    };
}
