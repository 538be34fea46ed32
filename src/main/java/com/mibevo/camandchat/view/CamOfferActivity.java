/*
 * Shows a modal dialog with a running elapsed-time counter and one cancel button, and closes
 * itself when the counter's seconds part reaches 30. onCreate builds the dialog, starts a Handler
 * loop that refreshes the counter every 100 ms through getTime, and publishes the running instance
 * in a public static field. The cancel button, a dialog cancel and the 30-second timeout each end
 * the activity with RESULT_OK and the launching intent. finish and onDestroy both clear pending
 * ticks so the loop stops with the screen.
 */
package com.mibevo.camandchat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

@SuppressLint("LongLogTag")
public class CamOfferActivity extends Activity {
    private static final String DEBUG_TAG = "##CamOfferActivity";
    private TopApplication superApp;
    private Context mContext;
    /**
     * Assigned in onCreate only when the dialog's title icon view exists, and never cleared in
     * this class, so it still points at this instance after it finishes.
     */
    public static Activity camOfferActivity;
    private TextView cam_offer_time;
    /**
     * elapsedRealtime reading taken when the counter starts; getTime measures from it, so changes
     * to the wall clock do not affect the display.
     */
    private long mBaseTime;
    /**
     * Self-rescheduling tick bound to the main thread: each message updates the label and posts
     * the next one 100 ms later. Message code 0 is the only one used, so removeMessages(0) stops
     * the loop.
     */
    Handler mTimer = new Handler() {
        public void handleMessage(Message msg) {
            cam_offer_time.setText(getTime());
            // getTime may call finish at the 30-second mark, and this check runs after it, so the
            // loop stops on that same tick.
            if (!isFinishing()) {
                mTimer.sendEmptyMessageDelayed(0, 100);
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cam_offer);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        superApp = (TopApplication)getApplicationContext();
        mContext = this;

        Drawable topIcon = getResources().getDrawable(R.drawable.videocam_black_48dp);
        dialog = new ElegantDialog(mContext);
        dialog.setTitleIcon(topIcon)
                .setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
                .setBackgroundTopColor(Color.parseColor("#5586EB"))
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.cam_offer_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();
        // The counter, the timeout, the static instance and the button setup all depend on this
        // check; if the icon view is missing, the dialog shows with none of them.
        if(dialog.getTitleIconView() != null) {
            cam_offer_time = dialog.getCustomView().findViewById(R.id.cam_offer_time);
            // Clears any queued tick first so only one loop runs.
            mTimer.removeMessages(0);
            // The tick is queued rather than run now; it is handled after onCreate returns, by
            // which time mBaseTime below is already set.
            mTimer.sendEmptyMessage(0);
            cam_offer_time.setText("00:00");
            mBaseTime = SystemClock.elapsedRealtime();

            camOfferActivity = CamOfferActivity.this;

            TextView txt_img_offer_notice = dialog.getCustomView().findViewById(R.id.txt_img_offer_notice);
            // Only for this user-sex value does the notice get the point charges from
            // TopApplication; otherwise the layout's own text stays.
            if("남".equals(superApp.myUserSex)){
                String OUT_VC_START_POINT = TopApplication.OUT_VC_START_POINT;
                txt_img_offer_notice.setText("상대가 수락을 하면 기본 1분 "+OUT_VC_START_POINT
                        +"포인트 1분 이후 10초에 "+TopApplication.OUT_VC_LIVE_POINT+"포인트가 차감됩니다.");
            }

            // Leaves a single button, relabelled as cancel, which reaches onGotItListener.
            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getGotItButtonTextView().setText("취소");
            dialog.getNegativeButtonIconView().setVisibility(View.GONE);
            dialog.getNegativeButtonTextView().setVisibility(View.GONE);
            dialog.getPositiveButtonIconView().setVisibility(View.GONE);
            dialog.getPositiveButtonTextView().setVisibility(View.GONE);
        }
    }
    private ElegantDialog dialog;
    /**
     * The button and a dialog cancel end the screen identically to the timeout in getTime:
     * dismiss, RESULT_OK with the launching intent, finish.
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
            overridePendingTransition(R.anim.hold, R.anim.fade);
            Intent nIntent = getIntent();
            setResult(RESULT_OK, nIntent);
            finish();
        }

        @Override
        public void onCancelListener(DialogInterface dialogInterface) {
            DLog.d(DEBUG_TAG, "onCancelListener");
            dialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);
            Intent nIntent = getIntent();
            setResult(RESULT_OK, nIntent);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Repeats the cleanup for teardown paths that do not go through finish.
        mTimer.removeMessages(0);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Stopping the ticks here means no further getTime call runs once leaving has begun.
        mTimer.removeMessages(0);
        super.finish();
    }

    /**
     * Elapsed milliseconds become whole seconds, then minutes and seconds; for example 12,345 ms
     * gives 12 seconds, shown as 00:12.
     */
    String getTime() {
        long now = SystemClock.elapsedRealtime();
        long outTime = now - mBaseTime;
        long latestTimer = outTime / 1000;

        long offer_time = latestTimer % 60;

        // close the offer once the seconds part reaches 30
        if(offer_time == 30) {
            dialog.dismiss();
            Intent nIntent = getIntent();
            setResult(RESULT_OK, nIntent);
            finish();
        }

        return String.format("%02d:%02d"
                , latestTimer / 60
                , offer_time);
    }
}
