/*
 * Plays one user's video inside a WebView and surrounds it with native buttons for liking,
 * messaging, cam calling, gifting stars and reporting the video's owner. onCreate reads seq and
 * the owner's id, sex and name, plus a view type, from the intent extras. It loads the matching
 * play page, registers an AndroidBridge named Android so the page can report PLAY, PAUSE and END,
 * and requests the owner's profile through getData. Like, point and gift requests go out through
 * NaoJson or Nao with the shared handler and the codes 100, 200 and 300, and handleMessage
 * branches on those codes on the main thread. A star gift is a chain: the star button calls
 * getPoint, a successful reply for a male viewer with at least 100 points calls videoGift, and a
 * successful gift reply plays the star animation.
 */
package com.mibevo.camandchat.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.FullscreenableChromeClient;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/*
 * 웹뷰 + 자바스크립트 접목 + 커스텀 자바스크립트 이벤트 처리 + mp4 video 플레이
 *
 * */

public class VideoViewActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = "##VideoViewActivity";
    /**
     * Set to this activity in onCreate and used for Toasts, Intents and Glide requests inside
     * callbacks, where this would refer to the anonymous class instead.
     */
    private Context mContext;

    /**
     * Hosts the play page; onCreate loads it and the play button drives it by running JavaScript
     * in it.
     */
    private WebView mWebView;

    private ImageView video_image_view;
    private TextView video_title;

    /**
     * Action buttons; each click handler first checks whether the viewer owns the video and shows
     * a Toast instead of acting.
     */
    private LinearLayout video_view_good_btn;
    private LinearLayout video_message_btn;
    private LinearLayout video_cam_btn;
    private LinearLayout video_star_btn;

    private LinearLayout video_view_warning_btn;

    // 영상 시작, 일시정지 이미지
    private FrameLayout video_btn_area;
    /**
     * These two buttons and video_btn_area change visibility only in viewState, in response to
     * events reported by the page.
     */
    private LinearLayout video_play_btn;
    private LinearLayout video_pause_btn;

    // 선물 애니메이션 영역
    private FrameLayout video_view_lottie_area;
    /**
     * Plays the Lottie composition chosen in playAni inside video_view_lottie_area.
     */
    private LottieAnimationView animationView;

    // Data
    private String seq;
    /**
     * Owner of the video, taken from the intent; compared with the viewer's id to block actions on
     * one's own video, and sent to the server by videoGift.
     */
    private String user_id;
    private String view_type;
    /**
     * Owner's sex from the intent; the cam button refuses a call when it equals the viewer's sex,
     * and videoGift sends it.
     */
    private String user_sex;
    private String user_video_url;

    /**
     * Application object holding the signed-in viewer's id and sex, read as myUserId and
     * myUserSex.
     */
    private TopApplication superApp = null;

    // 서버 응답 메세지 수신
    private Handler handler = new Handler() {
        // Runs on the thread that created the handler, here the main thread while the activity is
        // constructed, so Toasts and playAni can touch views directly. msg.what matches the code
        // each request method passed to NaoJson or Nao, and msg.obj is the server's JSON text,
        // read by Util.jsonParser from its Result object.
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : " + msg);

            if(msg.what == 100){ // 좋아요

                // Any exception while reading the reply, such as a null msg.obj, ends in the
                // generic error Toast instead of leaving the handler.
                try{
                    String result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                    // 01 성공, 02 이미 좋아요 함
                    if("01".equals(result)){
                        Toast.makeText(mContext, "좋아요~~~", Toast.LENGTH_SHORT).show();
                    }else if("02".equals(result)){
                        Toast.makeText(mContext, "좋아요는 1회만 가능합니다!!", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(mContext, "등록 오류!!", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
                }
            }else if(msg.what == 200){ // 포인트 체크

                String result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                // Any isSuccess other than "01" ends the gift flow here with no Toast.
                if("01".equals(result)){
                    String point = Util.jsonParser(msg.obj.toString(), "Result", "point");
                    DLog.d(DEBUG_TAG, "point : " + point);

                    // 남자만 선물 주기 가능, 포인트 100 이상이면 선물주기
                    if("남".equals(superApp.myUserSex)){
                        // checkPoint opens the point screen and returns false below 100, so
                        // videoGift is sent only with 100 or more points; for example "250" gifts
                        // and "40" does not. A viewer whose sex is not "남" falls through without
                        // any request.
                        if(checkPoint(point)){
                            videoGift();
                        }
                    }
                }

            }else if(msg.what == 300){ // 영상 선물

                String result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                // Any other result, including an error code, is shown as the insufficient-points
                // Toast.
                if("01".equals(result)){

                    // The "star" type selects the good_new.json composition in playAni.
                    playAni("star");

                    Toast.makeText(mContext, "별 +100 선물" , Toast.LENGTH_SHORT).show();

                }else{
                    Toast.makeText(mContext, "포인트가 부족 합니다" , Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView; requesting a window feature after content has been added
        // throws AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.web_view_video);

        // FLAG_SECURE makes the system treat the window as secure, so screenshots and non-secure
        // displays do not show the video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // The cast throws ClassCastException unless the application object is a TopApplication.
        superApp = (TopApplication)getApplicationContext();
        mContext = this;

        video_btn_area = (FrameLayout)findViewById(R.id.video_btn_area);

        video_play_btn = (LinearLayout)findViewById(R.id.video_play_btn);
        video_pause_btn = (LinearLayout)findViewById(R.id.video_pause_btn);

        video_view_lottie_area = (FrameLayout)findViewById(R.id.video_view_lottie_area);

        // 인텐트로 넘어온 데이터 처리
        seq = getIntent().getExtras().getString("seq");
        // getExtras() returns null when the intent carries no extras, so the launching code has to
        // supply seq, user_id, user_sex, view_type and user_name.
        user_id = getIntent().getExtras().getString("user_id");
        user_sex = getIntent().getExtras().getString("user_sex");
        view_type = getIntent().getExtras().getString("view_type");
        String user_name = getIntent().getExtras().getString("user_name");
        // Captured by the click listeners below; the like, message and star buttons compare it
        // with user_id, while the cam and report buttons read superApp.myUserId again at click
        // time.
        String view_user_id = superApp.myUserId;

        // view_type 에 따라서 url 변경 (MV 는 myPlay, 그 외는 play)
        if ("MV".equals(view_type)){
            // For example, view_type "MV" selects the myPlay.do page; the viewer id and seq are
            // concatenated into the query exactly as given, without URL encoding.
            user_video_url = "http://server.example:8080/" + "video/myPlay.do?view_user_id="+view_user_id+"&seq="+seq ;
        }else{
            user_video_url = "http://server.example:8080/" + "video/play.do?view_user_id="+view_user_id+"&seq="+seq ;
        }

        mWebView = (WebView) findViewById(R.id.video_web_view);
        // A color of 0 is fully transparent, so the layout behind the WebView shows through.
        mWebView.setBackgroundColor(0);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setVerticalScrollBarEnabled(false); // 수직 스크롤 바를 가리키지 않습니다
        mWebView.setVerticalScrollbarOverlay(false); // 스크롤 바를 웹 보기 위에 겹쳐 그리지 않습니다
        mWebView.setHorizontalScrollBarEnabled(false); // 수평 스크롤 바를 가리키지 않습니다
        mWebView.setHorizontalScrollbarOverlay(false); // 스크롤 바를 웹 보기 위에 겹쳐 그리지 않습니다

        // 비디오 실행 중 터치 이동(스크롤) 못하게 하기
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            // Consuming every ACTION_MOVE keeps the page from scrolling. Down, up and other events
            // return false and still reach the WebView, so taps on the page's own controls work.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if( event.getAction() == MotionEvent.ACTION_MOVE ){
                    return true;
                }

                return false;
            }
        });

        WebSettings mWebSetting;
        mWebSetting = mWebView.getSettings();
        mWebSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 레이아웃 렌더링 알고리즘 설정.

        mWebSetting.setUseWideViewPort(true); // wide viewport 설정(html meta 태그의 viewport 가 width 값을 갖지 않는 경우)

        // webview 클라이언트 설정.
        mWebView.setWebViewClient(new WebViewClientClass()); // WebViewClient 지정

        // WebView에 URL 로드.

        mWebView.loadUrl(user_video_url);

        mWebView.setWebChromeClient(new FullscreenableChromeClient(this));

        mWebSetting.setMediaPlaybackRequiresUserGesture(false); // 터치를 통하지 않고 자동 재생 허용 설정

        /*
         * 웹뷰에서 자바스크립트 실행을 가능하도록 합니다.
         * 웹뷰에 대한 대부분의 설정은 WebSettings 객체를 먼저 접근해야 합니다.
         */
        mWebSetting.setJavaScriptEnabled(true);

        // Registered below as window.Android, so page scripts call Android.callEvent(state); as an
        // inner class it reaches the activity's views through viewState.
        AndroidBridge androidBridge = new AndroidBridge();

        // addJavascriptInterface 를 통해 javascript 에서 android 를 실행 할 수 있는 함수가 들어있는 객체와 연결합니다.

        mWebView.addJavascriptInterface(androidBridge, "Android");

        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        // play, pause 버튼
        video_play_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                DLog.d(DEBUG_TAG, "## onSingleClick : ");

                // Runs the page's playPause function. This call does not change the native buttons
                // itself; they change only when the page reports back through Android.callEvent.
                mWebView.loadUrl("javascript:playPause();");
            }
        });

        // Starts the profile request before the title and image views are looked up. Retrofit
        // delivers the response later on the main thread, after onCreate has assigned them.
        getData(seq);

        video_title = (TextView)findViewById(R.id.video_title);

        video_image_view = (ImageView)findViewById(R.id.video_image_view);

        video_view_good_btn = (LinearLayout)findViewById(R.id.video_view_good_btn);
        video_message_btn = (LinearLayout)findViewById(R.id.video_message_btn);
        video_cam_btn = (LinearLayout)findViewById(R.id.video_cam_btn);
        video_star_btn = (LinearLayout)findViewById(R.id.video_star_btn);

        video_view_warning_btn = (LinearLayout)findViewById(R.id.video_view_warning_btn);

        // animation 처리
        animationView = (LottieAnimationView) findViewById(R.id.video_view_lottie);

        // 성별에 따라서 선물 보이게 하기 (여자는 선물을 보낼 수 없고, 남자는 보낼수 있다.)
        if("여".equals(superApp.myUserSex)){
            // Only the exact value "여" hides the star button; any other value, including null,
            // shows it, while handleMessage still requires "남" before sending a gift.
            video_star_btn.setVisibility(View.GONE);
        }else{
            video_star_btn.setVisibility(View.VISIBLE);
        }

        // 좋아요 버튼을 눌렀을 때
        video_view_good_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                DLog.d(DEBUG_TAG, "## video_view_good_btn : ");

                // 자신의 영상일 때는 처리 안함
                if(view_user_id.equals(user_id)){
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();

                }else{
                    // setGood replies with what 100, and handleMessage maps isSuccess "01", "02"
                    // and any other value to three different Toasts.
                    setGood(seq);
                }
            }
        });

        // 메세지 버튼을 눌렀을 때
        video_message_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                DLog.d(DEBUG_TAG, "## video_message_btn : ");

                // 자신의 영상일 때는 처리 안함
                if(view_user_id.equals(user_id)){
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else{
                    // 메세지 보내기 화면 이동
                    Intent in = new Intent(mContext, MessageSendActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.putExtra("to_user_id", user_id);
                    in.putExtra("to_user_name", user_name);

                    // From this screen user_bbs_point is always passed as an empty string.
                    String user_bbs_point = "";

                    in.putExtra("user_bbs_point", user_bbs_point);

                    mContext.startActivity(in);
                }

            }
        });

        // CAM 버튼 눌렀을 때
        video_cam_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                DLog.d(DEBUG_TAG, "## video_cam_btn : ");

                // 자신의 영상일 때는 처리 안함
                if(superApp.myUserId.equals(user_id)){
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else{
                    // 동성 간의 화상 채팅 불가능 처리
                    if(superApp.myUserSex.equals(user_sex)){
                        // Equal sexes stop the call with a Toast; different values, such as "남"
                        // and "여", open CamCallActivity with the owner's id and name.
                        Toast.makeText(mContext, "같은 성별은 영상채팅이 불가능 합니다!!", Toast.LENGTH_SHORT).show();
                    }else {

                        Intent in = new Intent(mContext, CamCallActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        in.putExtra("to_user_id", user_id);
                        in.putExtra("to_user_name", user_name);

                        mContext.startActivity(in);
                    }
                }
            }
        });

        // STAR 버튼을 눌렀을 때
        video_star_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                DLog.d(DEBUG_TAG, "## video_star_btn : ");

                // 자신의 영상일 때는 처리 안함
                if(view_user_id.equals(user_id)){
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else{

                    // getPoint only asks for the balance; the gift itself is sent from
                    // handleMessage once the reply with what 200 passes the sex and point checks.
                    getPoint();
                }
            }
        });

        // 신고 버튼을 눌렀을 때
        video_view_warning_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                DLog.d(DEBUG_TAG, "## video_view_warning_btn : ");

                // 자신의 영상일 때는 처리 안함
                if(superApp.myUserId.equals(user_id)){
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else{
                    // 신고 페이지 이동
                    Intent in = new Intent(mContext, ReportWriteActivity.class);
                    in.putExtra("to_user_id", user_id);
                    in.putExtra("to_user_name", user_name);

                    startActivity(in);
                    overridePendingTransition(R.anim.hold, R.anim.fade);
                    // The player closes after opening the report screen, so leaving that screen
                    // does not return to this video; hold and fade are the enter and exit
                    // animations.
                    finish();
                }

            }
        });

    }


    /*
     * 2. WebView 를 정의할 때, 사용될 WebViewClient 를 정의합니다.
     * shouldOverrideUrlLoading 함수에서는 URL 로딩이 되기 전에 해당 URL 을 사용할 것인지 정의 합니다.
     * */
    private class WebViewClientClass extends WebViewClient {
        /**
         * Loads every link in this same WebView and returns true, so the system does not hand the
         * URL to another app such as a browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 해당 URL 로  WebView 가 이동.
            view.loadUrl(url);
            return true;
        }
    }


    /**
     * 자바 객체 안드로이드 브릿지 클래스.
     */
    public class AndroidBridge {
        private static final String DEBUG_TAG = "##AndroidBridge";
        /*
         * JavaScript 로 부터 호출된 객체의 콜백 함수 명은 실행 쓰레드는 별도의 쓰레드에서 수행됨으로, UI 변경시 runOnUiThread 를 사용합니다.
         * Android API 17 부터 호출 가능한 함수 선언에 @JavascriptInterface 어노테이션을 붙여야 합니다.
         */
        @JavascriptInterface
        public void callEvent(String call_log) {
            // The page is meant to pass PLAY, PAUSE or END; any other string is logged, reaches
            // viewState and is ignored there.
            DLog.d(DEBUG_TAG, "## call_log : " + call_log);
            viewState(call_log);
        }
    }

    /**
     * Maps page events to native controls. PLAY hides the button area, PAUSE shows the area with
     * the pause button, and END shows it with the play button, whose click runs playPause again.
     * Any other value leaves visibility as it was.
     */
    public void viewState(String call_log){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if("PLAY".equals(call_log)){
                    // 버튼 영역, 버튼 모두 안보이게
                    video_btn_area.setVisibility(View.GONE);
                    video_pause_btn.setVisibility(View.GONE);
                    video_play_btn.setVisibility(View.GONE);

                }else if("PAUSE".equals(call_log)){
                    video_btn_area.setVisibility(View.VISIBLE);
                    video_pause_btn.setVisibility(View.VISIBLE);
                    video_play_btn.setVisibility(View.GONE);

                }else if("END".equals(call_log)){
                    video_btn_area.setVisibility(View.VISIBLE);
                    video_play_btn.setVisibility(View.VISIBLE);
                    video_pause_btn.setVisibility(View.GONE);

                }
            }
        });

    }

    //이벤트 처리
    @Override
    public void onBackPressed() {

        // Back press finishes only after the user confirms; the negative button has no listener,
        // so it just dismisses the dialog.
        new AlertDialog.Builder(this).setMessage("플레이를 종료합니다")
                .setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                })
                .setNegativeButton("아니오", null).show();
    }


    /*
    * 1. 데이터 가져 오기
    * */
    public void getData(String seq){

        // http client 셋팅
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://server.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The scalars converter is added first, so it handles String and primitive bodies, and
        // Gson handles the JsonObject result.
        NaoService service = retrofit.create(NaoService.class);

        // 파라미터 설정
        JSONObject obj_user = new JSONObject();

        obj_user.put("seq", seq);

        JSONObject obj = new JSONObject();
        obj.put("clientPara", obj_user );

        // For seq 7 the body is the JSON string {"clientPara":{"seq":"7"}}.
        String sendVal = obj.toString();

        Call<JsonObject> call = service.getVideoData(sendVal);

        // 파라미터 전송, 네트웍 통신
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // A non-2xx response, a null body or an isSuccess other than "01" leaves the title
                // and image untouched, with nothing shown to the user.
                if(response.isSuccessful()){
                    JsonObject returnValue = response.body();

                    if(returnValue != null){

                        DLog.d(DEBUG_TAG, "======================================");
                        // The Gson JsonObject is turned back into text and reparsed with
                        // json-simple; the reply must hold a Result object with isSuccess, or the
                        // cast or get().toString() throws inside the callback.
                        JSONObject jsonObject = (JSONObject)JSONValue.parse(String.valueOf(returnValue));
                        JSONObject jsonObject_result = (JSONObject)jsonObject.get("Result");

                        String i_isSuccess = jsonObject_result.get("isSuccess").toString();
                        DLog.d(DEBUG_TAG, "=======isSuccess : " + i_isSuccess);

                        if("01".equals(i_isSuccess)){

                            // 0. 결과 조회
                            String user_id = jsonObject_result.get("user_id").toString();
                            // These locals, and the user_id and user_sex locals beside them,
                            // shadow the fields, so the fields keep the values from the intent.
                            // Every key must be present and non-null because each is read with
                            // toString.
                            String user_name = jsonObject_result.get("user_name").toString();
                            String user_age = jsonObject_result.get("user_age").toString();
                            String user_img = jsonObject_result.get("user_img").toString();
                            String user_sex = jsonObject_result.get("user_sex").toString();
                            String video_price = jsonObject_result.get("video_price").toString();
                            String view_cnt = jsonObject_result.get("view_cnt").toString();
                            String good_cnt = jsonObject_result.get("good_cnt").toString();

                            // For user_name A, user_age 25 and view_cnt 10, the title reads A님,25,
                            // 조회수 : 10.
                            video_title.setText(user_name+"님,"+user_age+", "+ "조회수 : "+view_cnt);

                            // Thumbnail path on the server: upload/talk/, then the owner id, then
                            // /thum/crop_ followed by the image file name.
                            String url = "http://server.example:8080/" + "upload/talk/"
                                    +  user_id +"/thum/crop_"+user_img ;

                            // An empty user_img skips the network and shows the bundled woman or
                            // man drawable by sex. Otherwise the thumbnail is loaded with that
                            // drawable as the error image. Any sex other than "여" gets the man
                            // drawable.
                            if("".equals(user_img)){

                                if("여".equals(user_sex)){
                                    Glide.with(mContext)
                                            .load(R.drawable.woman)
                                            .fitCenter()
                                            .circleCrop()
                                            .into(video_image_view);
                                }else{
                                    Glide.with(mContext)
                                            .load(R.drawable.man)
                                            .fitCenter()
                                            .circleCrop()
                                            .into(video_image_view);
                                }

                            }else{

                                if("여".equals(user_sex)){
                                    Glide.with(mContext)
                                            .load(url)
                                            .apply(RequestOptions.errorOf(R.drawable.woman))
                                            .fitCenter()
                                            .circleCrop()
                                            .into(video_image_view);
                                }else{
                                    Glide.with(mContext)
                                            .load(url)
                                            .apply(RequestOptions.errorOf(R.drawable.man))
                                            .fitCenter()
                                            .circleCrop()
                                            .into(video_image_view);
                                }
                            }

                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network failures are only logged; the title and image keep their layout
                // defaults.
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });
    }


    /*
     * 좋아요(1)
     * */
    public void setGood(String seq){

        // Sends {"clientPara":{"seq":…,"user_id":viewer id}} through NaoJson, which reports back
        // to handler with what 100. An exception while building or starting the request is only
        // printed, and no Toast appears.
        try{
            final JSONObject json = new JSONObject();
            final JSONObject json_sub = new JSONObject();
            String url = "http://server.example:8080/" + "api/talk/updateVideoGood.json";

            json_sub.put("seq", seq);
            json_sub.put("user_id", superApp.myUserId);

            json.put("clientPara", json_sub);

            // 서버 접속
            NaoJson oFormData = new NaoJson( handler, url, mContext , 100 );
            oFormData.execute(json);

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /*
     * 포인트 가져오기
     * */
    private void getPoint(){

        try{
            final JSONObject json = new JSONObject();
            final JSONObject json_sub = new JSONObject();
            String url = "http://server.example:8080/" + "api/talk/getPoint.json";

            // Only the viewer's id is sent; the reply's Result.point is the balance that
            // handleMessage passes to checkPoint.
            json_sub.put("user_id", superApp.myUserId);

            json.put("clientPara", json_sub);

            // 서버 접속
            NaoJson oFormData = new NaoJson( handler, url, mContext , false , 200);
            oFormData.execute(json);

        }catch (Exception e){
            DLog.d( DEBUG_TAG , "error : " + e.getMessage() );
        }
    }


    /*
     * 스타 선물
     * */
    private void videoGift(){

        // Unlike the other requests, this one goes through Nao with a flat HashMap of parameters
        // instead of a clientPara JSON object, and the reply comes back to handler with what 300.
        // gift_point_str is fixed at "100", the same amount checkPoint requires.
        String url = "http://server.example:8080/" +  "api/talk/videoGiftSave.do" ;

        HashMap params = new HashMap();
        params.put("to_user_id", superApp.myUserId);
        params.put("user_id", user_id);
        params.put("user_sex", user_sex);
        params.put("seq", seq);
        params.put("gift_point_str", "100");

        Nao oFormData = new Nao( handler, url, VideoViewActivity.this, 300);
        oFormData.execute(params);
    }



    private void playAni(String type){

        // The overlay is shown before the animation plays and hidden again by the listener's
        // onAnimationEnd.
        video_view_lottie_area.setVisibility(View.VISIBLE);

        if("gift".equals(type)){
            // Compositions are loaded by file name from the app's assets; a type other than "gift"
            // or "star" keeps whatever composition was set before.
            animationView.setAnimation("gift.json");

        }else if("star".equals(type)){
            animationView.setAnimation("good_new.json");
        }


        animationView.playAnimation();

        // Of the four callbacks only onAnimationEnd acts, hiding the overlay.
        animationView.addAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                DLog.d(DEBUG_TAG, "#### onAnimationEnd" );

                video_view_lottie_area.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    // 포인트 체크(100)
    public boolean checkPoint(String str_point){

        boolean isCheck = false;

        // Integer.parseInt throws NumberFormatException for a null or non-numeric point, and
        // nothing in this method catches it.
        int int_point = Integer.parseInt(str_point);

        // 포인트 부족시
        if(int_point < 100 ){
            // 포인트 checkPoint
            Intent in = new Intent(mContext, PointCheckActivity.class);
            // For point "40" the point screen opens with point "40" and out_point "100", and false
            // is returned; for "100" or more nothing opens and true is returned.
            in.putExtra("point", str_point);
            in.putExtra("out_point", 100 +"");
            startActivity(in);
        }else{

            isCheck = true;
        }

        return isCheck;
    }

}
