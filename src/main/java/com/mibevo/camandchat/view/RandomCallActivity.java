/*
 * Shows an incoming random video-call offer over a dimmed, blurred background and lets the user
 * accept or reject it. Control runs as a chain: onCreate calls getPoint, whose reply (what 100 on
 * handler) stores the user's point balance and triggers getUserCamTalk. That call fills in the
 * caller's photo and details, enables the buttons and starts a 100 ms timer that closes the screen
 * after 25 seconds. Accepting runs checkPoint (for the "남" sex value only), then sendCamMsg, whose
 * reply (what 200) opens CamActivity as the offering side. The point balance and room key are
 * shared through fields between these steps.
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
import com.mibevo.camandchat.MainActivity;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.google.gson.JsonObject;

import java.util.HashMap;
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

public class RandomCallActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String DEBUG_TAG = "##RandomCallActivity";

    private Context mContext;
    private TextView img_msg_title;
    private TextView img_msg_name;
    private ImageView img_msg_view;

    private LinearLayout btn_cam_chat_no;
    private LottieAnimationView btn_cam_chat_yes;

    private String from_user_id;
    private String from_user_name;
    private String to_user_id;
    private String to_user_name;
    private String to_user_image;
    private String room_key;
    private String seq;
    private String point = "0";

    private TopApplication superApp = null;

    private TextView txt_img_msg_notice;

    private RequestOptions requestOptions;

    /**
     * Polling loop that re-posts itself every 100 ms while the activity is not finishing. getTime
     * checks the elapsed time on each tick. finish and onDestroy remove pending messages so it
     * stops.
     */
    Handler mTimer = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            getTime();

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

        superApp = (TopApplication) getApplicationContext();
        mContext = this;

        setFinishOnTouchOutside(false);

        // Fill the whole screen with a translucent black background and block screenshots and
        // screen recording.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#91000000")));

        // getExtras() is dereferenced directly, so the starting Intent must carry extras. The room
        // key is also published on the application object so other screens can see the pending
        // room.
        to_user_id = getIntent().getExtras().getString("to_user_id");
        to_user_name = getIntent().getExtras().getString("to_user_name");
        room_key = getIntent().getExtras().getString("room_key");
        from_user_id = getIntent().getExtras().getString("from_user_id");
        from_user_name = getIntent().getExtras().getString("from_user_name");

        superApp.ROOM_KEY = room_key;

        requestOptions = new RequestOptions();

        ImageView btn_cam_call_close = (ImageView) findViewById(R.id.btn_cam_call_close);
        btn_cam_call_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });



        // nextInt(5)+1 yields 1 to 5, so the background is one of img_back1 to img_back5, looked
        // up by name and shown blurred.
        Random rand = new Random();

        int rand_int1 = rand.nextInt(5) + 1;
        int resID = getResources().getIdentifier("@drawable/img_back" + rand_int1, "drawable", getPackageName());

        ImageView iv_back = (ImageView) findViewById(R.id.cam_call_back_img);
        Glide.with(mContext)
                .load(resID)
                .apply(requestOptions.fitCenter())
                .apply(new RequestOptions().transform(new BlurTransformation(3)))
                .into(iv_back);

        img_msg_view  = (ImageView) findViewById(R.id.img_msg_view);
        img_msg_title  = (TextView) findViewById(R.id.img_msg_title);
        img_msg_name  = (TextView) findViewById(R.id.img_msg_name);
        txt_img_msg_notice = (TextView) findViewById(R.id.txt_img_msg_notice);

        btn_cam_chat_no  = (LinearLayout) findViewById(R.id.btn_cam_chat_no);
        btn_cam_chat_yes  = (LottieAnimationView) findViewById(R.id.btn_cam_chat_yes);

        // Starts the request chain. Buttons get listeners only after the caller's details load in
        // getUserCamTalk, so they do nothing before then.
        getPoint();

        hideSoftkey();
    }


    /**
     * Receives replies from the two network helpers: what 100 comes from getPoint and what 200
     * from sendCamMsg. Both read Result.isSuccess, and "01" means success.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if (msg.what == 100) {
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                if ("01".equals(isSuccess)) {
                    // A failed lookup forces point to "0". checkPoint then treats the user as
                    // unable to pay, and it never sees a stale value.
                    point = Util.jsonParser(msg.obj.toString(), "Result", "point");
                } else {
                    point = "0";
                }

                DLog.d(DEBUG_TAG, "point : " + point);

                // Caller details are fetched only after the balance is known, so point is set
                // before any button can be tapped.
                getUserCamTalk();
            } else if (msg.what == 200) {

                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                if ("01".equals(isSuccess)) {
                    // Waits 100 ms after a successful send before it opens the call screen and
                    // closes this one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //######### 1:1 페이지로 이동
                            Intent intent = new Intent(mContext, CamActivity.class);
                            // The caller (from_user_*) becomes the peer, or "to_user", of the call
                            // screen.
                            intent.putExtra("to_user_id", from_user_id);
                            intent.putExtra("to_user_name", from_user_name);
                            intent.putExtra("room_key", room_key);
                            // Passes the balance minus the base call cost as a string. For
                            // example, point "500" with OUT_VC_POINT "100" gives "400". parseInt
                            // throws if either value is not numeric.
                            intent.putExtra("my_point", (Integer.parseInt(point) - Integer.parseInt(TopApplication.OUT_VC_POINT)) + "");
                            intent.putExtra("cam_type", "Offer");
                            intent.putExtra("to_user_image", to_user_image);
                            startActivity(intent);
                            finish();
                        }
                    },100);
                }
            }
        }
    };


    //포인트 확인하기
    private void getPoint() {

        // Any error building or starting the request is only logged. The handler then gets no what
        // 100 message, so the caller details are never loaded.
        try {
            NaoJson naoJson = null;

            JSONObject sendJson = new JSONObject();
            JSONObject sendClientPara = new JSONObject();

            String strUrl = "http://talk-api.example:8080/" + "api/talk/getPoint.json";

            // The balance is requested for the logged-in user, not for the caller.
            sendClientPara.put("user_id", superApp.myUserId);
            sendJson.put("clientPara", sendClientPara);
            // Tags the reply with 100 so the handler can tell it apart from the send reply (200).
            naoJson = new NaoJson(handler, strUrl, mContext, false, 100);
            naoJson.execute(sendJson);
        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "error : " + e.getMessage());
        }
    }


    //상대방 쪽지 정보를 가져옴
    private void getUserCamTalk() {
        // A new Retrofit client is built on each call. The scalars converter is added before Gson
        // so the String request body can be sent as plain text, while the JsonObject reply is
        // parsed by Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://talk-api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService service = retrofit.create(NaoService.class);

        // The request body is {"clientPara":{"user_id":<caller id>}}, sent as a JSON string.
        JSONObject params = new JSONObject();
        params.put("user_id", from_user_id);

        JSONObject sendClientPara = new JSONObject();
        sendClientPara.put("clientPara", params);

        Call<JsonObject> result = service.getUserImgTalk(sendClientPara.toString());
        result.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Replies that arrive after the activity starts finishing are ignored, so views of
                // a closing screen are not touched.
                if (response.isSuccessful() && !isFinishing()) {
                    JsonObject res = response.body();
                    if (res != null) {
                        DLog.d(DEBUG_TAG, "======================================");
                        // Re-parses the Gson object with json-simple to read fields by name. Any
                        // missing field (seq, good_cnt and the others) makes toString() throw
                        // inside the callback.
                        JSONObject jsonobj = (JSONObject) JSONValue.parse(String.valueOf(res));
                        JSONObject results = (JSONObject) jsonobj.get("Result");

                        String isSuccess = results.get("isSuccess").toString();   //01 : 메시지 존재

                        if ("01".equals(isSuccess)) {

                            seq = results.get("seq").toString();
                            String user_good_cnt = results.get("good_cnt").toString();
                            String user_sex = results.get("user_sex").toString();
                            String user_age = results.get("user_age").toString();
                            String contents = results.get("contents").toString();
                            String user_img = results.get("user_img").toString();      //사용자 이미지

                            // Uses the caller's uploaded thumbnail when user_img is non-empty.
                            // Otherwise it uses a built-in drawable chosen by sex. to_user_image
                            // then holds the full image URL, or just the sex value, and is passed
                            // on to CamActivity.
                            if (!"".equals(user_img)) {
                                String imgUrl = "http://talk-api.example:8080/upload/talk/" + from_user_id + "/thum/crop_" + user_img;
                                Glide.with(mContext)
                                        .load(imgUrl)
                                        .apply(requestOptions.fitCenter().circleCrop())
                                        .into(img_msg_view);
                                to_user_image = imgUrl;
                            } else {

                                if ("남".equals(user_sex)) {
                                    Glide.with(mContext)
                                            .load(R.drawable.man)
                                            .apply(requestOptions.fitCenter().circleCrop())
                                            .into(img_msg_view);
                                    to_user_image = user_sex;
                                } else if ("여".equals(user_sex)) {
                                    Glide.with(mContext)
                                            .load(R.drawable.woman)
                                            .apply(requestOptions.fitCenter().circleCrop())
                                            .into(img_msg_view);
                                    to_user_image = user_sex;
                                }
                            }

                            // Resolves the <img src='good'> tag in the name line. The "good"
                            // drawable is drawn at 70% of its own size, so a 40x40 image is
                            // bounded to 28x28. Any other source returns null.
                            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                                @Override
                                public Drawable getDrawable(String source) {
                                    if (source.equals("good")) {
                                        Drawable d = getResources().getDrawable(R.drawable.good);
                                        d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.7), (int) (d.getIntrinsicHeight() * 0.7));
                                        return d;
                                    } else {
                                        return null;
                                    }
                                }
                            };
                            img_msg_title.setText(contents);
                            // Each server value is HTML-escaped before it is wrapped in markup.
                            // This keeps characters such as "<" in a name from changing the
                            // formatting.
                            img_msg_name.setText(Html.fromHtml("<font color='#FF5E00'>" + TextUtils.htmlEncode(user_sex) + ", " + TextUtils.htmlEncode(String.valueOf(from_user_name)) + "</font>, "
                                    + TextUtils.htmlEncode(user_age) + ", <img src='good'> "
                                    +"<font color='#FF5E00'>" + TextUtils.htmlEncode(user_good_cnt) + "</font>", imageGetter, null));

                            // Only users with the "남" sex value are told about the base charge and
                            // the extra OUT_VC_LIVE_POINT charged per 10 seconds.
                            if ("남".equals(superApp.myUserSex)) {
                                txt_img_msg_notice.setText("수락시 기본 포인트와 그이후 10초당 " + TopApplication.OUT_VC_LIVE_POINT + " 포인트가 차감됩니다.");
                            }

                            setClick();

                            // Removes any earlier tick before it starts, so only one polling chain
                            // runs. The posted message is handled after this callback returns, so
                            // mBaseTime below is already set at the first getTime.
                            mTimer.removeMessages(0);
                            mTimer.sendEmptyMessage(0);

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
    }

    /**
     * Attaches this activity as the click listener of both buttons and starts the looping Lottie
     * animation on the accept button. Called only once the caller's details have loaded.
     */
    public void setClick() {

        btn_cam_chat_no.setOnClickListener(this);

        btn_cam_chat_yes.setAnimation("call_icon.json");
        btn_cam_chat_yes.loop(true);

        btn_cam_chat_yes.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_cam_chat_no:
                //거절
                DLog.d(DEBUG_TAG, "########## 거절");
                // Rejecting clears the shared room key and returns to MainActivity.
                superApp.ROOM_KEY = "";

                Intent intent = new Intent(mContext, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_cam_chat_yes:
                //수락

                DLog.d(DEBUG_TAG, "########## 승인 : " + room_key);
                DLog.d(DEBUG_TAG, "########## superApp.myUserSex : " + superApp.myUserSex);

                // Users with the "남" sex value must pass the point check before the send. Users
                // with "여" send at once. Any other value, including null, sends nothing.
                if ("남".equals(superApp.myUserSex)) {
                    if (checkPoint()) {
                        sendCamMsg(from_user_id, from_user_name);
                        DLog.d(DEBUG_TAG, "영상채팅신청");
                    }
                } else if ("여".equals(superApp.myUserSex)) {
                    sendCamMsg(from_user_id, from_user_name);
                    DLog.d(DEBUG_TAG, "영상채팅신청");
                }

                break;
        }

    }


    /**
     * Posts the acceptance for the current room and tags the reply with 200, so a successful
     * answer makes the handler open CamActivity.
     */
    public void sendCamMsg(String to_userid, String to_username) {

        String strUrl = "";
        Nao nao = null;
        HashMap<String, String> map = new HashMap<String, String>();

        try {
            strUrl = "http://talk-api.example:8080/" + "api/talk/insertVcRandomChatMsg.do";

            map.put("room_key", room_key);
            map.put("from_user_id", superApp.myUserId);
            map.put("from_user_sex", superApp.myUserSex);
            map.put("to_user_id", to_userid);
            map.put("to_user_name", to_username);

            nao = new Nao(handler, strUrl, mContext, 200, true);
            nao.execute(map);
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, "send msg error : " + e.getMessage());
        }
    }


    /**
     * XOR flips each flag, so hide-navigation, fullscreen and immersive-sticky are each switched
     * to the opposite of their current state. The log line reports the state of the sticky flag
     * before the flip.
     */
    private void hideSoftkey() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);

        if (isImmersiveModeEnabled) {
            DLog.d(DEBUG_TAG, "###Turning immersive mode mode off................ ");
        } else {
            DLog.d(DEBUG_TAG, "###Turning immersive mode mode on................");
        }

        uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }


    /**
     * Needs the base, start and one live-interval cost combined. For example, 100 + 50 + 10 = 160;
     * a balance of "150" then fails. On failure it opens PointCheckActivity with both amounts,
     * closes this screen and returns false.
     */
    public boolean checkPoint() {
        boolean check = true;

        int outPoint = Integer.parseInt(superApp.OUT_VC_POINT) + Integer.parseInt(superApp.OUT_VC_START_POINT) + Integer.parseInt(superApp.OUT_VC_LIVE_POINT);

        DLog.e("##RandomCallActivity", "outPoint : " + outPoint);
        DLog.e("##RandomCallActivity", "point : " + point);

        if (Integer.parseInt(point) < outPoint) {
            check = false;

            Intent ri = new Intent(mContext, PointCheckActivity.class);
            ri.putExtra("point", point);
            ri.putExtra("out_point", outPoint + "");
            startActivity(ri);
            finish();
        }

        return check;
    }


	/**
	 * Measures time from mBaseTime, which is set when the caller details load.
	 */
	void getTime() {
		long lnow = SystemClock.elapsedRealtime() - mBaseTime;

		// close the call screen once 25 seconds have passed
		if(Integer.parseInt(((lnow / 1000)%60) + "") == 25){

            setResult(Activity.RESULT_OK, getIntent());
            finish();
		}
	}

	private long mBaseTime;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so the handler does not run getTime after destruction.
        mTimer.removeMessages(0);


    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {

        // Every exit path goes through here, so the polling timer is always stopped before the
        // activity finishes.
        mTimer.removeMessages(0);

        super.finish();
    }
}
