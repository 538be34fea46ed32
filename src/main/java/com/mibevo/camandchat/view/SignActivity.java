/*
 * Verifies the device's phone number with a code sent by the server. The number comes from
 * Util.getTelNum into a disabled field; sign_key_btn triggers getSendKey (reply code 100) and, on
 * success, handler starts a three-minute countdown and enables sign_write_btn; sign_write_btn
 * triggers getKeyWrite (reply code 200), and a success ends the activity. The buttons' enabled
 * states carry the flow: the write button stays off until a code has been sent, and the key button
 * is turned off when a code is requested and back on by a failed send, a rejected code or the end
 * of the countdown.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;

import org.json.simple.JSONObject;

public class SignActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String DEBUG_TAG = "##SignActivity";

    private Context mContext;

    private TopApplication superApp;

    private BootstrapButton sign_key_btn;
    private BootstrapButton sign_write_btn;

    private BootstrapEditText sign_key; // 인증번호
    private BootstrapEditText sign_phone; // 전화번호

    private TextView sign_key_txt; // 인증시간

    private CountDownTimer countDownTimer;

    /**
     * Case 100 answers the send-code request and case 200 the code check; both clear the typed
     * code afterwards, whatever the outcome.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);

            switch (msg.what) {

                // 인증번호 전송
                case 100:
                    try {

                        if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
                            sign_key_txt.setVisibility(View.VISIBLE);
                            // countDown reads "000300" as 00 hours, 03 minutes, 00 seconds, so the
                            // write button stays usable for 180000 ms before onFinish turns it
                            // off.
                            countDown("000300");
                            sign_write_btn.setEnabled(true);

                        } else {
                            // On a failed send only the key button comes back for a retry; the
                            // write button stays off.
                            sign_key_btn.setEnabled(true);
                            Toast.makeText(mContext, "인증번호 전송 오류!!", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        // A parse failure only shows a toast; the button states set in onClick are
                        // left unchanged.
                        Toast.makeText(mContext, "인증 에러!!", Toast.LENGTH_SHORT).show();
                    }

                    sign_key.setText("");
                    break;

                // 인증번호 입력
                case 200:
                    try {

                        if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {

                            Toast.makeText(mContext, "인증되었습니다", Toast.LENGTH_SHORT).show();

                            finish();

                        } else {
                            // A rejected code re-enables the key button and disables the write
                            // button, so a fresh code has to be requested; the running countdown
                            // is not stopped here.
                            sign_key_btn.setEnabled(true);
                            sign_write_btn.setEnabled(false);

                            Toast.makeText(mContext, "인증 오류!!", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(mContext, "인증 에러!!", Toast.LENGTH_SHORT).show();
                    }

                    sign_key.setText("");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and full-screen flags are set before setContentView, since a window
        // feature has to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 전체 화면으로 변환 status bar까지
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.sign);
        // Block screenshots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = (TopApplication) getApplicationContext();
        mContext = this;

        Toolbar toolbar = findViewById(R.id.sign_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("인증받기");
        toolbar.showOverflowMenu();

        setSupportActionBar(toolbar);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The number is filled in from the device and the field is disabled, so the user cannot
        // send a code to another number; an empty result is refused in onClick.
        String telNum = Util.getTelNum(this);
        sign_phone = findViewById(R.id.sign_phone);
        sign_phone.setText(telNum);
        sign_phone.setEnabled(false);

        sign_key = findViewById(R.id.sign_key);

        sign_key_btn = findViewById(R.id.sign_key_btn);
        sign_key_btn.setOnClickListener(this);
        sign_write_btn = findViewById(R.id.sign_write_btn);
        sign_write_btn.setOnClickListener(this);
        // The write button starts off and is only enabled by a successful send in handler case
        // 100.
        sign_write_btn.setEnabled(false);

        sign_key_txt = findViewById(R.id.sign_key_txt); // 남은시간 보여주는 텍스트박스

    }

// 인증번호 전송

    public void getSendKey() {
        try {

            // Both requests wrap their fields in a "clientPara" object, e.g.
            // {"clientPara":{"user_id":…,"sign_phone":…}}; code 100 selects the matching case in
            // handler, and any exception while building is only printed.
            JSONObject jRoot = new JSONObject();
            JSONObject jObj = new JSONObject();

            String url = new StringBuilder()
                    .append("http://talk-server.example:8080/")
                    .append("api/talk/signKeySend.do")
                    .toString();

            jObj.put("user_id", superApp.myUserId);
            jObj.put("sign_phone", sign_phone.getText().toString());
            jRoot.put("clientPara", jObj);

            NaoJson naoRequest = new NaoJson(handler, url, mContext, true, 100);
            naoRequest.execute(new JSONObject[]{jRoot,});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// 인증번호 입력

    public void getKeyWrite() {
        try {

            JSONObject jRoot = new JSONObject();
            JSONObject jObj = new JSONObject();

            String url = new StringBuilder()
                    .append("http://talk-server.example:8080/")
                    .append("api/talk/getSignKey.do")
                    .toString();

            // The check sends the typed code as user_key together with the user id; its reply
            // returns under code 200.
            jObj.put("user_id", superApp.myUserId);
            jObj.put("user_key", sign_key.getText().toString());
            jRoot.put("clientPara", jObj);

            NaoJson naoRequest = new NaoJson(handler, url, mContext, true, 200);
            naoRequest.execute(new JSONObject[]{jRoot,});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_key_btn:

                // Sending is refused when the phone field is empty; otherwise both buttons are
                // disabled before the request, so no second send can start until handler or the
                // countdown re-enables one.
                if (sign_phone.length() <= 0) {
                    Toast.makeText(mContext, "전번이 없습니다. 인증 불가.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "인증번호 요청 완료.", Toast.LENGTH_SHORT).show();
                    sign_write_btn.setEnabled(false);
                    sign_key_btn.setEnabled(false);
                    getSendKey();
                }
                break;

            case R.id.sign_write_btn:

                DLog.d(DEBUG_TAG, "sign_key.length() : " + sign_key.length());

                // Only emptiness is checked; any non-empty text is passed on to getKeyWrite.
                if (sign_key.length() <= 0) {
                    Toast.makeText(mContext, "인증 번호를 입력하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "인증 요청 완료.", Toast.LENGTH_SHORT).show();
                    getKeyWrite();
                }
                break;
        }
    }

    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // The transition is set right after super.finish, so back, the toolbar arrow and a
        // successful check all close with the same fade.
        super.finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onTick and onFinish from writing to views after the activity
        // is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * UTILITY METHODS
     */
    public void countDown(String remaindTimeStr) {
        // remaindTimeStr has to hold at least six characters in HHMMSS order; anything shorter
        // makes substring throw.
        String remaindHour = remaindTimeStr.substring(0, 2);
        String remaindMinute = remaindTimeStr.substring(2, 4);
        String remaindSecond = remaindTimeStr.substring(4, 6);

        String hourZero = remaindHour.substring(0, 1);
        String minuteZero = remaindMinute.substring(0, 1);
        String secondZero = remaindSecond.substring(0, 1);

        if (hourZero == "0") {
            remaindHour = remaindHour.substring(1, 2);
        }

        if (minuteZero == "0") {
            remaindMinute = remaindMinute.substring(1, 2);
        }

        if (secondZero == "0") {
            remaindSecond = remaindSecond.substring(1, 2);
        }

        // Each part is turned into milliseconds and summed, e.g. "000300" gives 0×3600000 +
        // 3×60000 + 0×1000 = 180000 ms.
        long convertSec = 0;
        //시간 변환
        convertSec += Long.valueOf(remaindHour) * 1000 * 60 * 60;
        convertSec += Long.valueOf(remaindMinute) * 60 * 1000;
        convertSec += Long.valueOf(remaindSecond) * 1000;

        //Countdowntimer 파라미터는 milisecond
        if (countDownTimer != null) {
            // An earlier timer is cancelled first, so only one countdown writes to sign_key_txt.
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(convertSec, 1000) { // HH:MM:SS 표시
            public void onTick(long millisUntilFinished) {

                // Hours, minutes and seconds come from integer division of the remaining time,
                // e.g. 3725000 ms gives 1 hour, (3725000 − 3600000) / 60000 = 2 minutes and
                // (125000 % 60000) / 1000 = 5 seconds, shown as "01:02:05".
                long nHour   = millisUntilFinished / 3600000;	// 시
                String hourStr = String.valueOf(nHour);

                long nMin    = (millisUntilFinished - nHour * 3600000) / 60000; // 분
                String minStr = String.valueOf(nMin);

                long nSecond = ((millisUntilFinished - nHour * 3600000) % 60000) / 1000; // 초
                String secStr = String.valueOf(nSecond);

                String mSec = String.valueOf(((millisUntilFinished - nHour * 3600000) % 60000) % 1000); // 1/1000초

                // Single digits get a leading zero so each part shows two characters; an hour
                // count of 100 or more would show three.
                if( hourStr.length() == 1 ) 	hourStr = "0" + hourStr;
                if( minStr.length() == 1 ) 	minStr = "0" + minStr;
                if( secStr.length() == 1 ) 	secStr = "0" + secStr;

                sign_key_txt.setText(hourStr + ":" + minStr + ":" + secStr);
            }

            //CountDown 완료했을때 호출되는 method
            public void onFinish() {
                // On expiry the write button is disabled, the key button re-enabled and the typed
                // code cleared, so a new code has to be requested.
                sign_key_txt.setText("인증제한시간 종료!!");
                sign_write_btn.setEnabled(false);
                sign_key_btn.setEnabled(true);
                sign_key.setText("");
            }
        }.start();

    }
}
