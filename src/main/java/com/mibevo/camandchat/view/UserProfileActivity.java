/*
 * Shows another user's profile. It reads the target user_id and img_type from the launching
 * intent, then starts two independent network requests. getUserInfo uses Retrofit, and on a
 * successful reply it fills the toolbar title, the rating bar and the picture, and stores
 * user_name and user_gender. getUserImgTalkList hands its request to NaoJson, and handler parses
 * the reply into msgList, the list UserProfileAdapter displays. The three floating buttons open
 * messaging, a camera call or a report for that user, and each refuses to act on the signed-in
 * user's own profile.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.UserProfileAdapter;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.google.gson.JsonObject;
import com.melnykov.fab.FloatingActionButton;

import hyogeun.github.com.colorratingbarlib.ColorRatingBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class UserProfileActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##UserProfileActivity";
    private Context mContext;

    private TopApplication superApp;
    private LinearLayoutManager mLinearLayoutManager;
    private ImageView user_profile_image = null;
    private ColorRatingBar cam_good_score = null;
    private UserProfileAdapter adapter = null;
    private String img_type;
    /**
     * The adapter receives this same instance in onCreate; handler appends rows to it and then
     * calls notifyDataSetChanged.
     */
    private ArrayList<HashMap> msgList = null;
    private RecyclerView rv;
    /**
     * user_name and user_gender stay null until getUserInfo's reply sets them; the button
     * listeners read whatever value is there at click time.
     */
    private String user_name;
    private String user_gender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        mContext = this;
        superApp = (TopApplication) this.getApplicationContext();
        // FLAG_SECURE makes the window secure, so the system blocks screenshots of it and showing
        // it on non-secure displays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);

        // Both extras are read without a null check, so the launching intent must carry a Bundle;
        // img_type decides which stored picture getUserInfo shows.
        final String user_id = getIntent().getExtras().getString("user_id");
        img_type = getIntent().getExtras().getString("img_type");

        // 액션바 설정
        Toolbar mToolbar = (Toolbar) findViewById(R.id.user_profile_view_toolbar);
        mToolbar.setTitleTextColor(Color.parseColor("#4374D9")); //toolbar Text 색상 변경
        mToolbar.setTitle("");
        mToolbar.showOverflowMenu();
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        user_profile_image = (ImageView) findViewById(R.id.user_profile_image);

        msgList = new ArrayList();
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv = (RecyclerView) findViewById(R.id.user_profile_rv);
        // Fixed size tells RecyclerView that adapter changes don't alter its own dimensions, so
        // appending rows doesn't relayout the view itself.
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);

        adapter = new UserProfileAdapter(UserProfileActivity.this, msgList, handler);
        rv.setAdapter(adapter);

        // The two requests run with no ordering between them; each fills its own part of the
        // screen whenever its reply arrives.
        getUserInfo(user_id);
        getUserImgTalkList(user_id);

        cam_good_score = (ColorRatingBar) findViewById(R.id.cam_good_score);

        // 대화 보내기
        FloatingActionButton user_profile_chat_btn = (FloatingActionButton)findViewById(R.id.user_profile_chat);
        user_profile_chat_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "@@@@@@user_profile_chat click");

                // Acting on one's own profile is refused with a toast; the same check guards the
                // chat, camera and report buttons.
                if(superApp.myUserId.equals(user_id)){
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(mContext, MessageSendActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("to_user_id", user_id);
                    intent.putExtra("to_user_name", user_name);
                    intent.putExtra("user_bbs_point", "");
                    mContext.startActivity(intent);
                }
            }
        });

        // 캠콜 보내기
        FloatingActionButton user_profile_cam_btn = (FloatingActionButton)findViewById(R.id.user_profile_cam);
        user_profile_cam_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "@@@@@@user_profile_cam click");

                if(superApp.myUserId.equals(user_id)){
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else {
                    DLog.d(DEBUG_TAG, "내성별 : " + superApp.myUserSex);
                    DLog.d(DEBUG_TAG, "상대성별 : " + user_gender);

                    // Camera calls go ahead only when the signed-in user's sex value differs from
                    // the profile's user_gender.
                    if(superApp.myUserSex.equals(user_gender)){
                        Toast.makeText(mContext, "같은 성별은 영상채팅이 불가능 합니다!!", Toast.LENGTH_SHORT).show();
                    }else {
                        // 캠콜
                        Intent intent = new Intent(mContext, CamCallActivity.class);
                        intent.putExtra("to_user_id", user_id);
                        intent.putExtra("to_user_name", user_name);
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        // 신고하기
        FloatingActionButton user_profile_warning_btn = (FloatingActionButton)findViewById(R.id.user_profile_warning);
        user_profile_warning_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "@@@@@@user_profile_warning click");

                if(superApp.myUserId.equals(user_id)){
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                }else {
                    // 신고하기창
                    Intent intent = new Intent(mContext, ReportWriteActivity.class);
                    intent.putExtra("to_user_id", user_id);
                    intent.putExtra("to_user_name", user_name);
                    startActivity(intent);
                    // The profile closes once the report screen opens, so going back from the
                    // report doesn't return here.
                    finish();
                }
            }
        });
    }

    /**
     * Fetches the profile and fills the title, rating and picture. Only a reply whose
     * Result.isSuccess is "01", arriving while the screen is open, updates the screen. Other
     * replies and network failures leave it as it was.
     */
    private void getUserInfo(String user_id){
        // A new Retrofit client is built for each call; the scalars converter lets the request
        // body be sent as a plain String, and Gson parses the reply into a JsonObject.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(superApp.HOST)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService service = retrofit.create(NaoService.class);
        // The request body is {"clientPara":{"user_id":...}} serialized to text, the same shape
        // getUserImgTalkList sends.
        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id", user_id);
        JSONObject json = new JSONObject();
        json.put("clientPara", clientPara);
        retrofit2.Call<JsonObject> getUser = service.getUserInfo(json.toString());
        getUser.enqueue(new retrofit2.Callback<JsonObject>(){
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                // The reply can arrive after the user has left, so isFinishing is checked before
                // any view or Glide call touches a closing activity.
                if (response.isSuccessful() && !isFinishing()) {
                    JsonObject rtnObj = response.body();
                    if(rtnObj != null){
                        DLog.d(DEBUG_TAG, "======================================");
                        // The Gson reply is turned back into text and reparsed with json-simple,
                        // so the fields are read through the same API handler uses.
                        JSONObject res_obj = (JSONObject) JSONValue.parse(String.valueOf(rtnObj));
                        JSONObject res  = (JSONObject) res_obj.get("Result");
                        String isSuccess = res.get("isSuccess").toString();
                        if ("01".equals(isSuccess)) {
                            user_name = res.get("user_name").toString();
                            user_gender = res.get("user_sex").toString();
                            String user_age = res.get("user_age").toString();
                            String user_img = res.get("user_img").toString();
                            String talk_user_img = res.get("talk_user_img").toString();
                            String cam_user_img = res.get("cam_user_img").toString();
                            String good_cnt = res.get("good_cnt").toString();

                            getSupportActionBar().setTitle(user_name + ", " + user_age);

                            // good_cnt arrives as text and is parsed into the rating value, e.g.
                            // "3.5" becomes 3.5.
                            cam_good_score.setRating(Float.parseFloat(good_cnt));

                            // img_type chooses the preferred picture and falls back when it is
                            // empty. talk prefers talk_user_img over user_img, and img_talk
                            // prefers cam_user_img over user_img. message uses user_img, then
                            // talk_user_img. profile tries user_img, talk_user_img, then
                            // cam_user_img, and any other type uses user_img alone. For example,
                            // profile with user_img "" and talk_user_img "a.jpg" picks "a.jpg".
                            String user_img_result = user_img;
                            if("talk".equals(img_type)){
                                if(!"".equals(talk_user_img)){
                                    user_img_result = talk_user_img;
                                }
                            }else if("img_talk".equals(img_type)){
                                if(!"".equals(cam_user_img)){
                                    user_img_result = cam_user_img;
                                }
                            }else if("message".equals(img_type)){
                                if("".equals(user_img_result)){
                                    user_img_result = talk_user_img;
                                }
                            }else if("profile".equals(img_type)){
                                if("".equals(user_img_result)){
                                    user_img_result = talk_user_img;
                                    if("".equals(user_img_result)){
                                        user_img_result = cam_user_img;
                                    }
                                }
                            }

                            // With no picture at all, a bundled image chosen by sex is shown: the
                            // woman drawable for "여" and the man drawable for anything else.
                            if("".equals(user_img_result)) {
                                if("여".equals(user_gender)){
                                    Glide.with(mContext).load(R.drawable.woman).into(user_profile_image);
                                }else{
                                    Glide.with(mContext).load(R.drawable.man).into(user_profile_image);
                                }
                            }else{
                                // Only the thumbnail is loaded, e.g. user_id "u1" and picture
                                // "a.jpg" give HOST + "upload/talk/u1/thum/thum_a.jpg"; if loading
                                // fails, the woman drawable is shown whatever the sex.
                                String user_message_img_url = superApp.HOST + "upload/talk/" + user_id + "/thum/thum_" + Util.trim(user_img_result);
                                Glide.with(mContext)
                                        .load(user_message_img_url)
                                        .apply(RequestOptions.errorOf(R.drawable.woman))
                                        .into(user_profile_image);
                            }

                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        }

                    }
                }
            }
            // Network failures are only logged, and the screen keeps its layout defaults.
            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });
    }

    /**
     * Posts the same clientPara body as getUserInfo to the image-talk list endpoint through
     * NaoJson; the 100 passed here is the code handler's case 100 parses.
     */
    private void getUserImgTalkList(String user_id) {
        JSONObject json = null;
        JSONObject js = null;
        String url = "";
        try {
            json = new JSONObject();
            js = new JSONObject();
            url = superApp.HOST + "api/talk/getUserImgTalkList.json";
            js.put("user_id", user_id);

            json.put("clientPara", js);

            // 사용자의 이미지 토크 목록 가져오기
            new NaoJson(handler, url, mContext, true, 100).execute(json);

        }catch(Exception e) {
            DLog.d(DEBUG_TAG, "error : " + e.getMessage());
        }
    }

    /**
     * Created during construction on the main thread, so it runs on the main looper and may touch
     * views and the adapter directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            int what = msg.what;
            switch (what) {
                // 핸들러로 전송된 메세지 값을 Handler 형식으로 가져옴
                case 100:
                    // Each entry of Result.result becomes a row holding out_point_time, user_sex,
                    // reg_date, days and times, appended to msgList in the order received; if
                    // isSuccess isn't "01", nothing is added.
                    String rtsMsg = msg.obj.toString();
                    JSONObject res_obj = (JSONObject) JSONValue.parse(rtsMsg);
                    JSONObject res = (JSONObject) res_obj.get("Result");
                    String isSuccess = res.get("isSuccess").toString();

                    if ("01".equals(isSuccess)) {
                        JSONArray arr = (JSONArray) res.get("result");
                        for (int a = 0; a < arr.size(); a++) {
                            JSONObject jsonobj = (JSONObject) arr.get(a);

                            HashMap dataMap = new HashMap();
                            dataMap.put("out_point_time", jsonobj.get("out_point_time"));
                            dataMap.put("user_sex", jsonobj.get("user_sex"));
                            dataMap.put("reg_date", jsonobj.get("reg_date"));
                            dataMap.put("days", jsonobj.get("days"));
                            dataMap.put("times", jsonobj.get("times"));

                            DLog.d(DEBUG_TAG, "## dataMap : " + dataMap);
                            msgList.add(dataMap);
                            // The adapter is notified after every appended row, so a reply with
                            // five entries causes five full refreshes.
                            adapter.notifyDataSetChanged();
                        }

                    }
                    break;
                // Any message whose what isn't 100 shows the error toast, including any the
                // adapter might send through this handler.
                default:
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Overridden only to log; closing otherwise behaves like the base activity.
     */
    @Override
    public void finish() {
        DLog.d(DEBUG_TAG, "#### finish");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
