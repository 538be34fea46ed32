/*
 * Runs one side of a paid one-to-one video call. A Socket.IO connection carries the join and
 * approval handshake, the WebRTC offer, answer and candidate messages, chat lines, gifts and
 * likes, while a WebRTC helper captures, filters and renders the video. The intent's cam_type
 * picks the role: "Offer" waits in CamOfferActivity and creates the offer only after the peer's
 * call_ok, and "Answer" starts media only when call_yn is "OK". When the remote stream arrives,
 * the call clock, server billing and control buttons start, and for "남" users a point budget
 * bounds the call length. Exits funnel into finish(), which ends billing and releases the
 * receiver, timers, media and socket.
 */
package com.mibevo.camandchat.view;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.video.filter.beauty.GPUImageBeautyFilter;
import com.mibevo.camandchat.webrtc.WebRTC;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;
import org.michaelbel.bottomsheet.BottomSheet;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acts as its own click listener for the call controls. setButton attaches it only from
 * didReceiveRemoteStream, so gift, like, chat and media buttons respond only once the peer's video
 * has arrived.
 */
public class CamActivity extends Activity implements View.OnClickListener {
    private final static String DEBUG_TAG = "##CamActivity";

    /**
     * Holds the most recently built gift bottom sheet; each press of the gift button builds a new
     * one and replaces it.
     */
    private BottomSheet.Builder giftBuilder;

    /**
     * Chat input dialog built by chatMessage; actionListener closes it through this field rather
     * than through the dialog passed to its callbacks.
     */
    private ElegantDialog dialog;
    /**
     * Peer's user id from the intent. It goes into every signaling payload and server request, and
     * it is compared with myUserId to refuse gifts, likes and friend requests aimed at oneself.
     */
    private String to_user_id = null;
    private String to_user_name = null;
    /**
     * Role from the intent: "Offer" for the caller, "Answer" for the callee; any other value
     * starts neither role's media in onCreate.
     */
    private String cam_type = null;
    /**
     * Read only on the "Answer" side. "OK" gates both starting WebRTC in onCreate and sending
     * call_ok once the server answers join with join_ok.
     */
    private String call_yn = null;
    /**
     * Read from the intent, while the signaling payloads use superApp.ROOM_KEY instead.
     */
    private String room_key;
    /**
     * True for the caller. It decides whether onMessage accepts answers or offers and whether
     * local SDP leaves as an offer or an answer, so the two sides never both offer.
     */
    private boolean typeOffer = false;
    /**
     * True while the microphone is live; the sound button flips it and passes the opposite value
     * to webRTC.setMute.
     */
    private boolean isMute = true;
    private boolean isView = true;
    /**
     * True once the server confirmed billing start, or once an ICE disconnect was seen; while
     * true, finish() reports billing end before tearing down.
     */
    private boolean isPlay = false;
    /**
     * False means earpiece mode and true means speakerphone; the value is passed straight to
     * webRTC.switchSpeakerphone.
     */
    private boolean isVolume = false;
    /**
     * Set at the top of pointEndOut so the end-of-billing request goes out at most once, even
     * though pointEndOut calls finish(), which checks this flag before calling it again.
     */
    private boolean isEndSend = false;
    /**
     * elapsedRealtime in ms when the remote stream arrived; outPointTime measures the billed
     * duration from it.
     */
    private long pointOutStartTime = 0;
    /**
     * Call clock value "HH:mm:ss" at which getTime ends the call for "남" users. For them it is
     * recomputed in onCreate and after each accepted gift, so this default matters only until
     * then.
     */
    private String exitTime = "01:00:00";
    /**
     * Elapsed call time in ms, refreshed by getTime on every clock tick. Each balance estimate
     * charges OUT_VC_LIVE_POINT per completed 10 s of it.
     */
    private long chatTime = 0;
    /**
     * Points left after the start fee and any gifts sent, but before time charges; the live
     * balance is derived from it each time as myPoint minus the time charge, not stored.
     */
    private int myPoint=0;
    /**
     * Set to this activity in onCreate and used for toasts, resources and starting the follow-up
     * screens.
     */
    private Context mContext;
    /**
     * Remote video container (R.id.remote_view); setFullScreen exchanges its size and position
     * with the local container.
     */
    private FrameLayout frameLayout;
    /**
     * Local video container (R.id.local_view); on API levels above 26 tapping it switches to the
     * layout where it fills the screen.
     */
    private FrameLayout linearLayout;
    private WebRTC webRTC;
    /**
     * Resolves the user_image tag in received chat lines to the peer's avatar; any other source
     * yields no image.
     */
    private Html.ImageGetter imageGetter;
    /**
     * Peer avatar: the bundled man or woman drawable when to_user_image is "남" or "여", otherwise a
     * wrapper around userUrlBm downloaded in onCreate.
     */
    private Drawable userDrawable;
    private Bitmap userUrlBm;
    /**
     * Application object holding the session: user id, name, sex, room key and the point rates
     * OUT_VC_START_POINT and OUT_VC_LIVE_POINT, which are strings parsed wherever they are used.
     */
    private TopApplication superApp;
    /**
     * Socket.IO connection created in startWebSocket and cleared in finish(); sendMsg checks it
     * for null and for a live connection before each emit.
     */
    public Socket mSocket = null;
    /**
     * Daemon Timer created in startPointCheckTimer; finish() cancels it and clears the field.
     */
    private Timer timer;
    /**
     * Built in onCreate only for "남" users and scheduled once the remote stream arrives; it ends
     * the call as soon as the estimated balance goes negative.
     */
    private TimerTask pointCheck;
    private BootstrapEditText chat_msg_write_str;
    private TextView chat_text;
    /**
     * Used by updateSticker to open sticker description JSON files from the app assets.
     */
    private AssetManager assetManager;
    /**
     * Lottie view that playAni fills with gift.json or good.json.
     */
    private LottieAnimationView animationView;
    private RelativeLayout random_relativeLayout;
    private LinearLayout random_linearLayout;
    private SurfaceViewRenderer local_render_view;
    private SurfaceViewRenderer remote_render_view;
    /**
     * Shown only on API levels above 26, the same condition under which tapping the local view
     * swaps the layout.
     */
    private FrameLayout turn_btn_area;
    // 전체 화면 사용 유무
    private boolean isFull = false;
    /**
     * Overlay areas that setFullScreen raises after swapping the video containers, so the clock,
     * chat and buttons stay above the video.
     */
    private FrameLayout time_area;
    private LinearLayout text_area;
    private FrameLayout chat_area;
    private FrameLayout btn_area;
    /**
     * Holds the Lottie animation; playAni shows it and its end listener hides it again.
     */
    private FrameLayout gift_view_area;

    /**
     * Receives the results of the NaoJson and Nao requests, keyed by the code each request was
     * built with: 100 point check, 200 gift, 300 like, 400 friend request, 500 close. Each payload
     * is the reply text in msg.obj, read with Util.jsonParser under Result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if (msg.what == 100) {
                // If isSuccess is not "01", point stays "0", so the check below treats the balance
                // as zero.
                String isSuccess = "00";
                String point = "0";

                isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if ("01".equals(isSuccess)) {
                    point = Util.jsonParser(msg.obj.toString(), "Result", "point");
                }
                DLog.d(DEBUG_TAG, "chaeck_point : " + point);
                int chk_point = Integer.parseInt(point);
                // Closes the call when the server balance is below the start fee; a balance of 150
                // against an OUT_VC_START_POINT of 200 shows the toast and finishes.
                if(chk_point < Integer.parseInt(superApp.OUT_VC_START_POINT)) {
                    Toast.makeText(mContext, "포인트가 부족 합니다", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }else if(msg.what == 200) {
                String result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if ("01".equals(result)) {

                    // Gift accepted by the server: the chat shows a sent-gift line, the peer is
                    // told with send_gift, and the spent points come off myPoint, so the exit time
                    // moves earlier.
                    String gift_point=Util.jsonParser(msg.obj.toString(), "Result", "giftPoint");
                    // 선물 아이콘 포함
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    // A single space is appended first so the ImageSpan has one character to cover
                    // with the icon; the same pattern builds every icon line in this class.
                    builder.append(" ");
                    builder.setSpan(new ImageSpan(mContext, R.drawable.gift), builder.length()-1, builder.length(), 0);
                    builder.append(to_user_name+"님에게 선물 "+gift_point+" 를 보냈습니다.").append("\n");
                    chat_text.append(builder);
                    // 채팅창 자동 스크롤
                    scrollBottom(chat_text);
                    // Payload fields are joined with the ^#$%^ delimiter, the one that the
                    // receiving listeners split on.
                    sendMsg("send_gift",to_user_id+"^#$%^"+superApp.myUserName+"^#$%^"+gift_point);
                    myPoint=myPoint-Integer.parseInt(gift_point);
                    // Balance after the gift minus time charged in completed 10 s blocks: myPoint
                    // 500, chatTime 125000 ms and OUT_VC_LIVE_POINT 20 give 125 / 10 = 12 blocks,
                    // 240 points, so nowPoint is 260.
                    int nowPoint = (int)(myPoint - (chatTime/1000/10*Integer.parseInt(superApp.OUT_VC_LIVE_POINT)));
                    DLog.d(DEBUG_TAG,"onActivityResult nowPoint : "+nowPoint);

                    // Clamping at zero makes the recomputed exit time equal the current clock
                    // second rather than a time already passed, which the exact equality check in
                    // getTime would never match again.
                    if("남".equals(superApp.myUserSex) && nowPoint < 0 ) {
                        // 포인트 부족
                        nowPoint=0;
                    }
                    // The rate is a divisor below, so when it is "0" exitTime is left as it was.
                    if(!(superApp.OUT_VC_LIVE_POINT).equals("0")) {
                        // Seconds the remaining balance still buys, in whole 10 s blocks: 260 / 20
                        // = 13 blocks, times 10 is 130 s.
                        int checkPoint = nowPoint/Integer.parseInt(superApp.OUT_VC_LIVE_POINT)*10;
                        DLog.d(DEBUG_TAG,"#### 200 exitTime1 : "+chatTime);
                        DLog.d(DEBUG_TAG,"#### 200 checkPoint : "+checkPoint);
                        DLog.d(DEBUG_TAG,"#### 200 (chatTime/1000) : "+(chatTime/1000));
                        // Exit moment is measured from call start: 130 s plus the 125 s already
                        // elapsed is 255000 ms, which formats as "00:04:15".
                        int exitMillis = (int)(checkPoint*1000 + chatTime);
                        exitTime = String.format("%02d:%02d:%02d", (exitMillis/1000/60) / 60, (exitMillis/1000/60) % 60, (exitMillis/1000) % 60);
                        DLog.d(DEBUG_TAG,"#### 200 exitTime2 : "+exitTime);
                    }
                } else {
                    Toast.makeText(mContext, "포인트가 부족 합니다", Toast.LENGTH_SHORT).show();
                }
            }else if(msg.what == 300) {
                try {
                    // Any failure while reading the reply lands in the catch below and shows an
                    // error toast instead.
                    String resultCode = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    // "01" records the like, "02" is the one-like-only refusal, and any other code
                    // is a registration error.
                    if ("01".equals(resultCode)) {

                        // 좋아요 아이콘 포함
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        builder.append(" ");
                        builder.setSpan(new ImageSpan(mContext, R.drawable.cam_good), builder.length()-1, builder.length(), 0);
                        builder.append(to_user_name+"님에게 좋아요를 보냈습니다.").append("\n");
                        chat_text.append(builder);
                        // 채팅창 자동 스크롤
                        scrollBottom(chat_text);
                        // The peer is notified only after the server accepts the like, so a
                        // refused repeat like sends nothing.
                        sendMsg("good", to_user_id + "^#$%^" + superApp.myUserName);
                    } else if ("02".equals(resultCode)) {
                        Toast.makeText(mContext, "좋아요는 1회만 가능합니다!!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "등록 오류!!", Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception e) {
                    Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
                }
            }else if(msg.what == 400) {
                Toast.makeText(mContext, "찜등록!!", Toast.LENGTH_SHORT).show();
            }
            else if(msg.what == 500) {
                // Code 500 closes through finish(), so the normal teardown and billing end still
                // run.
                finish();
            }
        }
    };

    /*통화 시간 표시 갱신*/
    Handler mTimer = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try{
                // Ticks every 100 ms from didReceiveRemoteStream until finish() removes pending
                // messages; ticking faster than once a second lets getTime's exact comparison with
                // exitTime see every second. If getTime or setText throws, the re-post below is
                // skipped and the clock stops.
                cam_time.setText(getTime());
                mTimer.sendEmptyMessageDelayed(0, 100);
            } catch(Exception e) {
            }
        }
    };

    /**
     * Main-thread handler used by sendMsg, so emits are posted to the UI thread even when
     * requested from the Timer thread or socket callbacks.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    // 서버 수신 리시버
    public BroadcastReceiver SocketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the room_out type is acted on; it arrives by broadcast on the action registered
            // in onCreate, apart from the socket's own room_out event.
            String type = intent.getStringExtra("type");
            String msg = intent.getStringExtra("msg");
            if("room_out".equals(type)) {
                Toast.makeText(mContext, "상대가 영상을 종료 했습니다!!",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    /**
     * Announces this user with join on each connect event; the server's join_ok reply continues
     * the handshake in onJoinOk.
     */
    private Emitter.Listener onConnected = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket.IO calls listeners on its own thread, so each listener here moves to the UI
            // thread before touching views or fields.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### Connection.");

                    sendMsg("join",superApp.myUserId+"^#$%^"+superApp.myUserName);
                }
            });
        }
    };

    /**
     * After join_ok the caller sends call_yn to ask the peer, while an answerer who accepted sends
     * call_ok back; an answerer whose call_yn is not "OK" sends nothing.
     */
    private Emitter.Listener onJoinOk = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onJoinOk.");

                    String data = (String) args[0];
                    DLog.d(DEBUG_TAG, "##### onJoinOk data : " + data);

                    if("join_ok".equals(data)) {
                        if(!typeOffer) {
                            DLog.d(DEBUG_TAG, "#### 신청자가 아닐경우 call_yn : "+call_yn);
                            if("OK".equals(call_yn)) {
                                DLog.d(DEBUG_TAG, "#### 신청자에게 승인 메세지 전송 call_yn : "+call_yn);
                                sendMsg("call_ok", superApp.myUserId + "^#$%^" + superApp.myUserName + "^#$%^" + superApp.ROOM_KEY + "^#$%^" + to_user_id + "^#$%^" + to_user_name);
                            }
                        } else {
                            // Five fields: my id, my name, room key, peer id and peer name.
                            sendMsg("call_yn", superApp.myUserId + "^#$%^" + superApp.myUserName + "^#$%^" + superApp.ROOM_KEY + "^#$%^" + to_user_id + "^#$%^" + to_user_name);
                        }
                    }
                }
            });
        }
    };

    /**
     * Refusal closes the waiting CamOfferActivity through its static camOfferActivity reference as
     * well as this activity.
     */
    private Emitter.Listener onCallNo = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onCallNo.");

                    String data = (String) args[0];
                    DLog.d(DEBUG_TAG, "##### onCallNo data : " + data);

                    Toast.makeText(mContext, "상대가 영상채팅을 거절 했습니다!!",Toast.LENGTH_SHORT).show();
                    CamOfferActivity.camOfferActivity.finish();
                    finish();
                }
            });
        }
    };

    /**
     * The caller creates its SDP offer only here, after the peer accepted; the finished SDP leaves
     * through onCreateLocalSdp.
     */
    private Emitter.Listener onCallOk = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onCallOk.");

                    String data = (String) args[0];
                    DLog.d(DEBUG_TAG, "##### onCallOk data : " + data);

                    DLog.d(DEBUG_TAG, "#### 상대방의 영상 통화 승인 createOffer");
                    webRTC.createOffer();
                    CamOfferActivity.camOfferActivity.finish();

                }
            });
        }
    };

    // 클라이언트 연결종료
    private Emitter.Listener onRoomOut = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onRoomOut.");

                    String data = (String) args[0];
                    DLog.d(DEBUG_TAG, "#### 상대가 영상 통화 중지");

                    Toast.makeText(mContext, "상대가 영상채팅방을 나갔습니다!!",Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    };

    // 서버 연결종료
    private Emitter.Listener onToRoomOut = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onToRoomOut.");

                    String data = (String) args[0];
                    Toast.makeText(mContext, "상대가 취소 하셨습니다!!",Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    };

    /**
     * A count of "0" is shown as the peer having cancelled and ends the call; other counts are
     * ignored.
     */
    private Emitter.Listener onRoomUserCnt = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onRoomUserCnt.");

                    String data = (String) args[0];

                    if("0".equals(data)) {
                        Toast.makeText(mContext, "상대가 영상채팅 신청을 취소 했습니다!!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }
    };

    /**
     * Payload is the sender's name and the gift value split on ^#$%^. The nested runOnUiThread is
     * already on the UI thread, so its body runs at once.
     */
    private Emitter.Listener onSendGift = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onSendGift.");

                    String[] msg_str = Util.split((String) args[0], "^#$%^");
                    String user_name = msg_str[0];
                    String gift_value = msg_str[1];

                    CamActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playAni("gift");
                            // 선물 아이콘 포함
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(" ");
                            builder.setSpan(new ImageSpan(mContext, R.drawable.gift), builder.length()-1, builder.length(), 0);
                            builder.append(user_name+"님에게 선물 "+gift_value+" 을 받았습니다.").append("\n");
                            chat_text.append(builder);
                            // 채팅창 자동 스크롤
                            scrollBottom(chat_text);
                        }
                    });
                }
            });
        }
    };

    /**
     * Only the first payload field, the sender's name, is used to build the like line.
     */
    private Emitter.Listener onGoodMsg = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onGoodMsg.");

                    String[] msg_str = Util.split((String) args[0], "^#$%^");
                    String from_user_name = msg_str[0];
                    CamActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playAni("good");
                            // 좋아요 아이콘 포함
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(" ");
                            builder.setSpan(new ImageSpan(mContext, R.drawable.cam_good), builder.length()-1, builder.length(), 0);
                            builder.append(from_user_name+"님이 좋아요를 전송했습니다.").append("\n");
                            chat_text.append(builder);
                            // 채팅창 자동 스크롤
                            scrollBottom(chat_text);
                        }
                    });
                }
            });
        }
    };

    private Emitter.Listener onRoomErrorOut = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onRoomErrorOut.");

                    String data = (String) args[0];
                    DLog.d(DEBUG_TAG, "#### 상대의 영상이 종료 되었습니다!!");

                    Toast.makeText(mContext, "상대의 영상이 종료 되었습니다!!",Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    };

    // 피어 채팅 메세지
    private Emitter.Listener onCamChatMsg = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onCamChatMsg.");

                    // Payload splits into sender id, sender name and text; only the text is shown.
                    String[] msg_str = Util.split((String) args[0], "^#$%^");
                    String from_user_id = msg_str[0];
                    String from_user_name = msg_str[1];
                    String chat_msg = msg_str[2];

                    // The text is HTML-escaped before being wrapped with the avatar tag, so markup
                    // typed by the peer shows literally; imageGetter supplies the picture for
                    // user_image.
                    chat_text.append(Html.fromHtml("<img src='user_image'/> "+Html.escapeHtml(chat_msg)+"<br/>", imageGetter, null));
                    // 채팅창 자동 스크롤
                    scrollBottom(chat_text);
                }
            });
        }
    };

    // WebRTC 시그널링 메세지
    private Emitter.Listener onMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG, "##### onMessage.");

                    // Signaling arrives as JSON objects typed answer, offer or candidate; each
                    // role ignores the SDP type it sends itself, and a missing key is only logged.
                    JSONObject message = (JSONObject) args[0];
                    try {
                        String type = message.getString("type");
                        DLog.d(DEBUG_TAG, "#### CamActivity type : "+type);
                        if("answer".equals(type)) {
                            String sdp = message.getString("sdp");

                            if(typeOffer) {
                                webRTC.receiveAnswer(sdp);
                            }

                        } else if("offer".equals(type)) {
                            String sdp = message.getString("sdp");

                            if(!typeOffer) {
                                webRTC.receiveOffer(sdp);
                            }
                        } else if("candidate".equals(type)) {
                            String candidate = message.getString("candidate");
                            String id = message.getString("id");
                            String label = message.getString("label");

                            // label travels as JSON and is read with getString, then parsed back
                            // to the int that onIceCandidate sent.
                            webRTC.addIceCandidate(candidate, id, Integer.parseInt(label));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    // 연결 끊김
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

    /**
     * Checks the session, reads the intent, prepares the avatar, opens the socket, sets the exit
     * time, starts the role's media, and wires the views and the receiver. It finishes and returns
     * early when myUserSex or ROOM_KEY is blank, or when a "남" user has no my_point extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cam);
        // FLAG_SECURE keeps the call out of screenshots and screen recordings; FLAG_KEEP_SCREEN_ON
        // keeps the display awake for the whole call.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = this;
        superApp =(TopApplication)getApplicationContext();
        // 전체 화면 사용 유무
        isFull = false;
        linearLayout = (FrameLayout)findViewById(R.id.local_view);
        frameLayout = (FrameLayout)findViewById(R.id.remote_view);

        Util.hideKeyboard(this);

        // Blank sex means no session, so the activity closes before any network work.
        if("".equals(Util.trim(superApp.myUserSex))) {
            finish();
            return;
        }

        // The point check reply (code 100) closes the call if the server balance is below the
        // start fee.
        if("남".equals(superApp.myUserSex)) {
            // 포인트 불러오기
            getPoint();
        }

        // A blank ROOM_KEY leaves nothing to address signaling to, so the activity closes.
        if("".equals(Util.trim(superApp.ROOM_KEY))) {
            finish();
            return;
        }
        room_key = getIntent().getExtras().getString("room_key");
        to_user_id = getIntent().getExtras().getString("to_user_id");
        to_user_name = getIntent().getExtras().getString("to_user_name");
        cam_type = getIntent().getExtras().getString("cam_type");
        String to_user_image = getIntent().getExtras().getString("to_user_image");
        DLog.d(DEBUG_TAG, "#### to_user_image : " + to_user_image);

        String point_my = getIntent().getExtras().getString("my_point");
        // A "남" user must bring a my_point extra, since the time limit and every balance estimate
        // derive from it.
        if("남".equals(superApp.myUserSex) && "".equals(Util.trim(point_my))) {
            finish();
            return;
        }

        // The start fee comes off up front: a my_point of 1200 with OUT_VC_START_POINT 200 leaves
        // myPoint at 1000.
        myPoint = Integer.parseInt(point_my)-Integer.parseInt(superApp.OUT_VC_START_POINT);
        DLog.d(DEBUG_TAG, "#### myPoint : "+myPoint);

        // 쓰레드 시작
        Thread thread = new Thread() {
            @Override
            public void run() {
                // to_user_image is "남", "여" or an image URL; the URL is fetched on this separate
                // thread because Android does not allow network I/O on the main thread.
                if("남".equals(to_user_image)) {
                    userDrawable = getResources().getDrawable(R.drawable.man);
                }else if("여".equals(to_user_image)) {
                    userDrawable = getResources().getDrawable(R.drawable.woman);
                } else {
                    // 이미지 불러오기
                    try {
                        URL url = new URL(to_user_image);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        userUrlBm = BitmapFactory.decodeStream(is);
                    } catch (Exception e) {

                    }
                }
            }
        };
        thread.start();
        // 쓰레드 종료 기다리기 (최대 2초)
        try {
            // Blocks the UI thread for up to 2 s so the avatar can be ready before chat lines need
            // it. If no bundled drawable was set, the bitmap is wrapped instead, null when the
            // download failed or has not finished.
            thread.join(2000);
            if(userDrawable == null) {
                userDrawable = new BitmapDrawable(mContext.getResources(), userUrlBm);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DLog.d(DEBUG_TAG, "#### userDrawable : "+userDrawable);
        imageGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                if (source.equals("user_image")) {
                    // Every avatar is drawn at 50 by 50 pixels, whatever the source size.
                    userDrawable.setBounds(0, 0, 50, 50);
                    return userDrawable;
                } else {
                    return null;
                }
            }
        };

        // The socket opens before WebRTC starts, so its listeners are registered before any local
        // SDP or candidate needs sending.
        startWebSocket();

        if("남".equals(superApp.myUserSex)) {
            DLog.d(DEBUG_TAG, "#### 남 superApp.OUT_VC_LIVE_POINT : "+superApp.OUT_VC_LIVE_POINT);
            // A zero live rate leaves a budget of 10,000,000 s, so in practice the clock never
            // reaches the exit time.
            int checkPoint = 10000000;
            if(!(superApp.OUT_VC_LIVE_POINT).equals("0")) {
                // Seconds of call the points cover plus 60 s of grace: myPoint 1000 at
                // OUT_VC_LIVE_POINT 20 is 50 blocks, 500 s, plus 60 gives 560 s.
                checkPoint = myPoint/Integer.parseInt(superApp.OUT_VC_LIVE_POINT)*10+60;
            }
            DLog.d(DEBUG_TAG, "#### 남 to_user_id : "+to_user_id);
            DLog.d(DEBUG_TAG, "#### 남 to_user_name : "+to_user_name);
            DLog.d(DEBUG_TAG, "#### 남 cam_type : "+cam_type);
            DLog.d(DEBUG_TAG, "#### 남 checkPoint : "+checkPoint);
            // The *1000/1000 cancels out, so 560 s formats as 560 / 60 / 60 = 0 hours, 9 minutes
            // and 560 % 60 = 20 seconds: "00:09:20".
            exitTime = String.format("%02d:%02d:%02d", (checkPoint*1000/1000/60) / 60, (checkPoint*1000/1000/60) % 60, (checkPoint*1000/1000) % 60);
            DLog.d(DEBUG_TAG, "#### 남 exitTime : "+exitTime);
        }

        // 통화 볼륨을 최대로
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Sets the voice call stream to its maximum with flags 0, so no volume UI appears.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

        random_relativeLayout = (RelativeLayout)findViewById(R.id.random_relativeLayout);
        random_linearLayout = (LinearLayout)findViewById(R.id.random_linearLayout);
        cam_time = (TextView) findViewById(R.id.cam_time);

        // Caller: waits in CamOfferActivity under request code 1 while local media starts; the
        // offer itself is created later in onCallOk.
        if("Offer".equals(cam_type)) {
            typeOffer = true;
            Intent intent = new Intent(mContext, CamOfferActivity.class);
        
            ((Activity)mContext).startActivityForResult(intent, 1);
            startWebRTC();

        } else if("Answer".equals(cam_type)) {
            typeOffer = false;
            call_yn = getIntent().getExtras().getString("call_yn");
            DLog.d(DEBUG_TAG, "#### Answer call_yn : "+call_yn);

            // An answerer who did not accept never starts media, and onJoinOk sends no call_ok for
            // it.
            if("OK".equals(call_yn)) {
                startWebRTC();
                DLog.d(DEBUG_TAG, "#### superApp.myUserId : "+superApp.myUserId);
                DLog.d(DEBUG_TAG, "#### superApp.ROOM_KEY : "+superApp.ROOM_KEY);
            }
        }

        // 서페이스뷰 리지드
        local_render_view = (SurfaceViewRenderer)findViewById(R.id.local_render_view);
        // Keeps the local preview drawn above the remote surface, matching the default small-local
        // layout.
        local_render_view.setZOrderMediaOverlay(true);
        remote_render_view = (SurfaceViewRenderer)findViewById(R.id.remote_render_view);
        remote_render_view.setVisibility(View.VISIBLE);
        chat_text = (TextView)findViewById(R.id.chatText);
        // ScrollingMovementMethod lets the chat TextView scroll itself; scrollBottom jumps it to
        // the end after each append.
        chat_text.setMovementMethod(ScrollingMovementMethod.getInstance());
        turn_btn_area = (FrameLayout)findViewById(R.id.turn_btn_area);

        // 26 버전 초과에서만 전체 화면 보기 사용

        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O) {
            // Tapping only enters the swapped layout; once swapped, setFullScreen clears this
            // listener and puts the toggle on the remote container.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.d(DEBUG_TAG, "#### linearLayout click: "+isFull);
                    if(!isFull) {
                        DLog.d(DEBUG_TAG, "#### linearLayout click");
                        setFullScreen(!isFull);
                    }
                }
            });
            turn_btn_area.setVisibility(View.VISIBLE);
        } else {
            turn_btn_area.setVisibility(View.GONE);
        }

        // Unregistering first keeps the receiver from being registered twice; the
        // IllegalArgumentException for one that is not yet registered is ignored.
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.opendailylife.live.call");
        if(SocketReceiver == null) {
            registerReceiver(SocketReceiver, intent);
        } else {
            try {
                unregisterReceiver(SocketReceiver);
            }
            catch (IllegalArgumentException e) {

            }
            registerReceiver(SocketReceiver, intent);
        }



        // isPlay starts false; only a confirmed billing start or an ICE disconnect sets it.
        isPlay = false;

        if("남".equals(superApp.myUserSex)) {
            // Runs every 10 s; when the time charge exceeds myPoint it announces room_out through
            // sendMsg, which posts to the main thread, and finishes. With myPoint 100 at 20 per
            // block, 5 blocks leave 0 and 6 blocks leave -20, so the call ends at the first check
            // at or after 60 s.
            pointCheck = new TimerTask(){
                @Override
                public void run() {
                    DLog.d(DEBUG_TAG,"pointCheck");
                    DLog.d(DEBUG_TAG,"myPoint : "+myPoint);

                    int nowPoint = (int)(myPoint - (chatTime/1000/10*Integer.parseInt(superApp.OUT_VC_LIVE_POINT)));
                    DLog.d(DEBUG_TAG,"nowPoint : "+nowPoint);
                    if(nowPoint < 0 ) {
                        // 포인트 부족
                        sendMsg("room_out",superApp.myUserId+"^#$%^"+superApp.myUserName+"^#$%^"+superApp.ROOM_KEY);
                        finish();
                    }
                }
            };
        }

        time_area = (FrameLayout)findViewById(R.id.time_area);
        text_area = (LinearLayout)findViewById(R.id.text_area);
        chat_area = (FrameLayout)findViewById(R.id.chat_area);
        btn_area = (FrameLayout)findViewById(R.id.btn_area);
        gift_view_area = (FrameLayout)findViewById(R.id.gift_view_area);
        animationView = findViewById(R.id.gift_view_lottie);

        // Kept for updateSticker, which reads sticker JSON from these assets.
        assetManager = getResources().getAssets();
    }

    /**
     * Swaps which video fills the screen: true makes the local container full size with the remote
     * one as a small inset, false restores the opposite. Each branch reads the other container's
     * size before any layout pass, since setLayoutParams takes effect only on the next layout, so
     * the two sizes are exchanged exactly.
     */
    private void setFullScreen(boolean isFull) {
        this.isFull = isFull;

        // Both containers share this single fade-in animation for the swap.
        Animation messageAniFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        DLog.d(DEBUG_TAG, "#### setFullScreen isFull : "+this.isFull);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if(this.isFull) {
            // 전체 화면
            this.isFull = true;

            // xml에서 설정된 값이 아닌 코드로 LayoutParams를 설정 하려면 다음과 같이 사용
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 150);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // The 100 by 150 constructor size is replaced here with the local container's current
            // size, which the remote container takes over as the inset.
            layoutParams.height = linearLayout.getHeight();
            layoutParams.width = linearLayout.getWidth();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            // The inset sits 15 dp from the left and 50 dp from the top, converted with the
            // display density: at density 3.0 that is 45 px and 150 px.
            layoutParams.leftMargin = Math.round(15 * displayMetrics.density);
            layoutParams.topMargin = Math.round(50 * displayMetrics.density);	// 액션 바 높이 50
            frameLayout.setAnimation(messageAniFadeIn);
            frameLayout.setLayoutParams(layoutParams);
            frameLayout.bringToFront();

            SurfaceViewRenderer local_render_view = (SurfaceViewRenderer)findViewById(R.id.local_render_view);
            SurfaceViewRenderer remote_render_view = (SurfaceViewRenderer)findViewById(R.id.remote_render_view);

            DLog.d(DEBUG_TAG, "####  remote_render_view.getHeight() : "+remote_render_view.getHeight());
            // Surface order flips so the now-small remote surface draws above the full-size local
            // one.
            local_render_view.setZOrderMediaOverlay(false);
            remote_render_view.setZOrderMediaOverlay(true);

            // frameLayout.getHeight() still returns its pre-change size here, so the local
            // container grows to exactly what the remote one filled.
            layoutParams2.height = frameLayout.getHeight();
            layoutParams2.width = frameLayout.getWidth();
            layoutParams2.leftMargin = 0;
            layoutParams2.topMargin = 0;
            linearLayout.setAnimation(messageAniFadeIn);
            linearLayout.setLayoutParams(layoutParams2);
            // Only the small inset takes taps, so tapping the enlarged local view does nothing
            // until the layout swaps back.
            linearLayout.setOnClickListener(null);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.d(DEBUG_TAG, "#### frameLayout click: "+isFull);
                    setFullScreen(!isFull);
                }
            });
            
        } else {
            // 일반 창
            this.isFull = false;

            SurfaceViewRenderer local_render_view = (SurfaceViewRenderer)findViewById(R.id.local_render_view);
            SurfaceViewRenderer remote_render_view = (SurfaceViewRenderer)findViewById(R.id.remote_render_view);
            // setZOrderOnTop puts the local surface above the window again, restoring the small
            // preview over the remote video.
            remote_render_view.setZOrderOnTop(false);
            local_render_view.setZOrderOnTop(true);
            local_render_view.setZOrderMediaOverlay(true);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100,  150);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Mirror of the other branch: the local container takes the remote inset's current
            // size and returns to the top-left inset spot.
            layoutParams.height = frameLayout.getHeight();
            layoutParams.width = frameLayout.getWidth();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            layoutParams.leftMargin = Math.round(15 * displayMetrics.density);
            layoutParams.topMargin = Math.round(50 * displayMetrics.density);	// 액션 바 높이 50

            linearLayout.setAnimation(messageAniFadeIn);
            linearLayout.setLayoutParams(layoutParams);

            // xml에서 설정된 값이 아닌 코드로 LayoutParams를 설정 하려면 다음과 같이 사용
            layoutParams2.height = linearLayout.getHeight();
            layoutParams2.width = linearLayout.getWidth();
            layoutParams2.leftMargin = 0;
            layoutParams2.topMargin = 0;
            frameLayout.setAnimation(messageAniFadeIn);
            frameLayout.setLayoutParams(layoutParams2);
            // The local container is raised so the small preview sits above the enlarged remote
            // one.
            linearLayout.bringToFront();
            frameLayout.setOnClickListener(null);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.d(DEBUG_TAG, "#### linearLayout click");
                    setFullScreen(!isFull);
                }
            });
        }

        // 버튼 영역 전면으로
        time_area.bringToFront();
        text_area.bringToFront();
        chat_area.bringToFront();
        btn_area.bringToFront();

        // The toggle area is raised last, so it stays on top of every other raised area.
        turn_btn_area.bringToFront();
    }

    // 네트워크 문제, 강제종료
    private void errorExit() {
        // Defers the exit by 100 ms through a new Handler on the calling thread's looper, then
        // shows a toast, opens HomeActivity and finishes.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(mContext, "네트워크 상태 전환으로 연결이 끊겼습니다!!", Toast.LENGTH_SHORT).show();

                Intent i = new Intent(mContext, HomeActivity.class);
                mContext.startActivity(i);

                finish();
            }
        };
        handler.sendEmptyMessageDelayed(0, 100);
    }

    // 포인트 가져오기
    private void getPoint() {
        // Sends the user id wrapped as clientPara through NaoJson; the reply arrives at handler
        // code 100.
        try {
            // 서버에 요청하고 결과를 처리하는 부분 ※※※※
            org.json.simple.JSONObject submit = new org.json.simple.JSONObject();
            org.json.simple.JSONObject clientPara = new org.json.simple.JSONObject();
            String url_link = "http://api.example:8080/"+"api/talk/getPoint.json";

            clientPara.put("user_id",superApp.myUserId);

            submit.put("clientPara", clientPara);
            // 네트워크 TASK 바로 처리
            NaoJson naoData = new NaoJson(handler,url_link,mContext,false,100);
            naoData.execute(submit);

        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "error : "+e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DLog.d(DEBUG_TAG, "####onResume");
        // Finishing here does not return, so the balance check below still runs.
        if("".equals(Util.trim(superApp.myUserSex))) {
            finish();
        }

        // Same estimate as pointCheck, but here a balance of exactly zero already ends the call.
        int nowPoint = (int)(myPoint - (chatTime/1000/10*Integer.parseInt(superApp.OUT_VC_LIVE_POINT)));

        DLog.d(DEBUG_TAG, "####onResume myPoint : "+myPoint);
        DLog.d(DEBUG_TAG, "####onResume chatTime : "+chatTime);
        DLog.d(DEBUG_TAG, "####onResume nowPoint : "+nowPoint);
        DLog.d(DEBUG_TAG, "####onResume superApp.myUserSex : "+superApp.myUserSex);
        if("남".equals(superApp.myUserSex)&&nowPoint <= 0) {
            finish();
        }
    }

    /**
     * Attaches this activity as listener to the eight control buttons; the sound_btn variable is
     * reused for each lookup after the first two.
     */
    public void setButton() {
        LinearLayout sound_btn = findViewById(R.id.sound_btn);
        sound_btn.setOnClickListener(this);
        LinearLayout video_gift_btn = findViewById(R.id.video_gift_btn);
        video_gift_btn.setOnClickListener(this);
        sound_btn = findViewById(R.id.video_message_btn);
        sound_btn.setOnClickListener(this);
        sound_btn = findViewById(R.id.video_friend_btn);
        sound_btn.setOnClickListener(this);
        sound_btn = findViewById(R.id.video_good_btn);
        sound_btn.setOnClickListener(this);
        sound_btn = findViewById(R.id.camera_switch_btn);
        sound_btn.setOnClickListener(this);
        sound_btn = findViewById(R.id.volume_switch_btn);
        sound_btn.setOnClickListener(this);

        // 필터 버튼
        sound_btn = findViewById(R.id.beauty_btn);
        sound_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ImageView soundImage;
        // Dispatches on the clicked view's id; ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.sound_btn:
                // 사운드 on/off
                DLog.d(DEBUG_TAG,"sound_btn click");
                soundImage = (ImageView)findViewById(R.id.sound_image);
                if (isMute) {
                    isMute = false;

                    // Mute the microphone
                    webRTC.setMute(true);
                    soundImage.setImageResource(R.drawable.mic_off_black_48dp);
                } else {
                    isMute = true;

                    // Unmute the microphone
                    webRTC.setMute(false);
                    soundImage.setImageResource(R.drawable.mic_black_48dp);
                }
                break;
            case R.id.video_gift_btn:
                // 선물하기
                DLog.d(DEBUG_TAG,"video_gift_btn click");
                // Gifts to oneself are refused before any point arithmetic.
                if(superApp.myUserId.equals(to_user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else {

                    // 현재 남은 포인트 계산
                    DLog.d(DEBUG_TAG,"chatTime : "+(chatTime/1000));
                    // The balance estimate is taken once, when the sheet opens, and every menu
                    // choice below is checked against this snapshot, not the balance at the time
                    // of the tap.
                    int giftNowPoint = (int)(myPoint - (chatTime/1000/10*Integer.parseInt(superApp.OUT_VC_LIVE_POINT)));
                    DLog.d(DEBUG_TAG,"giftNowPoint : "+giftNowPoint);

                    // Each gift needs its price plus 100 spare points: 100 needs 200, 500 needs
                    // 600, up to 10000 needing 10100.
                    if(giftNowPoint >= 200) {
                        giftBuilder = new BottomSheet.Builder(mContext);
                        giftBuilder.setTitle(to_user_name+"님에게 선물하기, 보유 : " + giftNowPoint +"P")
                                .setTitleTextColor(Color.BLACK)
                                .setMenu(R.menu.menu_gift, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    DLog.d(DEBUG_TAG,"BottomSheet which1 : "+which);
                                    // which is the item's position in R.menu.menu_gift; positions
                                    // 0 to 5 map to gifts of 100 to 10000, and any other position
                                    // does nothing.
                                    if(which == 0) {
                                        if(giftNowPoint >= 200) {
                                            sendCamGift("100");
                                        } else {
                                            Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if(which == 1) {
                                        if(giftNowPoint >= 600) {
                                            sendCamGift("500");
                                        } else {
                                            Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if(which == 2) {
                                        if(giftNowPoint >= 1100) {
                                            sendCamGift("1000");
                                        } else {
                                            Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if(which == 3) {
                                        if(giftNowPoint >= 3100) {
                                            sendCamGift("3000");
                                        } else {
                                            Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if(which == 4) {
                                        if(giftNowPoint >= 5100) {
                                            sendCamGift("5000");
                                        } else {
                                            Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if(which == 5) {
                                        if(giftNowPoint >= 10100) {
                                            sendCamGift("10000");
                                        } else {
                                            Toast.makeText(mContext, "보유 포인트가 부족합니다", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            })
                                .setDividers(true)	/*이미지 사진 구분 선 보여주기*/
                                .setDarkTheme(false)	/*색깔 테마*/
                                .setIconColor(Color.BLACK)	/*아이콘 색*/
                                .setContentType(2)
                                .show();
                    } else {
                        Toast.makeText(mContext, "최소 200포인트가 있어야 선물 가능합니다", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.video_message_btn:
                // 메세지 보내기
                DLog.d(DEBUG_TAG,"video_message_btn click");
                chatMessage();
                break;
            case R.id.video_friend_btn:
                // 친구추가
                DLog.d(DEBUG_TAG,"video_friend_btn click");
                if(superApp.myUserId.equals(to_user_id)) {
                    Toast.makeText(mContext, "본인입니다.", Toast.LENGTH_SHORT).show();
                }else {
                    setFriend();
                }
                break;
            case R.id.video_good_btn:
                // 좋아요
                DLog.d(DEBUG_TAG, "video_good_btn click");
                if(superApp.myUserId.equals(to_user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else {
                    // 좋아요 등록
                    setGood();
                    // This toast shows at once; the server's verdict follows through code 300 with
                    // its own toast or chat line.
                    Toast.makeText(mContext, "좋아요~", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.camera_switch_btn:
                // 카메라 전환
                DLog.d(DEBUG_TAG,"camera_switch_btn click");
                webRTC.switchCamera();

                Toast.makeText(mContext, "카메라가 전환되었습니다.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.volume_switch_btn:
                // 스피커 on/off
                DLog.d(DEBUG_TAG,"volume_switch_btn click : "+isVolume);
                soundImage = (ImageView)findViewById(R.id.volume_image);
                if (isVolume) {
                    isVolume = false;
                    soundImage.setImageResource(R.drawable.baseline_volume_48);
                    Toast.makeText(mContext, "전화모드로 변경되었습니다.", Toast.LENGTH_SHORT).show();
                    webRTC.switchSpeakerphone(isVolume);
                } else {
                    isVolume = true;
                    soundImage.setImageResource(R.drawable.baseline_phone_48);
                    Toast.makeText(mContext, "스피커폰으로 변경되었습니다.", Toast.LENGTH_SHORT).show();
                    webRTC.switchSpeakerphone(isVolume);
                }
                break;
            // 필터
            case R.id.beauty_btn:
                DLog.d(DEBUG_TAG,"beauty_btn click");
                // Filter sheet: each choice either replaces the GPUImage filter on the outgoing
                // video or loads a sticker, then closes the sheet.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(CamActivity.this, R.style.BottomSheetDialogTheme);
                View bottomSheetView = LayoutInflater.from(getApplicationContext())
                        .inflate(
                                R.layout.filter_bottom_sheet,
                                (LinearLayout)findViewById(R.id.filter_sheet_container)
                        );
                // 필터 해제
                bottomSheetView.findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A plain GPUImageFilter passes frames through unchanged, and removing the
                        // sticker too returns to unfiltered video.
                        webRTC.updateFilter(new GPUImageFilter());
                        webRTC.removeSticker();
                        bottomSheetDialog.dismiss();
                    }
                });
                // 미백
                bottomSheetView.findViewById(R.id.beauty_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webRTC.updateFilter(new GPUImageBeautyFilter());
                        bottomSheetDialog.dismiss();
                    }
                });
                // 모자이크
                bottomSheetView.findViewById(R.id.mosaic_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GPUImagePixelationFilter pixelationFilter = new GPUImagePixelationFilter();
                        // Pixel size 13 sets how coarse the mosaic blocks are.
                        pixelationFilter.setPixel(13.0f);
                        webRTC.updateFilter(pixelationFilter);
                        bottomSheetDialog.dismiss();
                    }
                });
                // 왜곡
                bottomSheetView.findViewById(R.id.bulge_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GPUImageBulgeDistortionFilter pixelationFilter = new GPUImageBulgeDistortionFilter();
                        // Scale and radius of 0.3 set the bulge strength and its extent within the
                        // frame.
                        pixelationFilter.setScale(0.3f);
                        pixelationFilter.setRadius(0.3f);
                        webRTC.updateFilter(pixelationFilter);
                        bottomSheetDialog.dismiss();
                    }
                });
                // 흑백
                bottomSheetView.findViewById(R.id.beauty_gray_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webRTC.updateFilter(new GPUImageGrayscaleFilter());
                        bottomSheetDialog.dismiss();
                    }
                });
                // 고양이
                bottomSheetView.findViewById(R.id.cat_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sticker choices go through updateSticker, which reads the named asset's
                        // JSON description.
                        updateSticker("cat.json");
                        bottomSheetDialog.dismiss();
                    }
                });
                // 토끼
                bottomSheetView.findViewById(R.id.rabbit_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSticker("rabbit.json");
                        bottomSheetDialog.dismiss();
                    }
                });
                // 안경
                bottomSheetView.findViewById(R.id.glasses_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSticker("sunglasses.json");
                        bottomSheetDialog.dismiss();
                    }
                });
                // 코
                bottomSheetView.findViewById(R.id.nose_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSticker("mustache.json");
                        bottomSheetDialog.dismiss();
                    }
                });
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
                break;
        }
    }

    /*선물보내기*/
    private void sendCamGift(String gift_str) {

        DLog.d(DEBUG_TAG, gift_str + gift_str);
        // Only the 200-point floor is rechecked here; the margin for each gift size was checked in
        // the menu.
        int nowPoint = (int)(myPoint - (chatTime/1000/10*Integer.parseInt(superApp.OUT_VC_LIVE_POINT)));
        DLog.d(DEBUG_TAG,"nowPoint : "+nowPoint);
        // 포인트 사용 조건
        if(nowPoint >= 200) {
            String url_link = "http://api.example:8080/"+"api/talk/camGiftSave.do";
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("to_user_id", superApp.myUserId); // 보낸사람
            dataMap.put("user_id", to_user_id); // 받는사람
            dataMap.put("seq", "NO");
            dataMap.put("gift_point_str", gift_str); // 선물포인트
            dataMap.put("gift_comment_write_str", ""); // 선물 메세지

            // The reply reaches handler code 200, which writes the chat line, notifies the peer
            // and recomputes exitTime.
            Nao nao = new Nao(handler, url_link, CamActivity.this, 200);
            nao.execute(dataMap);
        } else {
            Toast.makeText(mContext, "최소 200포인트가 있어야 선물 가능합니다", Toast.LENGTH_SHORT).show();
        }
    }

    /*좋아요*/
    public void setGood() {
        try {
            // 서버에 요청하고 결과를 처리하는 부분 ※※※※
            org.json.simple.JSONObject submit = new org.json.simple.JSONObject();
            org.json.simple.JSONObject clientPara = new org.json.simple.JSONObject();
            String url_link = "http://api.example:8080/" + "api/talk/updateGood.json";

            clientPara.put("user_id", to_user_id);
            clientPara.put("my_user_id", superApp.myUserId);

            submit.put("clientPara", clientPara);

            // 네트워크 TASK 바로 처리
            NaoJson naoData = new NaoJson(handler, url_link, mContext, false, 300);
            naoData.execute(submit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*찜등록*/
    public void setFriend() {
        try {
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("my_id", superApp.myUserId);
            dataMap.put("user_id", to_user_id);
            dataMap.put("user_name", to_user_name);

            // The reply reaches code 400, which shows the same toast whatever the server answered.
            Nao nao = new Nao(handler, "http://api.example:8080/" + "api/talk/insertMyFriend.do", mContext,400);
            nao.execute(dataMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the WebRTC helper, registers callbacks that push local SDP and ICE candidates to the
     * peer over the socket's message event, and starts capture. The callbacks also start the clock
     * and billing when the remote stream arrives and end billing on ICE disconnect.
     */
    private void startWebRTC() {

        DLog.d(DEBUG_TAG, "#### typeOffer : "+typeOffer);
        // Start WebRTC
        webRTC = new WebRTC(mContext);
        webRTC.connect(new WebRTC.WebRTCCallbacks() {

            @Override
            public void onCreateLocalSdp(String sdp) {
                DLog.d(DEBUG_TAG, "#### sdp : "+sdp);

                // Offer and answer payloads differ only in type; both carry to_user_id and
                // ROOM_KEY alongside the sdp.
                if(typeOffer) {
                    DLog.d(DEBUG_TAG, "#### offer sdp");
                    JSONObject message = new JSONObject();

                    try {
                        message.put("type", "offer");
                        message.put("to_user_id", to_user_id);
                        message.put("sdp", sdp);
                        message.put("room_key", superApp.ROOM_KEY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sent as the message event, which the peer's onMessage listener reads.
                    mSocket.emit("message", message);
                } else {
                    DLog.d(DEBUG_TAG, "#### answer sdp");
                    JSONObject message = new JSONObject();

                    try {
                        message.put("type", "answer");
                        message.put("to_user_id", to_user_id);
                        message.put("sdp", sdp);
                        message.put("room_key", superApp.ROOM_KEY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("message", message);
                }
            }

            @Override
            public void didReceiveRemoteStream() {
                DLog.d(DEBUG_TAG, "####didReceiveRemoteStream");
                // 타이머 시작
                // 메세지 초기화
                mTimer.removeMessages(0);
                // 메세지 발생
                mTimer.sendEmptyMessage(0);
                cam_time.setText("00:00");
                // This one base instant feeds the on-screen clock, chatTime and the billed
                // duration that pointEndOut sends.
                mBaseTime = SystemClock.elapsedRealtime();

                //포인트 차감 시작 시간
                pointOutStartTime = mBaseTime;
                // Billing counts as active only after the server answers "01"; until then finish()
                // sends no end request.
                pointStartOut();

                setButton();

                if("남".equals(superApp.myUserSex)) {
                    // 남성의 경우만 포인트 체크 타이머 실행
                    startPointCheckTimer();
                }
            }

            @Override
            public void onIceCandidate(String candidate, String id, int label) {
                JSONObject message = new JSONObject();

                try {
                    message.put("type", "candidate");
                    message.put("candidate", candidate);
                    message.put("id", id);
                    message.put("to_user_id", to_user_id);
                    // label goes out as a number; the receiving onMessage reads it as a string and
                    // parses it.
                    message.put("label", label);
                    message.put("room_key", superApp.ROOM_KEY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mSocket.emit("message", message);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {

                DLog.d(DEBUG_TAG, "onIceConnectionChange : "+state.toString());
                // The state is compared by name; only DISCONNECTED ends the call here.
                if("DISCONNECTED".equals(state.toString())) {
                    // isPlay is forced true so pointEndOut runs even if the billing start reply
                    // never confirmed; isEndSend still blocks a second end request.
                    isPlay = true;
                    CamActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "상대의 영상이 종료 되었습니다!!",Toast.LENGTH_SHORT).show();
                            if(isPlay) {
                                if(!isEndSend)
                                    pointEndOut();
                                isPlay = false;
                            }
                        }
                    });
                }
            }
        });
        // Capture starts as soon as the callbacks are in place, before the peer connection is up.
        webRTC.startCapture();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation: confirm tells the peer with room_out and finishes, cancel
        // keeps the call.
        new AlertDialog.Builder(this)
                .setMessage("영상 통화를 종료합니다")
                .setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 나가기 메세지 전송 후 종료
                                DLog.d(DEBUG_TAG, "#### superApp.ROOM_KEY : "+superApp.ROOM_KEY);
                                sendMsg("room_out",superApp.myUserId+"^#$%^"+superApp.myUserName+"^#$%^"+superApp.ROOM_KEY);
                                finish();
                            }
                        }).setNegativeButton("취소", null).show();
    }

    /**
     * Teardown path for the exits in this class: ends billing if it started, unregisters the
     * receiver, stops the clock, stops WebRTC, cancels the point timer, disconnects the socket,
     * then clears the room key and peer connection on the application object.
     */
    @Override
    public void finish() {
        DLog.d(DEBUG_TAG, "#### finish : " + webRTC);
        // Exceptions from these steps are logged and skipped, so the socket disconnect and
        // super.finish() below still run.
        try {
            // 포인트 차감 중지 시간
            if(isPlay) {
                // pointEndOut calls finish() again; by then isEndSend is true, so that second pass
                // goes straight to teardown.
                if(!isEndSend)
                    pointEndOut();
                isPlay = false;
            }

            if(SocketReceiver != null) {
                try {
                    unregisterReceiver(SocketReceiver);
                } catch (IllegalArgumentException e) {
                    // 오류 처리
                }
                // Clearing the field makes any later finish() skip unregistering.
                SocketReceiver = null;
            }

            // Pending clock ticks are removed so no getTime runs after teardown.
            mTimer.removeMessages(0);
            mTimer = null;

            if(webRTC != null) {
                // 종료
                webRTC.stopRTC();
            }

            // 카운트 다운 타이머를 취소 한다.
            timer.cancel();
            timer = null;

        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "#### unregisterReceiver Exception : " + e.getMessage());
        }

        // 웹소켓 연결 종료
        try { mSocket.disconnect(); } catch (Exception e) {}

        webRTC = null;
        // Clearing ROOM_KEY makes a new CamActivity started without a fresh room key finish at
        // once in onCreate.
        superApp.ROOM_KEY = "";
        superApp.peerConnection = null;
        
        isPlay = false;
        mSocket = null;

        super.finish();
    }

    /**
     * 선물 아이콘을 재생한다.
     */
    private void playAni(String type) {
        // Shows the overlay and plays gift.json or good.json from assets; any other type replays
        // whatever animation was last set.
        gift_view_area.setVisibility(View.VISIBLE);

        // 선물 받기
        if("gift".equals(type))
            animationView.setAnimation("gift.json");
        // 좋아요
        else if("good".equals(type))
            animationView.setAnimation("good.json");

        animationView.playAnimation();

        // Each call adds a new end listener, which hides the overlay when the animation finishes.
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                DLog.d(DEBUG_TAG, "#### onAnimationEnd : " + animation.toString());
                gift_view_area.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /*타이머 설정-재생 시간*/
    private long mBaseTime;
    private TextView cam_time;
    /**
     * Returns the elapsed call time as "HH:mm:ss" and stores the milliseconds in chatTime for the
     * balance estimates. For 3725000 ms: 3725 s, 62 minutes, so 1 hour, 62 % 60 = 2 minutes and
     * 3725 % 60 = 5 seconds, "01:02:05".
     */
    public String getTime(){
        long now = SystemClock.elapsedRealtime();
        long rtnTime = now - mBaseTime;
        chatTime = rtnTime;

        String tmpTime = String.format("%02d:%02d:%02d", (rtnTime/1000/60) / 60, (rtnTime/1000/60) % 60, (rtnTime/1000) % 60);

        if("남".equals(superApp.myUserSex)) {
            // An exact string match, checked on each 100 ms tick; room_out is sent before
            // finishing so the peer is notified.
            if(exitTime.equals(tmpTime)) {
                DLog.d(DEBUG_TAG, "########## exitTime : " + exitTime);
                DLog.d(DEBUG_TAG, "########## rtnTime : " + tmpTime);
                // 포인트 부족
                sendMsg("room_out",superApp.myUserId+"^#$%^"+superApp.myUserName+"^#$%^"+superApp.ROOM_KEY);
                Toast.makeText(mContext, "포인트가 부족 합니다!!",Toast.LENGTH_SHORT).show();

                finish();
            }
        }

        return tmpTime;
    }

    /*10초마다 포인트 체크*/
    public void startPointCheckTimer() {
        // Timer(true) runs on a daemon thread; the first check fires immediately, then every
        // 10,000 ms. pointCheck is built only for "남" users, the only ones this is called for.
        DLog.d(DEBUG_TAG, "startPointCheckTimer");
        timer = new Timer(true);
        timer.schedule(pointCheck, 0, 1000*10);
    }

    /*포인트 차감 시간 계산*/
    public long outPointTime(){
        // Milliseconds since pointOutStartTime; pointEndOut sends it as the billed duration.
        long now = SystemClock.elapsedRealtime();
        long rtnTime = now - pointOutStartTime;

        return rtnTime;
    }
    /*onActivityResult*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(DEBUG_TAG, "########## CamActivity onActivityResult() : " + requestCode + " / " + resultCode);

        // Request code 1 is CamOfferActivity; RESULT_OK (-1) from it ends this call, and both
        // branches below finish.
        if(requestCode == 1 && resultCode == -1) {

            if("남".equals(superApp.myUserSex)) {
                finish();
            }else {
                finish();
            }
        }
    }

    /*포인트 차감 시작*/
    public void pointStartOut() {
        // Builds a Retrofit NaoService with Gson conversion and asks the server to start per-time
        // billing at OUT_VC_LIVE_POINT for this room; Retrofit on Android delivers the callback on
        // the main thread.
        Retrofit.Builder builder = new Retrofit.Builder();

        String baseUrl = "http://api.example:8080/";
        NaoService service = builder.baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build().create(NaoService.class);
        HashMap<String, Object> mData = new HashMap<String, Object>();
        mData.put("from_user_id",superApp.myUserId);
        mData.put("from_user_sex",superApp.myUserSex);
        mData.put("to_user_id",to_user_id);
        // out_point carries the rate string per 10 s block.
        mData.put("out_point",superApp.OUT_VC_LIVE_POINT);
        mData.put("room_key",superApp.ROOM_KEY);


        service.pointStartOut(mData)
        .enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject result = null;
                if( response.isSuccessful()) {
                    result = response.body();
                    if(result != null) {
                        //JSON 형식이 validation 체크하고 유효하지 않은 경우 null 반환
                        org.json.simple.JSONObject objData = (org.json.simple.JSONObject) JSONValue.parse(String.valueOf(result));
                        org.json.simple.JSONObject objResults = (org.json.simple.JSONObject) objData.get("Result");
                        String isSuccess;
                        isSuccess = objResults.get("isSuccess").toString();
                        if (("01").equals(isSuccess)) {
                            // Only a "01" reply marks billing active, which later makes finish()
                            // report the end.
                            isPlay = true;
                            DLog.e(DEBUG_TAG, "차감 완료 1");
                        }else {
                            DLog.e(DEBUG_TAG, "차감 오류 1");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 통신 실패
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });
    }

    /*포인트 차감 중지*/
    public void pointEndOut() {
        // The flag is set before anything else, so a re-entry through finish() skips this method.
        isEndSend = true;
        // Billed duration in ms as a decimal string, for example "125000" for a call of 2 min 5 s.
        String sTime = ""+outPointTime();

        Retrofit.Builder builder = new Retrofit.Builder();

        String baseUrl = "http://api.example:8080/";
        NaoService service = builder.baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build().create(NaoService.class);
        HashMap<String, Object> mData = new HashMap<String, Object>();
        mData.put("from_user_id",superApp.myUserId);
        mData.put("from_user_sex",superApp.myUserSex);
        mData.put("to_user_id",to_user_id);
        mData.put("out_point_time",sTime);
        mData.put("room_key",superApp.ROOM_KEY);

            
        service.pointEndOut(mData)
        .enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject result = null;
                if( response.isSuccessful()) {
                    result = response.body();
                    if(result != null) {
                        //JSON 형식이 validation 체크하고 유효하지 않은 경우 null 반환
                        org.json.simple.JSONObject objData = (org.json.simple.JSONObject) JSONValue.parse(String.valueOf(result));
                        org.json.simple.JSONObject objResults = (org.json.simple.JSONObject) objData.get("Result");
                        String isSuccess;
                        isSuccess = objResults.get("isSuccess").toString();
                        if (("01").equals(isSuccess)) {
                            DLog.e(DEBUG_TAG, "차감 완료 2");
                        }else {
                            DLog.e(DEBUG_TAG, "차감 오류 2");
                        }
                        // isPlay is cleared on any parsed reply, success or error.
                        isPlay = false;
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 통신 실패
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });

        // 영상평가 화면으로 이동
        Intent intent = new Intent(mContext, CamScoreActivity.class);
        // The rating screen opens without waiting for the billing reply.
        intent.putExtra("to_user_id",to_user_id);
        intent.putExtra("to_user_name",to_user_name);
        mContext.startActivity(intent);

        // Finishing here re-enters finish(), which sees isEndSend already set and goes straight to
        // teardown.
        finish();
    }

    /**
     * Uses one OkHttp client for both the library defaults and this socket's options and forces
     * the websocket transport. All listeners are registered before connect(), so no early event,
     * such as the connect that triggers join, is missed.
     */
    public void startWebSocket() {
        try {
            OkHttpClient client = new OkHttpClient.Builder().build();
            
            // 기본 okhttp 설정 변경
            IO.setDefaultOkHttpWebSocketFactory(client);
            IO.setDefaultOkHttpCallFactory(client);

            IO.Options opts = new IO.Options();
            opts.callFactory = client;
            opts.webSocketFactory = client;
            opts.secure = false;
            opts.transports = new String[]{"websocket"};
            
            mSocket=IO.socket("http://api.example:8091/", opts);
            mSocket.on(Socket.EVENT_CONNECT,onConnected);		// 연결 성공
            mSocket.on("join_ok",onJoinOk);
            mSocket.on("call_no",onCallNo);
            mSocket.on("call_ok",onCallOk);
            mSocket.on("room_out",onRoomOut);
            mSocket.on("room_user_cnt",onRoomUserCnt);
            mSocket.on("send_gift",onSendGift);
            mSocket.on("good_ok",onGoodMsg);
            mSocket.on("cam_chat_msg",onCamChatMsg);
            mSocket.on("room_error_out",onRoomErrorOut);
            mSocket.on("to_room_out",onToRoomOut);
            mSocket.on("message",onMessage);
            mSocket.on(Socket.EVENT_DISCONNECT,onDisConnected);	// 끊어짐

            // connect() returns at once; onConnected fires later on the socket's thread.
            mSocket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

    }

    // 채팅창 자동 스크롤
    private void scrollBottom(TextView textView) {
        // Top of the line after the last one equals the full text height; minus the view height,
        // that is how far to scroll. 20 lines of 40 px give 800, and with a 300 px view the scroll
        // goes to 500; shorter text scrolls to 0.
        int scrollAmount = textView.getLayout().getLineTop(textView.getLineCount()) - textView.getHeight();
        if (scrollAmount > 0)
            textView.scrollTo(0, scrollAmount);
        else
            textView.scrollTo(0, 0);
    }

    /**
     * Wraps type and message as a JSON object and emits it as the msg event. Posting to mHandler
     * moves the emit to the main thread; if the socket is null or disconnected when the post runs,
     * the message is dropped without notice.
     */
    public void sendMsg(final String type,final String message) {
        final String item = "type";
        final String item2 = "message";

        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                JSONObject uname = new JSONObject();
                try {
                    uname.put(item, type);
                    uname.put(item2, message);
                } catch (Exception e) {

                }

                if(mSocket != null) {
                    if (mSocket.connected()) {
                        DLog.d(DEBUG_TAG, "#### msg json : "+uname);
                        mSocket.emit("msg", uname);
                        
                    }
                }
            }
        }, 0); //mills
    }

    // 스티커 업데이트
    public void updateSticker(String file_name) {
        // Reads an asset JSON holding name, count and numbered type, file_name and param keys.
        // count "1", "2" or "3" picks the updateSticker overload with that many stickers,
        // arguments ordered as file names, then types, then params; any other count, a missing key
        // or a read error changes nothing.
        try {
            // Lines are concatenated without newlines, which JSON parsing does not need.
            AssetManager.AssetInputStream ais = (AssetManager.AssetInputStream) assetManager.open(file_name);
            BufferedReader bf = new BufferedReader( new InputStreamReader(ais));

            String line = null;
            StringBuilder sb = new StringBuilder();
            while( (line = bf.readLine()) != null ) {
                sb.append(line);
            }

            JSONObject jsonObject = new JSONObject(sb.toString());
            String obj_name = jsonObject.getString("name");
            String obj_count = jsonObject.getString("count");

            if("1".equals(obj_count)) {
                String obj_type1 = jsonObject.getString("type1");
                String obj_file_name1 = jsonObject.getString("file_name1");
                String obj_param1 = jsonObject.getString("param1");

                webRTC.updateSticker(obj_file_name1, obj_type1, obj_param1);
            } else if ("2".equals(obj_count)) {
                String obj_type1 = jsonObject.getString("type1");
                String obj_file_name1 = jsonObject.getString("file_name1");
                String obj_param1 = jsonObject.getString("param1");

                String obj_type2 = jsonObject.getString("type2");
                String obj_file_name2 = jsonObject.getString("file_name2");
                String obj_param2 = jsonObject.getString("param2");

                webRTC.updateSticker(obj_file_name1, obj_file_name2, obj_type1, obj_type2, obj_param1, obj_param2);
            } else if ("3".equals(obj_count)) {
                String obj_type1 = jsonObject.getString("type1");
                String obj_file_name1 = jsonObject.getString("file_name1");
                String obj_param1 = jsonObject.getString("param1");

                String obj_type2 = jsonObject.getString("type2");
                String obj_file_name2 = jsonObject.getString("file_name2");
                String obj_param2 = jsonObject.getString("param2");

                String obj_type3 = jsonObject.getString("type3");
                String obj_file_name3 = jsonObject.getString("file_name3");
                String obj_param3 = jsonObject.getString("param3");

                webRTC.updateSticker(obj_file_name1, obj_file_name2, obj_file_name3, obj_type1, obj_type2, obj_type3, obj_param1, obj_param2, obj_param3);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy(){
        // If the activity is destroyed without finish() having run, this calls it so billing end
        // and teardown still happen.
        super.onDestroy();
        DLog.e(DEBUG_TAG, "#### onDestroy");
        if(!isFinishing()) finish();
    }

    /*채팅 보내기 버튼*/
    public void chatMessage() {
        // Opens a dialog with the cam_chat_dialog layout; its GotIt button, relabelled for
        // sending, goes to onGotItListener, the negative button cancels, and the positive button
        // is hidden.
        this.dialog = new ElegantDialog(mContext);
        // Chain together various setter methods to set the dialog characteristics
        dialog.setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
                .setBackgroundTopColor(Color.parseColor("#FF403B"))
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.cam_chat_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();
        // Override some recommended default methods to get more functionality
        if (dialog.getTitleIconView() != null) {
            // The title icon is loaded through Glide with a circle crop and a cross-fade.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.circleCrop();

            Drawable drawable = getResources().getDrawable(R.drawable.message_black_48dp);
            Glide.with(mContext)
                    .load(drawable)
                    .transition(new DrawableTransitionOptions().crossFade())
                    .apply(requestOptions)
                    .into(dialog.getTitleIconView());

            dialog.getTitleTextView().setText("메세지보내기");
            // 커스텀 레이아웃의 메세지 입력 에디터
            chat_msg_write_str = (BootstrapEditText) dialog.getCustomView().findViewById(R.id.chat_msg_write_str);
            chat_msg_write_str.requestFocus();

            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.send_36dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getGotItButtonTextView().setText("전송");

            dialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            dialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getNegativeButtonTextView().setText("취소");

            dialog.getPositiveButtonIconView().setVisibility(View.GONE);
            dialog.getPositiveButtonTextView().setVisibility(View.GONE);

        }
    }

    // 버튼
    public ElegantActionListeners actionListener = new ElegantActionListeners(){
        // The positive button is hidden in chatMessage, so this handler only logs.
        public void onPositiveListener(ElegantDialog dialog){
            DLog.d(DEBUG_TAG, "onPositiveListener");
        }
        public void onNegativeListener(ElegantDialog dialog){
            DLog.d(DEBUG_TAG, "onNegativeListener");
            CamActivity.this.dialog.dismiss();
        }
        public void onGotItListener(ElegantDialog dialog){
            DLog.d(DEBUG_TAG, "####onGotItListener");

            // The text is trimmed; blank input shows a hint toast and the dialog still closes
            // below.
            String chat_msg = Util.trim(chat_msg_write_str.getText().toString());

            if("".equals(chat_msg)) {
                Toast.makeText(mContext, "내용을 입력 하세요", Toast.LENGTH_SHORT).show();
            } else {
                // Five fields: my id, my name, room key, peer id and the text.
                sendMsg("cam_chat_msg",superApp.myUserId+"^#$%^"+superApp.myUserName+"^#$%^"+superApp.ROOM_KEY+"^#$%^"+to_user_id+"^#$%^"+chat_msg);

                // Own messages echo locally as plain text, without the avatar that marks the
                // peer's lines.
                chat_text.append(chat_msg+"\n");
                // 채팅창 자동 스크롤
                scrollBottom(chat_text);
            }
            CamActivity.this.dialog.dismiss();
        }

        public void onCancelListener(DialogInterface dialog){
            DLog.d(DEBUG_TAG, "onCancelListener");
            CamActivity.this.dialog.dismiss();
        }
    };
}
