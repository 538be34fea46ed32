/*
 * Shows an incoming cam-chat request and lets the user accept or decline it. onCreate reads the
 * caller id and room key, draws a random blurred background and calls getPoint. The point reply is
 * stored in point and then triggers getUserCamTalk, which loads the caller's profile through
 * Retrofit. On a successful profile reply it fills the views, enables the buttons and starts
 * mTimer. Accepting opens CamActivity with the room key and profile data, although a user with sex
 * "남" is first checked by checkPoint. If no button is pressed, getTime finishes the screen with
 * RESULT_OK once about 25 seconds have passed.
 */
package com.mibevo.camandchat.view;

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

import java.util.Random;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class CamAnswerActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##CamAnswerActivity";
    private TopApplication superApp;
    private Context mContext;
    /**
     * Point balance as text. It stays "0" until the point reply arrives, and it is set back to "0"
     * when that reply does not succeed. checkPoint parses it with Integer.parseInt.
     */
    private String point = "0";
    /**
     * elapsedRealtime value taken when the profile loads. getTime measures the ring duration from
     * here.
     */
    private long mBaseTime;
    private RequestOptions requestOptions;
    private ImageView img_msg_view;
    private TextView img_msg_title;
    private TextView img_msg_name;
    private TextView txt_img_msg_notice;
    private LinearLayout btn_cam_chat_no;
    private LottieAnimationView btn_cam_chat_yes;
    private String to_user_id;
    /**
     * Either the caller's thumbnail URL or, when there is no photo, the sex marker "남" or "여". It
     * is forwarded to CamActivity as to_user_image.
     */
    private String to_user_image;
    private String to_user_name;
    private String room_key;
    /**
     * Request sequence from the profile reply, passed on to CamActivity.
     */
    private String seq;

    /**
     * Each message posts the next one 100 ms later, so getTime runs on the main thread ten times a
     * second until the screen is finishing or destroyed.
     */
    Handler mTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 경과 시간 확인
            getTime();
            // 반복
            if (!isFinishing()) {
                mTimer.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cam_answer);

        superApp = ((TopApplication) getApplicationContext());
        mContext = this;

        // Touches outside the window do not close it. The call can only end through a button, the
        // back key or the timeout.
        setFinishOnTouchOutside(false);

        //레이아웃 풀화면으로 잡기
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // 배경 색깔
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#91000000")));

        // Both to_user_id and room_key must be in the starting intent: to_user_id keys the profile
        // request and image path, and room_key is handed on when the call is accepted.
        Bundle extras = getIntent().getExtras();
        to_user_id = extras.getString("to_user_id");
        room_key = extras.getString("room_key");

        requestOptions = new RequestOptions();

        ImageView btn_cam_call_close = findViewById(R.id.btn_cam_call_close);
        btn_cam_call_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        // rand is in 1..5, so the name resolves to one of img_back1 through img_back5. For
        // example, rand 3 looks up img_back3.
        int rand = new Random().nextInt(5) + 1;
        int resID = getResources().getIdentifier("@drawable/img_back" + rand, "drawable", getPackageName());

        DLog.d(DEBUG_TAG, "### resID : " + resID);

        ImageView cam_call_back_img = (ImageView) findViewById(R.id.cam_call_back_img);

        Glide.with(mContext)
                .load(resID)
                .apply(requestOptions.fitCenter())
                .apply(new RequestOptions().transform(new BlurTransformation(3)))
                .into(cam_call_back_img);

        img_msg_view = (ImageView) findViewById(R.id.img_msg_view);
        img_msg_title = (TextView) findViewById(R.id.img_msg_title);
        img_msg_name = (TextView) findViewById(R.id.img_msg_name);
        btn_cam_chat_no = (LinearLayout) findViewById(R.id.btn_cam_chat_no);
        txt_img_msg_notice = (TextView) findViewById(R.id.txt_img_msg_notice);
        btn_cam_chat_yes = (LottieAnimationView) findViewById(R.id.btn_cam_chat_yes);

        // Startup is chained. The point reply calls getUserCamTalk, and only a successful profile
        // reply enables the buttons and starts the timer.
        getPoint();

        hideSoftkey();
    }

    private void getPoint() {
        try {
            JSONObject jParam = new JSONObject();
            JSONObject cParam = new JSONObject();

            String url = superApp.SERVER_ADDRESS + "api/talk/getPoint.json";

            cParam.put("user_id", superApp.myUserId);

            jParam.put("clientPara", cParam);

            // The 100 passed here matches the m.what == 100 branch of handler.
            new NaoJson(handler, url, mContext, true, 100).execute(jParam);
        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "error : " + e.getMessage());
        }
    }

    /**
     * Any reply with what 100 leads on to the profile request, whatever its outcome. A failed
     * point lookup only leaves point at "0".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {

            DLog.d(DEBUG_TAG, "handler : " + m);

            if (m.what == 100) {
                String isSuccess = Util.jsonParser(m.obj.toString(), "Result", "isSuccess");

                if ("01".equals(isSuccess)) {
                    point = Util.jsonParser(m.obj.toString(), "Result", "point");
                } else {
                    point = "0";
                }
                DLog.d(DEBUG_TAG, "point : " + point);
                getUserCamTalk();
            }
        }
    };

    /**
     * Builds a Retrofit client on SERVER_ADDRESS and sends {"clientPara":{"user_id":to_user_id}}
     * as a string. The scalars converter is added first, so it handles that String body.
     */
    private void getUserCamTalk() {

        Retrofit.Builder adapter = new Retrofit.Builder()
                .baseUrl(superApp.SERVER_ADDRESS)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());

        // Retrofit을 생성합니다.
        Retrofit retrofit = adapter.build();
        NaoService service = retrofit.create(NaoService.class);

        JSONObject obj = new JSONObject();
        obj.put("user_id", to_user_id);

        JSONObject clientPara = new JSONObject();
        clientPara.put("clientPara", obj);

        Call<JsonObject> call;
        call = service.getUserImgTalk(clientPara.toString());

        //http 통신 - 비동기
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // isFinishing is checked because the reply can arrive after the user has left.
                // Without it, views and the timer would be touched on a closing screen.
                if (response.isSuccessful() && !isFinishing()) {
                    JsonObject jo = response.body();

                    if (jo != null) {
                        DLog.d(DEBUG_TAG, "======================================");
                        JSONObject jObject = (JSONObject) JSONValue.parse(String.valueOf(jo));
                        JSONObject jObject2 = (JSONObject) jObject.get("Result");
                        String isSuccess = jObject2.get("isSuccess").toString();

                        if ("01".equals(isSuccess)) {
                            to_user_name = jObject2.get("user_name").toString();
                            seq = jObject2.get("seq").toString();
                            String good_cnt = jObject2.get("good_cnt").toString();
                            String user_sex = jObject2.get("user_sex").toString();
                            String user_age = jObject2.get("user_age").toString();
                            String contents = jObject2.get("contents").toString();
                            String user_img = jObject2.get("user_img").toString();

                            // With no photo on file, a default avatar is chosen by sex. If the sex
                            // is neither "남" nor "여", no image is loaded and to_user_image stays
                            // null.
                            if ("".equals(user_img)) {
                                if ("남".equals(user_sex)) {
                                    Glide.with(mContext)
                                            .load(R.drawable.man)
                                            .apply(requestOptions.fitCenter().circleCrop())
                                            .into(img_msg_view);
                                    to_user_image = "남";
                                } else if ("여".equals(user_sex)) {
                                    Glide.with(mContext)
                                            .load(R.drawable.woman)
                                            .apply(requestOptions.fitCenter().circleCrop())
                                            .into(img_msg_view);
                                    to_user_image = "여";
                                }
                            } else {
                                String imgUrl = superApp.SERVER_ADDRESS+"upload/talk/"+to_user_id+"/thum/crop_"+user_img;

                                Glide.with(mContext)
                                        .load(imgUrl)
                                        .apply(requestOptions.fitCenter().circleCrop())
                                        .into(img_msg_view);

                                to_user_image = imgUrl;
                            }

                            // Html.fromHtml calls this for each img tag. Only src 'good' yields a
                            // drawable, scaled to 70%, for example 40x40 becomes 28x28. Other
                            // sources return null.
                            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                                public Drawable getDrawable(String source) {
                                    Drawable d;
                                    if (source.equals("good")) {
                                        d = getResources().getDrawable(R.drawable.good);
                                        d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.7), (int) (d.getIntrinsicHeight() * 0.7));
                                        return d;
                                    } else
                                        return null;
                                }
                            };

                            img_msg_title.setText(contents);
                            CharSequence result = Html.fromHtml("<font color='#FF5E00'>" + user_sex + ", " + to_user_name + "</font>, " + user_age + ", <img src='good'> " + "<font color='#FF5E00'>" + good_cnt + "</font>", imageGetter, null);
                            img_msg_name.setText(result);

                            // The per-10-second charge notice is shown only to users whose sex is
                            // "남", the same group that checkPoint gates on accept.
                            if ("남".equals(superApp.myUserSex)) {
                                txt_img_msg_notice.setText("수락시 10초당 " + superApp.OUT_VC_LIVE_POINT + " 포인트가 차감됩니다.");
                            }

                            // The buttons get listeners only here. Until the profile loads, taps
                            // on accept or decline do nothing.
                            setClick();

                            // 타이머 제거
                            mTimer.removeMessages(0);
                            // 타이머 반복
                            mTimer.sendEmptyMessage(0);
                            // 시작  시간
                            mBaseTime = SystemClock.elapsedRealtime();

                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });
    } // end of getUserCamTalk

    /**
     * Both buttons route to onClick. The accept button is given the looping call_icon.json Lottie
     * animation at the same time it becomes clickable.
     */
    public void setClick() {
        btn_cam_chat_no.setOnClickListener(this);
        btn_cam_chat_yes.setAnimation("call_icon.json");
        btn_cam_chat_yes.loop(true);
        btn_cam_chat_yes.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Intent intent;

        switch (v.getId()) {
            case R.id.btn_cam_chat_no:
                DLog.d(DEBUG_TAG, "########## 거절");
                // Declining clears the shared ROOM_KEY so that no room stays marked as active.
                superApp.ROOM_KEY = "";
                finish();
                break;
            case R.id.btn_cam_chat_yes:
                DLog.d(DEBUG_TAG, "########## 승인 : "+room_key);
                DLog.d(DEBUG_TAG, "########## superApp.myUserSex : "+superApp.myUserSex);
                // Only "남" users need enough points. "여" users go straight to CamActivity, and any
                // other value makes the accept tap do nothing.
                if ("남".equals(superApp.myUserSex)) {
                    if (checkPoint()) {
                        superApp.ROOM_KEY = room_key;
                        intent = new Intent(mContext, CamActivity.class);
                        intent.putExtra("seq", seq);
                        intent.putExtra("to_user_id", to_user_id);
                        intent.putExtra("to_user_name", to_user_name);
                        intent.putExtra("room_key", room_key);
                        intent.putExtra("my_point", point);
                        intent.putExtra("cam_type", "Answer");
                        intent.putExtra("call_yn","OK");
                        intent.putExtra("to_user_image",to_user_image);
                        startActivity(intent);
                        finish();
                    }

                } else if ("여".equals(superApp.myUserSex)) {

                    superApp.ROOM_KEY = room_key;
                    intent = new Intent(mContext, CamActivity.class);
                    intent.putExtra("seq", seq);
                    intent.putExtra("to_user_id", to_user_id);
                    intent.putExtra("to_user_name", to_user_name);
                    intent.putExtra("room_key", room_key);
                    intent.putExtra("my_point", point);
                    intent.putExtra("cam_type", "Answer");
                    intent.putExtra("call_yn","OK");
                    intent.putExtra("to_user_image",to_user_image);
                    startActivity(intent);
                    finish();
                }

                break;
        }
    }

    /**
     * XOR flips the hide-navigation, fullscreen and immersive bits rather than setting them, so
     * any bit already on would be turned off. The log lines report which way the immersive bit
     * goes.
     */
    private void hideSoftkey() {
        //전체 화면+하압메뉴 바 숨기기
        int options = getWindow().getDecorView().getSystemUiVisibility();
        boolean isImmersiveModeEnabled = ((options | View.SYSTEM_UI_FLAG_IMMERSIVE) == options);
        if (isImmersiveModeEnabled) {
            DLog.d(DEBUG_TAG, "###Turning immersive mode mode off................ ");
        } else {
            DLog.d(DEBUG_TAG, "###Turning immersive mode mode on................");
        }
        int newOptions = options ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                ^ View.SYSTEM_UI_FLAG_FULLSCREEN
                ^ View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(newOptions);
        //END - 전체 화면+하압메뉴 바 숨기기
    }

    /**
     * Needs at least OUT_VC_START_POINT + OUT_VC_LIVE_POINT points. For example, with start 30,
     * live 10 and point 35, 35 < 40, so PointCheckActivity opens with point and out_point 40, this
     * screen closes and the method returns false. Every value must be an integer string, or
     * parseInt throws.
     */
    public boolean checkPoint() {
        int outPoint = Integer.parseInt(superApp.OUT_VC_START_POINT) + Integer.parseInt(superApp.OUT_VC_LIVE_POINT);
        DLog.d(DEBUG_TAG, "#### outPoint : "+outPoint);
        DLog.d(DEBUG_TAG, "#### Integer.parseInt(point) : "+Integer.parseInt(point));
        if (Integer.parseInt(point) < outPoint) {
            Intent intent = new Intent(mContext, PointCheckActivity.class);
            intent.putExtra("point", point);
            intent.putExtra("out_point", outPoint+"");
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any queued tick so the loop does not run against a destroyed activity.
        mTimer.removeMessages(0);
    }

    // 실시간 시간 체크 - 아무것도 안할 시 자동 호출
    void getTime() {
        // elapsedRealtime keeps counting through device sleep and ignores wall-clock changes, so
        // the ring duration cannot jump.
        long now = SystemClock.elapsedRealtime();
        //  시간 간격
        long outTime = now - mBaseTime;

        // This is true while 25000 to 25999 ms have passed since mBaseTime. The 100 ms loop
        // lands inside that window, and the caller gets RESULT_OK.
        if (outTime / 1000 % 60 == 25) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // Queued ticks are dropped before closing, so a late tick cannot call finish or setResult
        // again.
        mTimer.removeMessages(0);
        super.finish();
    }

}
