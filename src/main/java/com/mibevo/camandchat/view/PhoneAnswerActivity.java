/*
 * Shows an incoming video-call prompt full screen over a dimmed background. It first fetches the
 * current user's point balance, then the caller's profile, and only after both replies arrive does
 * it wire the decline/accept buttons and start a countdown. onCreate calls getPoint; the reply for
 * request 100 stores the balance and calls getUserCamTalk, whose Retrofit callback fills the
 * views, calls setClick and starts mTimer. Accepting stores room_key in the application's ROOM_KEY
 * and opens PhoneActivity, though male users must first pass checkPoint. Declining clears
 * ROOM_KEY, and the timer closes the screen with RESULT_OK after about 25 seconds.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.google.gson.JsonObject;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PhoneAnswerActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##PhoneAnswerActivity";

    private TopApplication superApp;
    private Context mContext;

    private String room_key;
    private String to_user_id;
    private String to_user_name;
    private String to_user_image;
    /**
     * Kept as a decimal string because checkPoint passes it to Integer.parseInt and it is
     * forwarded as the my_point extra; it is "0" until the point reply arrives or when that reply
     * reports failure.
     */
    private String point = "0";
    private String seq;
    private RequestOptions requestOptions;
    private String good_cnt;
    private String user_sex, user_age, contents;

    private ImageView img_msg_view;
    private TextView img_msg_title;
    private TextView img_msg_name;
    private TextView txt_img_msg_notice;
    private LinearLayout btn_cam_chat_no;
    private LottieAnimationView btn_cam_chat_yes;
    /**
     * Set from SystemClock.elapsedRealtime when the profile is shown, so the 25-second limit in
     * getTime is not affected by wall-clock changes.
     */
    private long mBaseTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.phone_answer);

        superApp = (TopApplication) getApplicationContext();
        mContext = PhoneAnswerActivity.this;

        // Touches outside the window do not close it, so only the buttons, the back key or the
        // timer end the prompt.
        setFinishOnTouchOutside(false);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // FLAG_SECURE blocks screenshots and shows the window blank in the recent-apps list.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // An alpha of 0x91 (about 57%) black leaves the screen behind faintly visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#91000000")));

        Intent intent = getIntent();
        // getExtras() returns null for an intent with no extras, so the launcher must supply both
        // values; to_user_id selects the profile to load and room_key is handed on when the call
        // is accepted.
        to_user_id  = intent.getExtras().getString("to_user_id");
        room_key  = intent.getExtras().getString("room_key");

        requestOptions = new RequestOptions();

        img_msg_view = findViewById(R.id.phone_answer_img_msg_view);
        img_msg_title = findViewById(R.id.phone_answer_img_msg_title);
        img_msg_name = findViewById(R.id.phone_answer_img_msg_name);
        txt_img_msg_notice = findViewById(R.id.phone_answer_txt_img_msg_notice);
        btn_cam_chat_no = findViewById(R.id.btn_phone_answer_chat_no);
        btn_cam_chat_yes = findViewById(R.id.btn_phone_answer_chat_yes);

        // The buttons get no listeners until both network replies arrive, so taps made before then
        // do nothing.
        getPoint();
        hideSoftkey();
    }

    // 포인트 확인
    private void getPoint() {
        try {
            JSONObject params = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = new StringBuilder().append("http://api.example:8080/").append("api/talk/getPoint.json").toString();

            clientPara.put("user_id", superApp.myUserId);

            params.put("clientPara", clientPara);

            // The 100 passed here is the message code that handler answers in its case 100.
            new NaoJson(handler, url, mContext, true, 100).execute(params);

        } catch(Exception ex) {
            // If building the request throws, the chain stops here: no profile is loaded, no timer
            // starts, and only the back key closes the screen.
            DLog.d(DEBUG_TAG, "error : " + ex.getMessage());
        }
    }
    /**
     * Created on the main thread, so its handleMessage runs there and may touch views.
     */
    private Handler handler= new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            switch(msg.what) {
                case 100: // 포인트 조회
                    // Only "01" in Result.isSuccess counts as success; any other value is treated
                    // as a zero balance. getUserCamTalk runs in either case.
                    if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
                        point = Util.jsonParser(msg.obj.toString(), "Result", "point");
                    } else {
                        point = "0";
                    }
                    DLog.d(DEBUG_TAG, "point : " + point);

                    getUserCamTalk();

                    break;
            }
        }
    };

    // 회원정보 가져오기
    private void getUserCamTalk() {
        // The scalars converter sends the JSON text built below as a plain string body, and Gson
        // parses the reply into a JsonObject.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        NaoService service = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id", to_user_id);

        JSONObject postDataParams = new JSONObject();
        postDataParams.put("clientPara", clientPara);

        Call<JsonObject> user = service.getUserImgTalk(postDataParams.toString());
        user.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The isFinishing check skips filling views and starting the timer if the user
                // already left with the back key.
                if (response.isSuccessful() && !isFinishing()) {
                    JsonObject jsonObject = response.body();
                    if(jsonObject != null) {
                        DLog.d(DEBUG_TAG, "======================================");

                        // The Gson object is turned back into text and re-parsed with json-simple;
                        // every field below is read with toString(), so the reply must carry all
                        // of them.
                        JSONObject obj = (JSONObject) JSONValue.parse(String.valueOf(jsonObject));
                        JSONObject parser = (JSONObject) obj.get("Result");

                        // 01 , 성공
                        if("01".equals(parser.get("isSuccess").toString())) {
                            to_user_name = parser.get("user_name").toString();
                            seq = parser.get("seq").toString();
                            good_cnt = parser.get("good_cnt").toString();
                            user_sex = parser.get("user_sex").toString();
                            user_age = parser.get("user_age").toString();
                            contents = parser.get("contents").toString();
                            String profile = parser.get("user_img").toString();

                            // With no profile image, a built-in man or woman picture is chosen by
                            // sex, and to_user_image holds the sex value instead of a URL. For any
                            // other sex value nothing is loaded and to_user_image stays null.
                            if("".equals(profile)) {
                                if("남".equals(user_sex)) {
                                    Glide.with(mContext)
                                            .load(R.drawable.man)
                                            .apply(requestOptions.fitCenter().circleCrop())
                                            .into(img_msg_view);

                                    to_user_image = "남";
                                } else if("여".equals(user_sex)) {
                                    Glide.with(mContext)
                                            .load(R.drawable.woman)
                                            .apply(requestOptions.fitCenter().circleCrop())
                                            .into(img_msg_view);

                                    to_user_image = "여";
                                }
                            } else {
                                // Builds the thumbnail path from the caller id and file name; for
                                // example, id abc and file p.jpg gives
                                // .../upload/talk/abc/thum/crop_p.jpg.
                                String change_img = "http://api.example:8080/upload/talk/" + to_user_id + "/thum/crop_" + profile;
                                Glide.with(mContext).load(change_img)
                                        .apply(requestOptions.fitCenter().circleCrop())
                                        .into(img_msg_view);

                                to_user_image = change_img;
                            }

                            // Resolves the <img src='good'> tag in the name line to the good
                            // drawable at 70% size, so a 40x40 icon gets 28x28 bounds. Any other
                            // source returns null.
                            Html.ImageGetter imgGetter = new Html.ImageGetter() {
                                @Override
                                public Drawable getDrawable(String source) {
                                    Drawable drawable = null;

                                    if(source.equals("good")) {
                                        drawable = getResources().getDrawable(R.drawable.good);
                                        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.7), (int) (drawable.getIntrinsicHeight() * 0.7));
                                    }

                                    return drawable;
                                }
                            };

                            img_msg_title.setText(contents);
                            // Each server value is HTML-escaped, so characters such as < or & show
                            // as text rather than markup. The line shows sex and name in orange,
                            // then age, the like icon and the like count in orange.
                            img_msg_name.setText(Html.fromHtml("<font color='#FF5E00'>" + TextUtils.htmlEncode(user_sex) + ", " + TextUtils.htmlEncode(to_user_name) + "</font>, " + TextUtils.htmlEncode(user_age) + ", <img src='good'> <font color='#FF5E00'>" + TextUtils.htmlEncode(good_cnt) + "</font>", imgGetter, null));
                            // Only male users see the per-10-second charge notice, matching
                            // onClick, where only they go through checkPoint.
                            if("남".equals(superApp.myUserSex)) {
                                txt_img_msg_notice.setText("수락시 10초당 " + superApp.OUT_PHONE_LIVE_POINT + " 포인트가 차감됩니다.");
                            }

                            // The buttons are wired only here, after a successful profile reply.
                            setClick();

                            // 타이머 돌리기
                            mTimer.removeMessages(0);
                            // Removing queued ticks first keeps a repeated reply from running two
                            // tick chains. Retrofit delivers callbacks on the main thread, so this
                            // first tick runs after the callback returns and already sees the
                            // mBaseTime set below.
                            mTimer.sendEmptyMessage(0);

                            // 현재시간
                            mBaseTime = SystemClock.elapsedRealtime();
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On network failure the prompt keeps its unwired buttons and no timer, so only
                // the back key closes it.
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });
    }

    /**
     * Loads the call_icon.json Lottie animation from assets and loops it on the accept button
     * before making it clickable.
     */
    public void setClick() {
        btn_cam_chat_no.setOnClickListener(this);
        btn_cam_chat_yes.setAnimation("call_icon.json");
        btn_cam_chat_yes.loop(true);
        btn_cam_chat_yes.setOnClickListener(this);
    }

    @Override
    public void onClick (View v){
        switch (v.getId()) {
            case R.id.btn_phone_answer_chat_no: // 거절
                DLog.d(DEBUG_TAG, "########## 거절");

                // Declining leaves the application-wide ROOM_KEY empty; accepting sets it to this
                // call's room_key.
                superApp.ROOM_KEY = "";

                finish();
                break;
            case R.id.btn_phone_answer_chat_yes: // 승인
                DLog.d(DEBUG_TAG, "########## 승인 : " + room_key);
                DLog.d(DEBUG_TAG, "########## superApp.myUserSex : " + superApp.myUserSex);

                // Male users must pass checkPoint and female users go straight through; for any
                // other myUserSex value the accept button does nothing.
                if("남".equals(superApp.myUserSex)) {
                    // 포인트 체크
                    if (checkPoint()) {
                        superApp.ROOM_KEY = room_key;

                        // Carries the caller profile loaded in getUserCamTalk and this user's
                        // balance, marking the call as an answered one with cam_type "Answer" and
                        // call_yn "OK".
                        Intent intent = new Intent(mContext, PhoneActivity.class);
                        intent.putExtra("seq", seq);
                        intent.putExtra("to_user_id", to_user_id);
                        intent.putExtra("to_user_name", to_user_name);
                        intent.putExtra("room_key", room_key);
                        intent.putExtra("my_point", point);
                        intent.putExtra("cam_type", "Answer");
                        intent.putExtra("call_yn", "OK");
                        intent.putExtra("to_user_image", to_user_image);
                        intent.putExtra("to_user_good_cnt", good_cnt);
                        intent.putExtra("to_user_sex", user_sex);
                        intent.putExtra("to_user_age", user_age);
                        intent.putExtra("to_user_contents", contents);
                        startActivity(intent);

                        // The overridden finish also stops the timer.
                        finish();
                    }
                } else if("여".equals(superApp.myUserSex)) {
                    superApp.ROOM_KEY = room_key;

                    Intent intent = new Intent(mContext, PhoneActivity.class);
                    intent.putExtra("seq", seq);
                    intent.putExtra("to_user_id", to_user_id);
                    intent.putExtra("to_user_name", to_user_name);
                    intent.putExtra("room_key", room_key);
                    intent.putExtra("my_point", point);
                    intent.putExtra("cam_type", "Answer");
                    intent.putExtra("call_yn", "OK");
                    intent.putExtra("to_user_image", to_user_image);
                    intent.putExtra("to_user_good_cnt", good_cnt);
                    intent.putExtra("to_user_sex", user_sex);
                    intent.putExtra("to_user_age", user_age);
                    intent.putExtra("to_user_contents", contents);
                    startActivity(intent);

                    finish();
                }
                break;
        }
    }

    /**
     * 소프트키 숨기기
     */
    private void hideSoftkey() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // True when the sticky immersive bit is already set; this only chooses the log message.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);

        if(isImmersiveModeEnabled){
            DLog.d(DEBUG_TAG, "###Turning immersive mode mode off................ ");
        } else {
            DLog.d(DEBUG_TAG, "###Turning immersive mode mode on................");
        }

        // Navigation bar hiding
        uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Status bar hiding
        uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Immersive mode
        uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * 포인트 체크
     */
    public boolean checkPoint() {
        boolean pointOK = true;

        // The requirement is the start charge plus one live charge; for example, start "100" and
        // live "20" need 120 points, and exactly 120 passes because the test below is a strict
        // less-than.
        int outPoint = Integer.parseInt(superApp.OUT_PHONE_START_POINT) + Integer.parseInt(superApp.OUT_PHONE_LIVE_POINT);

        DLog.d(DEBUG_TAG, "#### outPoint : " + outPoint);
        DLog.d(DEBUG_TAG, "#### Integer.parseInt(point) : " + Integer.parseInt(point));

        // 포인트 부족
        if(Integer.parseInt(point) < outPoint) {
            pointOK = false;
            Intent intent = new Intent(mContext, PointCheckActivity.class);
            intent.putExtra("point", point);
            intent.putExtra("out_point", outPoint + "");
            startActivity(intent);

            finish();
        }

        return pointOK;
    }

    /**
     * 수신 대기 타이머 (25초 후 자동 종료)
     */
    Handler mTimer = new Handler() {
        // Each tick runs the time check, then queues itself again 100 ms later unless the activity
        // is finishing, so the check runs about ten times a second.
        public void handleMessage(Message msg) {
            getTime();

            if (!isFinishing()) {
                mTimer.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    void getTime( ) {
        long now = SystemClock.elapsedRealtime();
        long outTime = now - mBaseTime;
        // Whole seconds since mBaseTime, wrapped at 60. Any tick from 25.0 to 25.9 s yields 25,
        // and with 100 ms ticks several ticks land in that second; the first one closes the screen
        // with RESULT_OK and the launching intent.
        long sec = (outTime / 1000) % 60;

        if(sec == 25) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued ticks even when the activity is destroyed without going through finish.
        mTimer.removeMessages(0);
    }

    // 뒤로가기 시 창 닫기
    @Override
    public void onBackPressed() {
        // Unlike the timeout, the back key sets no result before closing.
        finish();
    }

    @Override
    public void finish() {
        // Every exit (decline, accept, shortfall, back, timeout) passes through here, so no queued
        // tick runs getTime after the screen starts closing.
        mTimer.removeMessages(0);

        super.finish();
    }
}
