/*
 * Shows an outgoing-call waiting dialog with an mm:ss elapsed clock and a single cancel button,
 * and closes itself after 30 seconds. onCreate builds and shows an ElegantDialog with a custom
 * layout, then starts mTimer, whose 100 ms ticks call getTime to refresh the clock and check the
 * limit. Cancel, dialog cancellation and timeout each set RESULT_OK with the launching intent.
 * finish and onDestroy both stop the timer and dismiss the dialog.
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

public class PhoneOfferActivity extends Activity {
    private static final String DEBUG_TAG = "##PhoneOfferActivity";

    private TopApplication superApp;
    private Context mContext;

    private TextView cam_offer_time;
    private long mBaseTime;

    /**
     * A static handle to the running instance, assigned in onCreate once the dialog is built.
     */
    public static Activity phoneOfferActivity;
    private ElegantDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.cam_offer);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        superApp = (TopApplication) getApplicationContext();
        mContext = PhoneOfferActivity.this;

        Drawable drawable = getResources().getDrawable(R.drawable.baseline_phone_48);
        dialog = new ElegantDialog(mContext);
        dialog
                .setTitleIcon(drawable)
                .setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
                .setBackgroundTopColor(Color.parseColor("#5586EB"))
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.cam_offer_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();

        // Clock, timer, notice and button setup all run only when the dialog returns a title icon
        // view; otherwise the dialog shows without a clock and no timeout applies.
        if(dialog.getTitleIconView() != null) {
            cam_offer_time = (TextView) dialog.getCustomView().findViewById(R.id.cam_offer_time);

            // 타이머 돌리기
            mTimer.removeMessages(0);
            mTimer.sendEmptyMessage(0);

            // The first tick runs after onCreate returns, so it already uses the mBaseTime set
            // below.
            cam_offer_time.setText("00:00");

            // 현재시간
            mBaseTime = SystemClock.elapsedRealtime();

            phoneOfferActivity = this;

            // 안내문구 바꾸기
            TextView img_offer_notice = dialog.getCustomView().findViewById(R.id.txt_img_offer_notice);
            if("남".equals(superApp.myUserSex)) {
                String point = superApp.OUT_PHONE_START_POINT;
                // For male users, the notice states the start charge for the first minute, then
                // the live charge for each 10 seconds after it.
                img_offer_notice.setText("상대가 수락을 하면 기본 1분 " + point + "포인트 1분 이후 10초에 " + superApp.OUT_PHONE_LIVE_POINT + "포인트가 차감됩니다.");
            }

            // The got-it button is repurposed as a black cancel button, and the positive and
            // negative buttons are hidden so it is the only action.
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
        mTimer.removeMessages(0);

        // The null check and reset let both finish and onDestroy run this without dismissing
        // twice.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void finish() {
        // 타이머 종료
        mTimer.removeMessages(0);

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        super.finish();
    }

    /**
     * 경과 시간 표시 타이머 (30초 후 자동 종료)
     */
    Handler mTimer = new Handler() {
        // Each tick shows the elapsed time and requeues itself 100 ms later until the activity is
        // finishing.
        public void handleMessage(Message msg) {
            cam_offer_time.setText(getTime());

            if (!isFinishing()) {
                mTimer.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    String getTime( ) {
        long now = SystemClock.elapsedRealtime();
        long outTime = now - mBaseTime;
        // Formats minutes and seconds; for example, 75,400 ms gives "01:15".
        String easy_outTime = String.format("%02d:%02d", outTime/1000 / 60, (outTime/1000) % 60);
        long sec = (outTime / 1000) % 60;

        // Any tick from 30.0 to 30.9 s closes the dialog and the activity with RESULT_OK; the
        // string is still returned and shown.
        if(sec == 30) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }

        return easy_outTime;
    }

    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        @Override
        public void onPositiveListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "onPositiveListener");
        }

        @Override
        public void onNegativeListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "onNegativeListener");
        }

        @Override
        public void onGotItListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "####onGotItListener");

            // Dismisses the activity's dialog field, and the hold/fade animation pair is set for
            // the closing transition.
            PhoneOfferActivity.this.dialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);

            Intent intent = getIntent();
            setResult(Activity.RESULT_OK, intent);
            //액티비티(팝업) 닫기
            finish();
        }

        @Override
        public void onCancelListener(DialogInterface dialogInterface) {
            DLog.d(DEBUG_TAG, "onCancelListener");

            // Here dialog is the activity's field, not the DialogInterface parameter.
            dialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);

            Intent intent = getIntent();
            setResult(Activity.RESULT_OK, intent);
            //액티비티(팝업) 닫기
            finish();
        }
    };
}
