/*
 * Shows a call-request dialog for another user and starts a video or voice call from it. onCreate
 * resets the shared room key and reads the target's id and name, then sends two requests at once:
 * the caller's point balance (code 100) and whether the caller is on the target's block list (code
 * 200). The point reply triggers the profile fetch, whose success builds the dialog. The
 * block-list reply triggers the reverse block-list check (code 400). The dialog's buttons set a
 * fresh room key and send a cam (300) or phone (500) request. On success the handler opens the
 * call screen and this activity finishes.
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
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.gson.JsonObject;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

import hyogeun.github.com.colorratingbarlib.ColorRatingBar;

import java.util.HashMap;
import java.util.Random;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Acts as a transient front screen: every path that leaves the dialog also calls finish(), so the
 * activity never stays under the call, profile or report screens it launches.
 */
public class CamCallActivity extends Activity {
    private final static String DEBUG_TAG = "##CamCallActivity";
    private Context mContext;
    private ElegantDialog dialog;
    private String to_user_id;
    private String to_user_name;
    private String to_user_image;
    /**
     * Holds the balance as a numeric string, since it is passed to Integer.parseInt in checkPoint,
     * checkPointPhone and the handler; it stays "0" until the code-100 reply arrives.
     */
    private String point = "0";
    private String user_sex;
    private String user_age;
    private String contents;
    private String good_cnt;
    /**
     * Both block flags start false and are set only by the code-200 and code-400 replies, so a
     * button pressed before those replies arrive sees them as false.
     */
    private boolean isBlackList = false;
    private boolean isMyBlackList = false;
    /**
     * Holds the application object, which carries state shared with other screens: ROOM_KEY, the
     * user's id and sex, the point costs and the text filter.
     */
    private TopApplication superApp;
    // 100: point, 200: blacklist, 300: cam request, 400: my blacklist, 500: phone request
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Each reply's msg.obj is parsed as JSON, and a Result.isSuccess value of "01" counts
            // as success. Any other value, including a missing one, takes the failure branch.
            DLog.d(DEBUG_TAG, "handler : "+msg);
            if (msg.what == 100) {
                if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
                    // On success the balance comes from Result.point; on failure it falls back to
                    // "0". With a balance of "0", checkPoint later sends the caller to the top-up
                    // screen unless the combined cost is 0 or less.
                    point = Util.jsonParser(msg.obj.toString(), "Result", "point");
                }else{
                    point = "0";
                }
                DLog.d(DEBUG_TAG, "point : "+point);
                // Chains the profile fetch after the balance is known, so the dialog, and with it
                // the call buttons that read point, appears only once point is set.
                getUserImgTalk();

            }else if (msg.what == 200){
                if("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))){
                    isBlackList = true;
                }else{
                    isBlackList = false;
                }
                // Runs the reverse check (caller blocking target) only after the first check
                // returns, so the two block-list requests are sent one after the other.
                getMyBlackList();
            }else if(msg.what == 300){
                if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
                    Intent intent = new Intent(mContext, CamActivity.class);
                    intent.putExtra("to_user_id",to_user_id);
                    intent.putExtra("to_user_name",to_user_name);
                    intent.putExtra("room_key",superApp.ROOM_KEY);
                    // Passes the balance left after the video charge. For example, point "120" and
                    // OUT_VC_POINT "30" give my_point "90". This deducts only OUT_VC_POINT, not
                    // the start point that checkPoint also required.
                    intent.putExtra("my_point",""+(Integer.parseInt(point)- Integer.parseInt(superApp.OUT_VC_POINT)));
                    intent.putExtra("cam_type","Offer");
                    intent.putExtra("to_user_image",to_user_image);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade, R.anim.hold);
                    dialog.dismiss();
                    // Swaps the animation pair after dismissing, so the animation that takes
                    // effect is hold/fade. The fade/hold pair set first is overridden by this
                    // second call.
                    overridePendingTransition(R.anim.hold, R.anim.fade);
                    finish();
                }else{
                    Toast.makeText(mContext, "영상 채팅 신청에 실패했습니다.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }else if(msg.what == 400){
                if("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))){
                    isMyBlackList = true;
                }else{
                    isMyBlackList = false;
                }
            }else if(msg.what == 500){
                if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
                    // Unlike the cam branch, this passes the profile fields that setDialog stored
                    // (good_cnt, sex, age, filtered contents) to the phone screen; they are null
                    // if the profile request never succeeded.
                    dialog.dismiss();
                    Intent intent = new Intent(mContext, PhoneActivity.class);
                    intent.putExtra("to_user_id",to_user_id);
                    intent.putExtra("to_user_name",to_user_name);
                    intent.putExtra("room_key",superApp.ROOM_KEY);
                    // Deducts OUT_PHONE_POINT the same way: point "50" with OUT_PHONE_POINT "10"
                    // yields "40".
                    intent.putExtra("my_point",""+(Integer.parseInt(point)- Integer.parseInt(superApp.OUT_PHONE_POINT)));
                    intent.putExtra("cam_type","Offer");
                    intent.putExtra("to_user_image",to_user_image);
                    intent.putExtra("to_user_good_cnt",good_cnt);
                    intent.putExtra("to_user_sex",user_sex);
                    intent.putExtra("to_user_age",user_age);
                    intent.putExtra("to_user_contents",contents);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade, R.anim.hold);
                    finish();
                }else{
                    Toast.makeText(mContext, "음성 통화 신청에 실패했습니다.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cam_call);
        // FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
        // displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        superApp = (TopApplication)getApplicationContext();
        mContext = this;
        // Clears any room key left over from an earlier call, so a request made from this screen
        // always carries the key generated by its own button handler.
        superApp.ROOM_KEY = "";
        // getExtras() is dereferenced directly, so the launching intent must carry extras
        // including to_user_id and to_user_name.
        to_user_id = getIntent().getExtras().getString("to_user_id");
        to_user_name = getIntent().getExtras().getString("to_user_name");
        dialog = new ElegantDialog(mContext);
        // Both requests run asynchronously; their replies come back through the handler in
        // whichever order they finish, and each starts its own follow-up.
        getPoint();  //point조사함
        getBlackList(); //상대방 블랙리스트에 나 있는지 조사함
    }

    /**
     * 나의 포인트 조사하기.
     */
    private void getPoint() {
        try {
            JSONObject jsonSend = new JSONObject();
            JSONObject jsonSubParam = new JSONObject();
            String url = "http://camchat.example:8080/"+"api/talk/getPoint.json";
            jsonSubParam.put("user_id", superApp.myUserId);
            jsonSend.put("clientPara", jsonSubParam);
            // Reply code 100 routes the result to the balance branch of the handler. The request
            // body nests user_id under "clientPara", as the other JSON requests here do.
            new NaoJson(handler, url, mContext, false, 100).execute(jsonSend);
        } catch (Exception e) {
            DLog.d(DEBUG_TAG,"error : "+e.getMessage());
        }
    }

    /**
     * Posts a video-call request using the room key already set by onGotItListener; it must be
     * called after that key is assigned, since the key is read from the shared application object
     * here.
     */
    public void sendCamMsg(String to_user_id, String to_user_name){
        try{
            String url = "http://camchat.example:8080/"+"api/talk/insertVcChatMsg.do";
            DLog.e(DEBUG_TAG, "to_user_id1 : "+to_user_id);
            final HashMap<String,String > param  = new HashMap<>();
            param.put("room_key",superApp.ROOM_KEY);
            param.put("from_user_id", superApp.myUserId);
            param.put("from_user_sex", superApp.myUserSex);
            param.put("to_user_id",to_user_id);
            param.put("to_user_name",to_user_name);
            // Reply code 300 sends the outcome to the handler, which either opens the cam screen
            // or shows a failure toast; in both cases this activity finishes.
            new Nao(handler,url, mContext, 300, true).execute(param);
        }catch(Exception e){
            DLog.e(DEBUG_TAG, "send msg error : "+e.getMessage());
        }

    }

    /**
     * Posts a voice-call request the same way as sendCamMsg; onNegativeListener sets the PHONE_
     * room key just before calling it.
     */
    public void sendPhoneMsg(String to_user_id, String to_user_name){
        try{
            String url = "http://camchat.example:8080/"+"api/talk/insertVcPhoneMsg.do";
            DLog.e(DEBUG_TAG, "to_user_id : "+to_user_id);
            final HashMap<String,String > param  = new HashMap<>();
            param.put("room_key",superApp.ROOM_KEY);
            param.put("from_user_id", superApp.myUserId);
            param.put("from_user_sex", superApp.myUserSex);
            param.put("to_user_id",to_user_id);
            param.put("to_user_name",to_user_name);
            // Reply code 500 sends the outcome to the handler's phone branch.
            new Nao(handler,url, mContext, 500, true).execute(param);
        }catch(Exception e){
            DLog.e(DEBUG_TAG, "send msg error : "+e.getMessage());
        }

    }

    /**
     * 상대방 블랙리스트리에 내가 있는지?
     */
    public void getBlackList(){
        try {
            JSONObject jsonSend = new JSONObject();
            JSONObject jsonSubParam = new JSONObject();
            String url = "http://camchat.example:8080/"+"api/talk/getBlackList.json";
            // Asks whether the caller (black_user_id) is on the target's (user_id) list.
            // getMyBlackList swaps the two ids to ask the reverse.
            jsonSubParam.put("user_id", to_user_id);
            jsonSubParam.put("black_user_id", superApp.myUserId);
            jsonSend.put("clientPara", jsonSubParam);
            // An exception while building this request is swallowed, so no code-200 reply arrives,
            // getMyBlackList never runs, and both block flags stay false.
            new NaoJson(handler, url, this, false, 200).execute(jsonSend);
        } catch (Exception e) {
        }

    }

    /**
     * Checks whether the target is on the caller's own block list. It is called only from the
     * handler's code-200 branch, and its reply sets isMyBlackList.
     */
    public void getMyBlackList(){
        try {
            JSONObject jsonSend = new JSONObject();
            JSONObject jsonSubParam = new JSONObject();
            String url = "http://camchat.example:8080/"+"api/talk/getBlackList.json";
            jsonSubParam.put("user_id", superApp.myUserId);
            jsonSubParam.put("black_user_id", to_user_id);
            jsonSend.put("clientPara", jsonSubParam);
            new NaoJson(handler, url, this, false, 400).execute(jsonSend);
        } catch (Exception e) {
        }

    }

    /**
     * Fetches the target's profile through a Retrofit service built on each call and, on a "01"
     * result, fills and shows the dialog. Without a successful reply no dialog is shown.
     */
    private void getUserImgTalk(){
        String BASE_URL = "http://camchat.example:8080/";
        // The scalars converter is added before Gson, so plain string bodies, such as the JSON
        // string passed below, are sent as raw text, while the JsonObject response is read by
        // Gson.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        NaoService mNaoService = retrofit.create(NaoService.class);

        JSONObject jsonSubParam = new JSONObject();
        jsonSubParam.put("user_id",to_user_id);

        JSONObject jsonSend = new JSONObject();
        jsonSend.put("clientPara",jsonSubParam);

        // The whole request, {"clientPara":{"user_id":...}}, is sent as one serialized string
        // argument rather than as a typed object.
        Call<JsonObject> retrofit_call = mNaoService.getUserImgTalk(jsonSend.toString());
        retrofit_call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Skips the UI work when the activity is already finishing, for example after the
                // back button, so no dialog is shown on a closing screen.
                if (response.isSuccessful() && !isFinishing()) {
                    JsonObject post = response.body();
                    if(post != null) {
                        DLog.d(DEBUG_TAG, "======================================");
                        // Turns the Gson tree back into text and reparses it with json-simple, so
                        // the dialog code can read fields from a JSONObject map under "Result".
                        JSONObject jsonObject = (JSONObject) ((JSONObject) JSONValue.parse(String.valueOf(post))).get("Result");
                        if ("01".equals(jsonObject.get("isSuccess").toString())) {
                            setDialog(jsonObject);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG,"@@@@@@onFailure");
            }
        });

    }

    /**
     * Shows the dialog first, then fills its views. Every field access assumes the keys good_cnt,
     * user_img, user_sex, user_age, contents and user_score are present, because
     * get(...).toString() is called on each.
     */
    public void setDialog(JSONObject jsonObject){

        dialog.setBackgroundTopColor(Color.parseColor("#5586EB"))
                .setBackgroundBottomColor(Color.parseColor("#E1E1E1"))
                .setCustomView(R.layout.cam_call_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();

        // All view setup is guarded by the title icon view existing, which it does only once
        // show() has inflated the dialog.
        if(dialog.getTitleIconView() != null){
            good_cnt = jsonObject.get("good_cnt").toString();
            String user_img = jsonObject.get("user_img").toString();
            user_sex = jsonObject.get("user_sex").toString();
            user_age = jsonObject.get("user_age").toString();
            contents = jsonObject.get("contents").toString();
            String user_score = jsonObject.get("user_score").toString();

            // Supplies inline images for Html.fromHtml. Only the source name "good" maps to a
            // drawable, and any other name yields null.
            Html.ImageGetter mImageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String src) {
                    Drawable d = null;
                    if(src.equals("good")){
                        int id;
                        id = R.drawable.video_good_48;
                        d = getResources().getDrawable(id);
                        // Scales the icon to 20% of its natural size, with truncation. For
                        // example, an intrinsic 100x100 drawable is drawn at 20x20, and 48x48
                        // becomes 9x9 (9.6 truncated).
                        d.setBounds(0, 0, (int) (d.getIntrinsicWidth()*0.2), (int)(d.getIntrinsicHeight()*0.2));
                    }
                    return d;
                }
            };

            DLog.d(DEBUG_TAG, "contents : "+contents);
            DLog.d(DEBUG_TAG, "user_img : "+user_img);
            DLog.d(DEBUG_TAG, "user_score : "+user_score);

            //사진 라운드 처리
            RequestOptions options = new RequestOptions();
            // The error drawable is picked by sex so that a failed remote image load still shows
            // the matching placeholder, cropped to a circle like the real photo.
            if("여".equals(user_sex)){
                options.error(R.drawable.woman);
            }else{
                options.error(R.drawable.man);
            }
            options.circleCrop();

            // With no uploaded image, the local placeholder is shown and to_user_image is set to
            // the sex value itself instead of a URL. The call screens receive that value in place
            // of an image URL.
            if("".equals(user_img)){
                Drawable mDrawable;
                if("여".equals(user_sex)){
                    mDrawable = getResources().getDrawable(R.drawable.woman);
                    to_user_image = "여";
                }else{
                    mDrawable = getResources().getDrawable(R.drawable.man);
                    to_user_image = "남";
                }
                Glide.with(mContext).load(mDrawable).transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(dialog.getTitleIconView());
            }else {
                // Builds the path to the cropped thumbnail in the target's upload folder and also
                // keeps that URL in to_user_image for the call screens.
                String img_url = "http://camchat.example:8080/"+"upload/talk/" + to_user_id + "/thum/crop_" + user_img;
                Glide.with(mContext).load(img_url).transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(dialog.getTitleIconView());
                to_user_image = img_url;
            }
            // The title reads name, age, a heart and the good count, wrapped in black font markup.
            dialog.getTitleTextView().setText(Html.fromHtml("<font color='#000000'>"+to_user_name+", "+user_age+", \uD83D\uDC97 "+good_cnt+"</font>", mImageGetter, null));
            dialog.getPositiveButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            dialog.getPositiveButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getPositiveButtonTextView().setText("취소");
            dialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.baseline_phone_48));
            dialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#CC3D3D"));
            dialog.getNegativeButtonTextView().setText("음성");
            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.videocam_black_48dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#CC3D3D"));
            dialog.getGotItButtonTextView().setText("영상");

            //이미지 클릭
            dialog.getTitleIconView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.d(DEBUG_TAG, "#########OnClickListener");
                    // For the id "manager_2", tapping the photo does nothing; every other id opens
                    // its profile and closes this screen.
                    if(!"manager_2".equals(to_user_id)) {
                        Intent intent = new Intent(mContext, UserProfileActivity.class);
                        intent.putExtra("user_id", to_user_id);
                        intent.putExtra("img_type", "img_talk");
                        mContext.startActivity(intent);
                        dialog.dismiss();
                        overridePendingTransition(R.anim.hold, R.anim.fade);
                        finish();
                    }
                }
            });

            TextView txt_content = (TextView) dialog.getCustomView().findViewById(R.id.cam_talk_content);
            // Runs the shared word filter first, then masks each ASCII letter, so "hi 안녕" becomes
            // "** 안녕"; non-Latin text and digits are kept.
            contents = Util.filterText(superApp.FILTER, contents);
            contents = contents.replaceAll("[A-Za-z]", "*");
            txt_content.setText(contents);
            TextView txt_notice1 = (TextView) dialog.getCustomView().findViewById(R.id.cam_talk_notice1);
            TextView txt_notice2 = (TextView) dialog.getCustomView().findViewById(R.id.cam_talk_notice2);
            ColorRatingBar crb= (ColorRatingBar) dialog.getCustomView().findViewById(R.id.cam_talk_score);
            // Only callers whose shared sex value is "남" see the point-cost notices, which matches
            // the point checks in the button handlers. Callers with any other value see the
            // free-use note.
            if("남".equals(superApp.myUserSex)){
                txt_notice1.setVisibility(View.VISIBLE);
                txt_notice2.setVisibility(View.VISIBLE);
                txt_notice1.setText("영상 음성 채팅 신청시 "+superApp.OUT_VC_POINT+" 포인트가 차감 됩니다.");
                txt_notice2.setText("*영상,음성 채팅시 차감되는 위 포인트는 상대와의 연결 여부와 상관 없이 차감되며 환불되지 않습니다.영상, 음성 신청시 이에 동의함으로 간주됩니다.");
            }else{
                txt_notice1.setVisibility(View.VISIBLE);
                txt_notice2.setVisibility(View.GONE);
                txt_notice1.setText("무료로 이용 가능합니다.");
            }
            // user_score must be parseable as a float, for example "3.5"; a non-numeric value
            // makes parseFloat throw.
            crb.setRating(Float.parseFloat(user_score));

            final LinearLayout ll_msg_layer1 = (LinearLayout)dialog.getCustomView().findViewById(R.id.img_msg_warning);
            ll_msg_layer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.d(DEBUG_TAG, "#########OnClick img_msg_warning : "+ to_user_name);
                    // Blocks reporting oneself: if the target id equals the caller's id, only a
                    // toast is shown and the screen stays open.
                    if(superApp.myUserId.equals(to_user_id)){
                        Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                    }else{
                        Intent intent = new Intent(mContext, ReportWriteActivity.class );
                        intent.putExtra("to_user_id",to_user_id);
                        intent.putExtra("to_user_name",to_user_name);
                        startActivity(intent);
                        dialog.dismiss();
                        overridePendingTransition(R.anim.hold, R.anim.fade);
                        finish();
                    }
                }
            });

        }
    }

    /**
     * The dialog's positive button cancels, the negative button requests voice, and the third
     * ("got it") button requests video. Each handler dismisses the dialog through the outer field,
     * not the listener parameter.
     */
    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        @Override
        public void onPositiveListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "onPositiveListener");
            CamCallActivity.this.dialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }
        @Override
        public void onNegativeListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "onNegativeListener");
            CamCallActivity.this.dialog.dismiss();
            // Both toasts can show when both flags are set. Any block ends the screen before a
            // room key is created or a request is sent.
            if(isBlackList){
                Toast.makeText(mContext, "상대가 차단 했습니다!!", Toast.LENGTH_SHORT).show();
            }
            if(isMyBlackList){
                Toast.makeText(mContext, "내가 차단 했습니다!!", Toast.LENGTH_SHORT).show();
            }
            if(isBlackList || isMyBlackList){
                finish();
                return;
            }
            // Only the "남" path checks the balance; "여" skips the check; any other value sends no
            // request and leaves the screen open with the dialog dismissed.
            if("남".equals(superApp.myUserSex)) {
                boolean isPossible = checkPointPhone();
                if (isPossible) {
                    Random random = new Random();
                    // Room keys look like "PHONE_" + a 14-digit timestamp + "_" + 0..49, for
                    // example "PHONE_<timestamp>_37". Two requests in the same second can
                    // therefore share a key.
                    superApp.ROOM_KEY = "PHONE_" + Util.getCurrentDate("yyyyMMddHHmmss") + "_" + random.nextInt(50); //PHONE:음성,CAM:영상
                    sendPhoneMsg(to_user_id, to_user_name);
                    DLog.d(DEBUG_TAG,"음성통화신청");
                }
            }else if("여".equals(superApp.myUserSex)){
                Random random = new Random();
                superApp.ROOM_KEY = "PHONE_"+ Util.getCurrentDate("yyyyMMddHHmmss")+"_"+ random.nextInt(50); //PHONE:음성,CAM:영상
                sendPhoneMsg(to_user_id,to_user_name);
                DLog.d(DEBUG_TAG,"음성통화신청");
            }
        }
        @Override
        public void onGotItListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG,"####영상");
            // Video mirrors the voice path but uses checkPoint and a "CAM_" key prefix, and ends
            // in the handler's code-300 branch.
            CamCallActivity.this.dialog.dismiss();
            if(isBlackList){
                Toast.makeText(mContext, "상대가 차단 했습니다!!", Toast.LENGTH_SHORT).show();
            }
            if(isMyBlackList){
                Toast.makeText(mContext, "내가 차단 했습니다!!", Toast.LENGTH_SHORT).show();
            }
            if(isBlackList || isMyBlackList){
                finish();
                return;
            }
            if("남".equals(superApp.myUserSex)) {
                boolean isPossible = checkPoint();
                if (isPossible) {
                    Random random = new Random();
                    superApp.ROOM_KEY = "CAM_" + Util.getCurrentDate("yyyyMMddHHmmss") + "_" + random.nextInt(50); //PHONE:음성,CAM:영상
                    sendCamMsg(to_user_id, to_user_name);
                    DLog.d(DEBUG_TAG,"영상채팅신청");
                }
            }else if("여".equals(superApp.myUserSex)){
                Random random = new Random();
                superApp.ROOM_KEY = "CAM_"+ Util.getCurrentDate("yyyyMMddHHmmss")+"_"+ random.nextInt(50); //PHONE:음성,CAM:영상
                sendCamMsg(to_user_id,to_user_name);
                DLog.d(DEBUG_TAG,"영상채팅신청");
            }
        }
        @Override
        public void onCancelListener(DialogInterface dialogInterface) {
            DLog.d(DEBUG_TAG, "onCancelListener");
            // Here dialog resolves to the activity's field, because the parameter is named
            // dialogInterface.
            dialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }
    };

    /**
     * Requires the balance to cover both the video charge and the start charge. For example,
     * OUT_VC_POINT "30" plus OUT_VC_START_POINT "20" gives 50. A balance of 40 opens the top-up
     * screen, finishes and returns false, while a balance of exactly 50 passes.
     */
    public boolean checkPoint(){
        int outPoint = Integer.parseInt(superApp.OUT_VC_POINT)+Integer.parseInt(superApp.OUT_VC_START_POINT);
        DLog.e(DEBUG_TAG, "outPoint : "+outPoint);
        DLog.e(DEBUG_TAG,"point : "+point);
        if(Integer.parseInt(point)<outPoint){
            Intent intent = new Intent(mContext, PointCheckActivity.class );
            intent.putExtra("point", point);
            intent.putExtra("out_point", ""+outPoint);
            startActivity(intent);
            finish();
            return false;
        }else{
            return true;
        }
    }

    /**
     * Same rule for voice calls, using OUT_PHONE_POINT plus OUT_PHONE_START_POINT. For example, 10
     * + 5 = 15, so a balance of 14 is rejected.
     */
    public boolean checkPointPhone(){
        int outPoint = Integer.parseInt(superApp.OUT_PHONE_POINT)+Integer.parseInt(superApp.OUT_PHONE_START_POINT);
        DLog.e(DEBUG_TAG, "outPoint : "+outPoint);
        DLog.e(DEBUG_TAG,"point : "+point);
        if(Integer.parseInt(point)<outPoint){
            Intent intent = new Intent(mContext, PointCheckActivity.class );
            intent.putExtra("point", point);
            intent.putExtra("out_point", ""+outPoint);
            startActivity(intent);
            finish();
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void finish() {
        // Logs each close. The log comes after super.finish(), so it is also written when finish
        // runs from the handler or a dialog listener.
        super.finish();
        DLog.d(DEBUG_TAG, "finish");
    }

    @Override
    public void onBackPressed() {
        DLog.d(DEBUG_TAG, "onBackPressed");
        // Replaces the default back behavior: super.onBackPressed is not called, and the dialog,
        // if already created, is dismissed before the activity finishes.
        if(dialog != null){
            dialog.dismiss();
        }
        finish();
    }

}
