/*
 * Runs one side of a one-to-one voice call and closes the screen when the call ends. It joins a
 * socket.io room and relays WebRTC offer, answer and ICE candidate messages between PhoneRTC and
 * the peer. The "Offer" side asks the peer with call_yn and creates the SDP offer once call_ok
 * arrives. The "Answer" side starts RTC at once if call_yn is "OK" and confirms with call_ok after
 * joining. When the remote stream arrives, the call clock starts, a start charge is posted to the
 * server and, for users whose myUserSex is 남, the remaining points are checked every ten seconds.
 * The overridden finish() is the single teardown path: it posts the end charge, stops timers, RTC
 * and the socket, and clears the application's room state.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.webrtc.PhoneRTC;
import com.mibevo.camandchat.webrtc.WebRTC;
import com.google.gson.JsonObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;
import org.webrtc.PeerConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The activity owns every piece of call state: the socket, the PhoneRTC instance, the timers and
 * the point counters. Socket listeners, RTC callbacks, the broadcast receiver, the point timer and
 * the buttons all end the call by calling finish().
 */
public class PhoneActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String DEBUG_TAG = "##PhoneActivity";
    private TopApplication superApp;
    private Context mContext;

    /**
     * Partner id and name come from the launching intent. They go into every signaling message and
     * server request and are passed on to CamScoreActivity when the call ends.
     */
    private String to_user_id = null;
    private String to_user_name = null;
    /**
     * Either "Offer" or "Answer". Any other value starts no RTC session at all.
     */
    private String cam_type = null;
    /**
     * Read only on the Answer side. "OK" means the call was already accepted, so RTC starts in
     * onCreate and onJoinOk sends call_ok.
     */
    private String call_yn = null;
    /**
     * True on the side that creates the SDP offer. onMessage uses it to accept only the opposite
     * SDP type: answers on the offer side and offers on the answer side.
     */
    private boolean typeOffer = false;


    private Dialog dialog;

    /**
     * Set true once the start charge succeeds or ICE reports DISCONNECTED. While it is set,
     * finish() posts the end charge.
     */
    private boolean isPlay = false;
    /**
     * True while speakerphone is on. It starts false, which is the earpiece mode.
     */
    private boolean isVolume = false;
    /**
     * Set at the top of pointEndOut, so the end charge is posted at most once even though
     * pointEndOut itself calls finish().
     */
    private boolean isEndSend = false;

    /**
     * Elapsed-realtime mark taken when the remote stream arrives. outPointTime() measures the
     * charged duration from it.
     */
    private long pointOutStartTime = 0;

    /**
     * Created only for 남 users. It is scheduled by startPointCheckTimer after the remote stream
     * arrives.
     */
    private TimerTask pointCheck;
    private Timer timer;
    /**
     * Formatted call length at which getTime() ends the call for 남 users. It is recomputed in
     * onCreate from the point balance, and the default stays only for other users, who are never
     * checked against it.
     */
    private String exitTime = "01:00:00";
    /**
     * Milliseconds since mBaseTime. getTime() refreshes it on every clock tick, and the point
     * checks in pointCheck and onResume read it.
     */
    private long chatTime = 0;
    /**
     * Balance left after the fixed start charge. All later deductions are counted from it.
     */
    private int myPoint = 0;


    private PhoneRTC phoneRTC;

    /**
     * Signaling socket. It is created in startWebSocket and used both by sendMsg and by the RTC
     * callbacks.
     */
    public Socket mSocket = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone);

        // FLAG_SECURE blocks screenshots and screen recording of the call screen, and the second
        // flag keeps the display on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = PhoneActivity.this;
        superApp = (TopApplication) getApplicationContext();

        Util.hideKeyboard(PhoneActivity.this);

        // An empty myUserSex or ROOM_KEY in the application object means there is no valid
        // session, so the screen closes before any socket or RTC work starts.
        if ("".equals(Util.trim(superApp.myUserSex))) {
            finish();
            return;
        }
        // Full-screen progress spinner. It stays up until the remote stream arrives; the Offer
        // side dismisses it immediately because PhoneOfferActivity covers the screen.
        dialog = new Dialog(mContext, R.style.NewDialog);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.progress_circle, null);
        dialog.setContentView(view);
        dialog.show();

        // Asynchronous balance check. The reply arrives in handler with code 100 and closes the
        // screen if the balance is below the start charge.
        if ("남".equals(superApp.myUserSex)) {
            getPoint();
        }

        if ("".equals(Util.trim(superApp.ROOM_KEY))) {
            finish();
            return;
        }

        to_user_id = getIntent().getExtras().getString("to_user_id");
        to_user_name = getIntent().getExtras().getString("to_user_name");
        cam_type = getIntent().getExtras().getString("cam_type");
        String to_user_image = getIntent().getExtras().getString("to_user_image");
        String to_user_good_cnt = getIntent().getExtras().getString("to_user_good_cnt");
        String to_user_sex = getIntent().getExtras().getString("to_user_sex");
        String to_user_age = getIntent().getExtras().getString("to_user_age");
        String to_user_contents = getIntent().getExtras().getString("to_user_contents");
        DLog.d(DEBUG_TAG, "#### to_user_image : " + to_user_image);



        // For 남 users a missing point extra ends the screen. Otherwise the value is parsed below
        // as an integer.
        String my_point = getIntent().getExtras().getString("my_point");
        if ("남".equals(superApp.myUserSex)) {
            if ("".equals(Util.trim(my_point))) {
                finish();
                return;
            }
        }

        // Subtracts the start charge up front. Example: my_point "500" and a start point of "100"
        // give myPoint 400.
        myPoint = Integer.parseInt(my_point) - Integer.parseInt(TopApplication.OUT_PHONE_START_POINT);
        DLog.d(DEBUG_TAG, "#### myPoint : " + myPoint);

        ImageView img_msg_view = null;
        TextView title_text = null;
        TextView name_text = null;
        TextView txt_img_msg_notice = null;


        img_msg_view = (ImageView) findViewById(R.id.phone_img_msg_view);
        title_text = (TextView) findViewById(R.id.phone_img_msg_title);
        name_text = (TextView) findViewById(R.id.phone_img_msg_name);
        txt_img_msg_notice = (TextView) findViewById(R.id.phone_txt_img_msg_notice);

        phone_time = (TextView) findViewById(R.id.phone_time);

        // Opens the socket before startPhoneRTC, because the RTC callbacks emit through mSocket.
        startWebSocket();

        if ("남".equals(superApp.myUserSex)) {
            DLog.d(DEBUG_TAG, "#### 남 superApp.OUT_PHONE_LIVE_POINT : " + superApp.OUT_PHONE_LIVE_POINT);
            int checkPoint;
            // Length of call the balance covers, in seconds: 60 for the start charge plus 10
            // seconds per live charge that can be paid. Example: myPoint 400 and a live point of
            // 20 give 400/20*10+60 = 260. Integer division drops any part of a block, so 405 still
            // gives 260. A live point of "0" uses 10000000 seconds instead.
            if (!"0".equals(superApp.OUT_PHONE_LIVE_POINT))
                checkPoint = myPoint / Integer.parseInt(superApp.OUT_PHONE_LIVE_POINT) * 10 + 60;
            else
                checkPoint = 10000000;


            DLog.d(DEBUG_TAG, "#### 남 to_user_id : " + to_user_id);
            DLog.d(DEBUG_TAG, "#### 남 to_user_name : " + to_user_name);
            DLog.d(DEBUG_TAG, "#### 남 cam_type : " + cam_type);
            DLog.d(DEBUG_TAG, "#### 남 checkPoint : " + checkPoint);

            // The multiply and divide cancel out, so secs equals checkPoint. Example: 260 formats
            // as "00:04:20", and 10000000 formats as "2777:46:40", a value the clock does not
            // reach in practice.
            int secs = checkPoint * 1000 / 1000;
            exitTime = String.format("%02d:%02d:%02d", secs / 60 / 60, secs / 60 % 60, secs % 60);
            DLog.d(DEBUG_TAG, "#### 남 exitTime : " + exitTime);

            String point = superApp.OUT_PHONE_START_POINT;

            txt_img_msg_notice.setText("기본 60초 " + point + "포인트 소모\n이후 10초당 " + superApp.OUT_PHONE_LIVE_POINT + " 포인트가 차감됩니다.");
        }

        // Turns the voice-call stream to its maximum volume before audio starts.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);


        // The values 여 and 남 select a built-in avatar. Any other value is passed to Glide as the
        // image source.
        if ("여".equals(to_user_image)) {
            Glide.with(mContext).load(R.drawable.woman).fitCenter().circleCrop().into(img_msg_view);
        } else if ("남".equals(to_user_image)) {
            Glide.with(mContext).load(R.drawable.man).fitCenter().circleCrop().into(img_msg_view);
        } else {
            Glide.with(mContext).load(to_user_image).fitCenter().circleCrop().into(img_msg_view);
        }

        // Supplies the inline image for the <img src='good'> tag below, scaled to 70% (a 40×40
        // drawable becomes 28×28). It returns null for any other source.
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                Drawable d = null;
                if (source.equals("good")) {
                    d = getResources().getDrawable(R.drawable.good);
                    d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.7), (int) (d.getIntrinsicHeight() * 0.7));
                }
                return d;
            }
        };

        title_text.setText(to_user_contents);
        // Builds one line from the partner's sex and name in orange, then age, the like icon and
        // the like count in orange.
        name_text.setText(Html.fromHtml("<font color='#FF5E00'>" + to_user_sex + ", "
                        + to_user_name + "</font>" + ", " + to_user_age
                        + ", "
                        + "<img src='good'> <font color='#FF5E00'>" + to_user_good_cnt + "</font>",
                imageGetter, null));

        DLog.d(DEBUG_TAG, "#### cam_type : " + cam_type);
        // The Offer side shows PhoneOfferActivity with request code 1. onActivityResult ends the
        // call if that screen returns RESULT_OK.
        if ("Offer".equals(cam_type)) {
            typeOffer = true;

            Intent intent = new Intent(mContext, PhoneOfferActivity.class);
            ((Activity) mContext).startActivityForResult(intent, 1);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            startPhoneRTC();

        } else if ("Answer".equals(cam_type)) {
            typeOffer = false;
            call_yn = getIntent().getExtras().getString("call_yn");

            DLog.d(DEBUG_TAG, "#### Answer call_yn : " + call_yn);

            // The Answer side prepares RTC only when the call is already accepted. The offer from
            // the peer arrives later through onMessage.
            if ("OK".equals(call_yn)) {
                startPhoneRTC();

                DLog.d(DEBUG_TAG, "#### superApp.myUserId : " + superApp.myUserId);
                DLog.d(DEBUG_TAG, "#### superApp.ROOM_KEY : " + superApp.ROOM_KEY);
            }
        }


        IntentFilter roomUserOut = new IntentFilter();
        roomUserOut.addAction("com.opendailylife.live.call");
        // SocketReceiver is set when the field is declared, so the else branch normally runs.
        // Unregistering first prevents a double registration, and the IllegalArgumentException
        // thrown when it was not yet registered is ignored.
        if (SocketReceiver == null) {
            registerReceiver(SocketReceiver, roomUserOut);
        } else {
            try {
                unregisterReceiver(SocketReceiver);
            } catch (IllegalArgumentException e) {
            }
            registerReceiver(SocketReceiver, roomUserOut);
        }
        isPlay = false;

        if ("남".equals(superApp.myUserSex)) {
            // Runs on the Timer thread. It counts full 10-second blocks of chatTime. Example:
            // myPoint 400, live point 20 and chatTime 35000 ms give 35000/1000/10 = 3 blocks, so
            // nowPoint = 400 − 60 = 340. At 200 s nowPoint reaches 0, which sends room_out and
            // ends the call.
            pointCheck = new TimerTask() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "pointCheck");
                    DLog.d(DEBUG_TAG, "myPoint : " + myPoint);

                    int nowPoint = (int) (myPoint - (chatTime / 1000 / 10) * Integer.parseInt(superApp.OUT_PHONE_LIVE_POINT));

                    DLog.d(DEBUG_TAG, "nowPoint : " + nowPoint);

                    if (nowPoint <= 0) {
                        sendMsg("room_out", superApp.myUserId + "^#$%^" + superApp.myUserName + "^#$%^" + superApp.ROOM_KEY);
                        finish();
                    }
                }
            };
        }
    }


    private TextView phone_time;
    private long mBaseTime;
    /**
     * Clock loop. Each message updates phone_time and queues the next message 100 ms later, so the
     * display refreshes ten times a second until finish() removes the messages. Exceptions are
     * swallowed so one failed tick does not crash the screen.
     */
    Handler mTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                phone_time.setText(getTime());
                mTimer.sendEmptyMessageDelayed(0, 100);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Posts {"clientPara":{"user_id":…}} to the point endpoint. NaoJson returns the reply to
     * handler with what = 100.
     */
    private void getPoint() {
        try {
            org.json.simple.JSONObject sendObj = new org.json.simple.JSONObject();

            org.json.simple.JSONObject sendObj2 = new org.json.simple.JSONObject();

            String sUrl = "http://app-server.example:8080/" + "api/talk/getPoint.json";
            sendObj2.put("user_id", superApp.myUserId);

            sendObj.put("clientPara", sendObj2);

            new NaoJson(handler, sUrl, mContext, false, 100).execute(sendObj);
        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "error : " + e.getMessage());
        }
    }

    /**
     * Receives every server reply, with the request type in msg.what: 100 is the balance check,
     * 300 the like request, 400 the friend request and 500 closes the screen.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);

            if (msg.what == 100) {
                String chaeck_point;
                // A reply without isSuccess "01" counts as a balance of 0, so the screen closes
                // whenever the start point is positive. Example: a balance of 80 against a start
                // point of 100 shows the toast and finishes.
                if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
                    chaeck_point = Util.jsonParser(msg.obj.toString(), "Result", "point");

                } else {
                    chaeck_point = "0";
                }

                DLog.d(DEBUG_TAG, "chaeck_point : " + chaeck_point);

                if (Integer.parseInt(chaeck_point) < Integer.parseInt(superApp.OUT_PHONE_START_POINT)) {
                    Toast.makeText(mContext, "포인트가 부족 합니다", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if (msg.what == 300) {

                try {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    // "01" means the like was recorded, and the peer is then told over the socket.
                    // "02" means this user already liked the partner. Any other code, or a parse
                    // failure, shows an error toast.
                    if ("01".equals(isSuccess)) {
                        sendMsg("good", to_user_id + "^#$%^" + superApp.myUserName);
                    } else if ("02".equals(isSuccess)) {
                        Toast.makeText(mContext, "좋아요는 1회만 가능합니다!!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "등록 오류!!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
                }

            } else if (msg.what == 400) {
                Toast.makeText(mContext, "찜등록!!", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 500) {
                finish();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        DLog.d(DEBUG_TAG, "####onResume");

        // Checks again on each return to the foreground, because the point timer may not have run
        // while the screen was paused. The formula is the same as in pointCheck, and only 남 users
        // are closed for a balance at or below zero.
        if ("".equals(Util.trim(superApp.myUserSex))) {
            finish();
        }
        DLog.d(DEBUG_TAG, "####onResume myPoint : " + myPoint);
        DLog.d(DEBUG_TAG, "####onResume chatTime : " + chatTime);

        int nowPoint = (int) (myPoint - (chatTime / 1000 / 10) * Integer.parseInt(superApp.OUT_PHONE_LIVE_POINT));

        DLog.d(DEBUG_TAG, "####onResume nowPoint : " + nowPoint);
        DLog.d(DEBUG_TAG, "####onResume superApp.myUserSex : " + superApp.myUserSex);
        if ("남".equals(superApp.myUserSex)) {
            if (nowPoint <= 0) {
                finish();
            }
        }
    }

    /**
     * Called only from didReceiveRemoteStream, so the end, friend, like and speaker buttons
     * respond only after audio is connected.
     */
    public void setButton() {
        LinearLayout btn_mychat = null;
        LinearLayout btn_friend = null;
        LinearLayout btn_good = null;
        LinearLayout btn_sound = null;

        btn_mychat = findViewById(R.id.btn_phone_chat_no);
        btn_mychat.setOnClickListener(this);

        btn_friend = findViewById(R.id.video_friend_btn);
        btn_friend.setOnClickListener(this);

        btn_good = findViewById(R.id.video_good_btn);
        btn_good.setOnClickListener(this);

        btn_sound = findViewById(R.id.volume_switch_btn);
        btn_sound.setOnClickListener(this);
    }

    /**
     * 종료, 찜, 좋아요, 스피커 전환 이벤트처리
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_phone_chat_no:
                DLog.d(DEBUG_TAG, "########## 종료");

                finish();
                break;

            case R.id.video_friend_btn:   //찜 등록
                DLog.d(DEBUG_TAG, "video_friend_btn click");

                // A user cannot add themselves as a friend or like themselves. Both cases compare
                // myUserId against the partner id.
                if (superApp.myUserId.equals(to_user_id)) {
                    Toast.makeText(mContext, "본인입니다.", Toast.LENGTH_SHORT).show();
                } else {
                    setFriend();
                }
                break;

            case R.id.video_good_btn:   //좋아요
                DLog.d(DEBUG_TAG, "video_good_btn click");

                if (superApp.myUserId.equals(to_user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else {
                    // The toast appears right away, whatever the server replies. The real outcome
                    // arrives later in handler with code 300.
                    setGood();
                    Toast.makeText(mContext, "좋아요~", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.volume_switch_btn:
                DLog.d(DEBUG_TAG, "volume_switch_btn click : " + isVolume);

                ImageView volume_image = (ImageView) findViewById(R.id.volume_image);

                // Toggles between earpiece and speakerphone. The icon is the phone icon while
                // speakerphone is on and the volume icon while it is off. phoneRTC is set only
                // once startPhoneRTC has run, which happens before setButton.
                if (isVolume) {
                    isVolume = false;

                    volume_image.setImageResource(R.drawable.baseline_volume_48);

                    Toast.makeText(mContext, "전화모드로 변경되었습니다.", Toast.LENGTH_SHORT).show();

                    phoneRTC.switchSpeakerphone(isVolume);
                } else {
                    isVolume = true;
                    volume_image.setImageResource(R.drawable.baseline_phone_48);
                    Toast.makeText(mContext, "스피커폰으로 변경되었습니다.", Toast.LENGTH_SHORT).show();
                    phoneRTC.switchSpeakerphone(isVolume);
                }
                break;


            default:
                break;
        }
    }

    /**
     * Posts the partner id and own id to the like endpoint. The reply goes to handler with code
     * 300.
     */
    public void setGood() {
        try {
            org.json.simple.JSONObject sendObj = new org.json.simple.JSONObject();
            org.json.simple.JSONObject sendObj2 = new org.json.simple.JSONObject();

            String sUrl = "http://app-server.example:8080/" + "api/talk/updateGood.json";

            sendObj2.put("user_id", to_user_id);
            sendObj2.put("my_user_id", superApp.myUserId);

            sendObj.put("clientPara", sendObj2);

            new NaoJson(handler, sUrl, mContext, false, 300).execute(sendObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends own id, partner id and partner name as form parameters through Nao. The reply goes to
     * handler with code 400, which only shows a toast.
     */
    public void setFriend() {
        try {

            // 값을 전달해줄 파라미터.
            HashMap<String, String> param = new HashMap<String, String>();

            param.put("my_id", superApp.myUserId);
            param.put("user_id", to_user_id);
            param.put("user_name", to_user_name);

            String sUrl = "http://app-server.example:8080/" + "api/talk/insertMyFriend.do";
            new Nao(handler, sUrl, mContext, 400).execute(param);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the RTC session and wires its callbacks to the socket. Local SDP and ICE candidates
     * are emitted on the "message" event, and the remote stream starts the clock and the billing.
     */
    private void startPhoneRTC() {
        DLog.d(DEBUG_TAG, "#### typeOffer : " + typeOffer);

        phoneRTC = new PhoneRTC(mContext);

        phoneRTC.connect(new WebRTC.WebRTCCallbacks() {
            @Override
            public void onCreateLocalSdp(String sdp) {
                DLog.d(DEBUG_TAG, "#### sdp : " + sdp);
                // Both branches send the same fields and differ only in "type", which tells the
                // peer whether to call receiveOffer or receiveAnswer.
                if (typeOffer) {
                    DLog.d(DEBUG_TAG, "#### offer sdp");

                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("type", "offer");
                        obj.put("to_user_id", to_user_id);
                        obj.put("sdp", sdp);
                        obj.put("room_key", superApp.ROOM_KEY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("message", obj);
                } else {
                    DLog.d(DEBUG_TAG, "#### answer sdp");

                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("type", "answer");
                        obj.put("to_user_id", to_user_id);
                        obj.put("sdp", sdp);
                        obj.put("room_key", superApp.ROOM_KEY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("message", obj);
                }
            }

            @Override
            public void didReceiveRemoteStream() {
                DLog.d(DEBUG_TAG, "####didReceiveRemoteStream");

                // Start of the billed call: the spinner closes, any earlier clock loop is removed
                // before a new one starts, and mBaseTime and pointOutStartTime share the same
                // instant. The start charge is then posted.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                mTimer.removeMessages(0);
                mTimer.sendEmptyMessage(0);
                phone_time.setText("00:00");
                mBaseTime = SystemClock.elapsedRealtime();

                pointOutStartTime = mBaseTime;
                pointStartOut();

                setButton();

                if ("남".equals(superApp.myUserSex)) {
                    startPointCheckTimer();
                }

            }

            @Override
            public void onIceCandidate(String sdp, String sdpMid, int sdpMLineIndex) {

                JSONObject obj = new JSONObject();

                try {
                    obj.put("type", "candidate");
                    obj.put("candidate", sdp);
                    obj.put("id", sdpMid);
                    obj.put("to_user_id", to_user_id);
                    obj.put("label", sdpMLineIndex);
                    obj.put("room_key", superApp.ROOM_KEY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mSocket.emit("message", obj);

            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                DLog.d(DEBUG_TAG, "onIceConnectionChange : " + (iceConnectionState.toString()));
                // Compares the state name rather than the enum constant. Setting isPlay first
                // ensures the posted Runnable calls pointEndOut even if the start charge never
                // succeeded, and isEndSend keeps it from running twice.
                if ("DISCONNECTED".equals(iceConnectionState.toString())) {
                    isPlay = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, "상대의 영상이 종료 되었습니다!!", Toast.LENGTH_SHORT).show();
                            if (isPlay) {
                                if (!isEndSend) {
                                    pointEndOut();
                                }
                                isPlay = false;
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the call directly. Confirming queues a room_out message for the peer
        // and then runs the full teardown in finish().
        new AlertDialog.Builder(this)
                .setMessage("통화를 종료합니다")
                .setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                DLog.d(DEBUG_TAG, "#### superApp.ROOM_KEY : " + superApp.ROOM_KEY);
                                sendMsg("room_out", superApp.myUserId + "^#$%^" + superApp.myUserName + "^#$%^" + superApp.ROOM_KEY);
                                finish();
                            }
                        })
                .setNegativeButton("취소", null).show();
    }

    @Override
    public void finish() {
        DLog.d(DEBUG_TAG, "#### finish : " + phoneRTC);

        try {
            // pointEndOut calls finish() again. Because it sets isEndSend first, the nested call
            // skips this branch and does the teardown.
            if (isPlay) {
                if (!isEndSend) {
                    pointEndOut();
                }
                isPlay = false;
            }
            if (SocketReceiver != null) {
                try {
                    unregisterReceiver(SocketReceiver);
                } catch (IllegalArgumentException e) {
                }
                SocketReceiver = null;
            }
            mTimer.removeMessages(0);
            mTimer = null;

            if (phoneRTC != null) {
                phoneRTC.stopRTC();
            }
            timer.cancel();
            timer = null;

        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "#### unregisterReceiver Exception : " + e.getMessage());
        }
        try {
            mSocket.disconnect();
        } catch (Exception e) {
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        phoneRTC = null;
        superApp.ROOM_KEY = "";
        superApp.peerConnection = null;
        isPlay = false;
        mSocket = null;
        super.finish();
    }

    /**
     * Computes the elapsed call time as HH:MM:SS and stores the raw milliseconds in chatTime.
     * Example: 3725000 ms gives 3725 s, shown as "01:02:05".
     */
    public String getTime() {

        chatTime = SystemClock.elapsedRealtime() - mBaseTime;

        long secs = (chatTime) / 1000;
        String retTime = String.format("%02d:%02d:%02d", secs / 60 / 60, secs / 60 % 60, secs % 60);

        if ("남".equals(superApp.myUserSex)) {
            // An exact string match. The clock ticks every 100 ms, so each second's string is
            // produced several times and the match is reached while the clock keeps running.
            if (exitTime.equals(retTime)) {
                DLog.d(DEBUG_TAG, "########## exitTime : " + exitTime);
                DLog.d(DEBUG_TAG, "########## rtnTime : " + retTime);

                sendMsg("room_out", superApp.myUserId + "^#$%^" + superApp.myUserName + "^#$%^" + superApp.ROOM_KEY);
                Toast.makeText(mContext, "포인트가 부족 합니다!!", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        return retTime;
    }

    /**
     * A daemon Timer runs pointCheck immediately and then every 10000 ms. The timer field is
     * assigned here, and finish() cancels it.
     */
    public void startPointCheckTimer() {
        DLog.d(DEBUG_TAG, "startPointCheckTimer");
        timer = new Timer(true);
        timer.schedule(pointCheck, 0, 10000);  // 즉시 시작 후 10초마다 실행
    }

    /**
     * Charged duration in milliseconds. Example: pointOutStartTime 1000000 and now 1095500 give
     * 95500.
     */
    public long outPointTime() {
        return SystemClock.elapsedRealtime() - pointOutStartTime;
    }

    /**
     * 콜에 OK 받아서 들어왔다가 스스로 취소 했을때 종료
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DLog.d(DEBUG_TAG, "########## PhoneActivity onActivityResult() : " + requestCode + " / " + resultCode);

        // Request code 1 is PhoneOfferActivity. RESULT_OK from it means this user cancelled while
        // waiting, so the call ends.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Posts the start charge with the live point value and the room key. Only an isSuccess of "01"
     * sets isPlay, and other replies or failures are just logged. The Gson body is turned into a
     * string and parsed again with json-simple to read Result.isSuccess.
     */
    public void pointStartOut() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app-server.example:8080/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService service = retrofit.create(NaoService.class);

        HashMap<String, Object> sendObj = new HashMap<String, Object>();
        sendObj.put("from_user_id", superApp.myUserId);
        sendObj.put("from_user_sex", superApp.myUserSex);
        sendObj.put("to_user_id", to_user_id);
        sendObj.put("out_point", superApp.OUT_PHONE_LIVE_POINT);
        sendObj.put("room_key", superApp.ROOM_KEY);

        Call<JsonObject> call_point = service.pointPhoneStartOut(sendObj);
        call_point.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call_join, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject point_obj = response.body();

                    if (point_obj != null) {
                        org.json.simple.JSONObject obj3 = (org.json.simple.JSONObject) JSONValue.parse(String.valueOf(point_obj));
                        org.json.simple.JSONObject ret_obj = (org.json.simple.JSONObject) obj3.get("Result");

                        String isSuccess = ret_obj.get("isSuccess").toString();

                        if ("01".equals(isSuccess)) {

                            isPlay = true;

                            DLog.e(DEBUG_TAG, "차감 완료 1");
                        } else {
                            DLog.e(DEBUG_TAG, "차감 오류 1");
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
     * Posts the charged duration in milliseconds as out_point_time, opens CamScoreActivity for the
     * partner and then finishes. The request is queued before finish() and runs on its own, so its
     * reply can arrive after the screen has closed.
     */
    public void pointEndOut() {
        isEndSend = true;
        String out_point_time = outPointTime() + "";
        DLog.d(DEBUG_TAG, "@@@@@@out_point_time : " + out_point_time);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app-server.example:8080/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService service = retrofit.create(NaoService.class);

        HashMap<String, Object> sendObj = new HashMap<String, Object>();
        sendObj.put("from_user_id", superApp.myUserId);
        sendObj.put("from_user_sex", superApp.myUserSex);
        sendObj.put("to_user_id", to_user_id);
        sendObj.put("out_point_time", out_point_time);
        sendObj.put("room_key", superApp.ROOM_KEY);

        Call<JsonObject> call_point = service.pointPhoneEndOut(sendObj);
        call_point.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call_join, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject point_obj = response.body();

                    if (point_obj != null) {
                        org.json.simple.JSONObject obj3 = (org.json.simple.JSONObject) JSONValue.parse(String.valueOf(point_obj));
                        org.json.simple.JSONObject ret_obj = (org.json.simple.JSONObject) obj3.get("Result");

                        String isSuccess = ret_obj.get("isSuccess").toString();

                        if ("01".equals(isSuccess)) {

                            DLog.e(DEBUG_TAG, "차감 완료 2");
                        } else {

                            DLog.e(DEBUG_TAG, "차감 오류 2");
                        }

                        isPlay = false;
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });

        Intent com_intent = new Intent(mContext, CamScoreActivity.class);
        com_intent.putExtra("to_user_id", to_user_id);
        com_intent.putExtra("to_user_name", to_user_name);
        mContext.startActivity(com_intent);
        finish();
    }

    //---------------------
    public void startWebSocket() {
        try {
            // Delegates to the platform's default hostname check, so the custom client verifies
            // hostnames as HttpsURLConnection does.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .hostnameVerifier(hostnameVerifier)
                    .build();

            // The same OkHttp client is set as the library default and in the options, so polling
            // and websocket traffic share one client.
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            IO.setDefaultOkHttpCallFactory(okHttpClient);

            IO.Options options = new IO.Options();
            options.callFactory = okHttpClient;
            options.webSocketFactory = okHttpClient;

            options.secure = false;
            // Websocket only, with no long-polling fallback.
            options.transports = new String[]{"websocket"};

            mSocket = IO.socket("http://app-server.example:8091/", options);
            // Listeners are attached before connect(), so the connect event and the first replies
            // are not missed.
            mSocket.on(Socket.EVENT_CONNECT, onConnected);
            mSocket.on("join_ok", onJoinOk);
            mSocket.on("call_no", onCallNo);
            mSocket.on("call_ok", onCallOk);
            mSocket.on("room_out", onRoomOut);
            mSocket.on("room_user_cnt", onRoomUserCnt); //상대가 나감
            mSocket.on("good_ok", onGoodMsg);
            mSocket.on("room_error_out", onRoomErrorOut); //어떤사람이던 상대가 방을 나가면 나도 나감
            mSocket.on("to_room_out", onToRoomOut);
            mSocket.on("message", onMessage);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisConnected);

            mSocket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    // Anonymous Listener Emitter 객체
    private Emitter.Listener onConnected = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // socket.io calls listeners off the main thread. Each handler posts to the UI thread
            // before touching views or sending. On connect the user joins with "id^#$%^name".
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### Connection.");
                    sendMsg("join", superApp.myUserId + "^#$%^" + superApp.myUserName);
                }
            });
        }
    };

    // Anonymous Listener Emitter 객체
    private Emitter.Listener onJoinOk = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onJoinOk.");

                    String data = (String) args[0];
                    DLog.d(DEBUG_TAG, "##### onJoinOk data : " + data);

                    // After join_ok, the Offer side asks the peer with call_yn. The Answer side,
                    // if already accepted, sends call_ok. Both messages carry own id, own name,
                    // room key, partner id and partner name joined with ^#$%^.
                    if ("join_ok".equals(data)) {
                        if (!typeOffer) {
                            DLog.d(DEBUG_TAG, "#### 신청자가 아닐경우 call_yn : " + call_yn);

                            if ("OK".equals(call_yn)) {
                                DLog.d(DEBUG_TAG, "#### 신청자에게 승인 메세지 전송 call_yn : " + call_yn);
                                sendMsg("call_ok", superApp.myUserId + "^#$%^" + superApp.myUserName + "^#$%^" + superApp.ROOM_KEY + "^#$%^" + to_user_id + "^#$%^" + to_user_name);
                            }
                        } else {
                            sendMsg("call_yn", superApp.myUserId + "^#$%^" + superApp.myUserName + "^#$%^" + superApp.ROOM_KEY + "^#$%^" + to_user_id + "^#$%^" + to_user_name);
                        }
                    }
                }
            });
        }
    };

    // Anonymous Listener Emitter 객체
    private Emitter.Listener onCallNo = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onCallNo.");

                    String data = (String) args[0];
                    DLog.d(DEBUG_TAG, "##### onCallNo data : " + data);

                    // The peer declined. The static PhoneOfferActivity instance is closed along
                    // with this screen.
                    Toast.makeText(mContext, "상대가 영상채팅을 거절 했습니다!!", Toast.LENGTH_SHORT).show();

                    PhoneOfferActivity.phoneOfferActivity.finish();

                    finish();
                }
            });
        }
    };

    // Anonymous Listener Emitter 객체
    private Emitter.Listener onCallOk = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onCallOk.");

                    String data = (String) args[0];
                    DLog.d(DEBUG_TAG, "##### onCallOk data : " + data);
                    DLog.d(DEBUG_TAG, "#### 상대방의 음성 통화 승인 createOffer");

                    // The peer accepted. Only now does the Offer side create its SDP, which
                    // returns through onCreateLocalSdp and is emitted as "offer".
                    phoneRTC.createOffer();

                    PhoneOfferActivity.phoneOfferActivity.finish();
                }
            });
        }
    };

    // Anonymous Listener Emitter 객체
    private Emitter.Listener onRoomOut = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onRoomOut.");

                    String data = (String) args[0];

                    DLog.d(DEBUG_TAG, "#### 상대가 영상 통화 중지");

                    Toast.makeText(mContext, "상대가 영상채팅방을 나갔습니다!!", Toast.LENGTH_SHORT).show();

                    finish();
                }
            });
        }
    };

    // Anonymous Listener Emitter 객체
    private Emitter.Listener onRoomUserCnt = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onRoomUserCnt.");

                    String data = (String) args[0];

                    // A count of "0" means the room has emptied, which ends the call. Any other
                    // count is ignored.
                    if ("0".equals(data)) {
                        Toast.makeText(mContext, "상대가 영상채팅 신청을 취소 했습니다!!", Toast.LENGTH_SHORT).show();

                        finish();
                    }
                }
            });
        }
    };

    // Anonymous Listener Emitter 객체
    private Emitter.Listener onGoodMsg = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onGoodMsg.");

                    String data = (String) args[0];

                    // The sender puts the liker's name after the target id, but this toast shows
                    // the first field.
                    String[] sppArr = Util.split(data, "^#$%^");

                    Toast.makeText(mContext, sppArr[0] + "님이 좋아요를 전송했습니다.", Toast.LENGTH_SHORT).show();

                }
            });
        }
    };


    // Anonymous Listener Emitter 객체
    private Emitter.Listener onRoomErrorOut = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onRoomErrorOut.");

                    String data = (String) args[0];

                    DLog.d(DEBUG_TAG, "#### 상대의 영상이 종료 되었습니다!!");

                    Toast.makeText(mContext, "상대의 영상이 종료 되었습니다!!", Toast.LENGTH_SHORT).show();

                    finish();
                }
            });
        }
    };


    // Anonymous Listener Emitter 객체
    private Emitter.Listener onToRoomOut = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onToRoomOut.");

                    String data = (String) args[0];

                    Toast.makeText(mContext, "상대가 취소 하셨습니다!!", Toast.LENGTH_SHORT).show();

                    finish();
                }
            });
        }
    };

    private Emitter.Listener onMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onMessage.");

                    // Dispatches RTC signaling by "type". An SDP of the wrong kind for this side
                    // is ignored. The candidate label is read as a string and parsed, which
                    // accepts both a JSON number and a numeric string.
                    JSONObject obj = (JSONObject) args[0];

                    try {
                        String type = obj.getString("type");
                        DLog.d(DEBUG_TAG, "#### PhoneActivity type : " + type);
                        if ("answer".equals(type)) {
                            String sdp = obj.getString("sdp");
                            if (typeOffer) {
                                phoneRTC.receiveAnswer(sdp);
                            }
                        } else if ("offer".equals(type)) {
                            String sdp = obj.getString("sdp");
                            if (!typeOffer) {
                                phoneRTC.receiveOffer(sdp);
                            }
                        } else if ("candidate".equals(type)) {
                            String candidate = obj.getString("candidate");
                            String id = obj.getString("id");
                            String labelStr = obj.getString("label");
                            int label = Integer.parseInt(labelStr);
                            phoneRTC.addIceCandidate(candidate, id, label);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener onDisConnected = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### DisConnection.");
                }
            });
        }
    };

    // 상대가 통화를 종료했을때 화면 종료
    public BroadcastReceiver SocketReceiver = new BroadcastReceiver() {
        // Ends the call when a broadcast with type "room_out" arrives on the registered action.
        // Other types are ignored.
        public void onReceive(Context context, Intent intent) {
            String rcvType = intent.getStringExtra("type");
            String rcvMsg = intent.getStringExtra("msg");

            if ("room_out".equals(rcvType)) {
                Toast.makeText(mContext, "상대가 통화를 종료 했습니다!!", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };


    // --- 웹소켓 전송 메세지 ------------------
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Wraps the type and text as {"type","message"} and emits them on the "msg" event. This is a
     * different event from the "message" event used for RTC signaling. If the socket is null or
     * not connected when the post runs, the message is dropped without error.
     */
    public void sendMsg(String msgType, String msg) {
        final String tt = msgType;
        final String mm = msg;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("type", tt);
                    obj.put("message", mm);
                } catch (Exception e) {
                }
                if (mSocket != null && mSocket.connected()) {
                    DLog.d(DEBUG_TAG, "#### msg json : " + obj);
                    mSocket.emit("msg", obj);
                }
            }
        }, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DLog.e(DEBUG_TAG, "#### onDestroy");
        // Runs the teardown when the system destroys the activity without finish() having been
        // called, so the socket, timers and RTC are still released.
        if(!isFinishing()) finish();
    }

}
