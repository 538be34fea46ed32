/*
 * Runs the main drawer navigation. goFragment maps a string key to a new fragment, checks the
 * matching menu item, sets the title and fab visibility, and replaces the container. The
 * fragmentKey it stores decides which write screen goWrite opens and with which request code, and
 * onActivityResult forwards every result over EventBus. At creation the activity registers a local
 * receiver, shows the chat screen, loads point prices and the notice over Retrofit, and handles
 * the push "mode" extra. onNewIntent repeats the mode handling for later pushes. Camera and phone
 * requests go through openAnswer and openPhoneAnswer, which switch to a chat fragment when none is
 * shown.
 */
package com.mibevo.camandchat.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.melnykov.fab.FloatingActionButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.fragment.AudioFragment;
import com.mibevo.camandchat.fragment.CamTalkFragment;
import com.mibevo.camandchat.fragment.CamTalkTextFragment;
import com.mibevo.camandchat.fragment.ConfigFragment;
import com.mibevo.camandchat.fragment.HotVideoFragment;
import com.mibevo.camandchat.fragment.MessageFragment;
import com.mibevo.camandchat.fragment.RankingFragment;
import com.mibevo.camandchat.fragment.TalkFragment;
import com.mibevo.camandchat.fragment.VideoFragment;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.DrawerBadge;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.util.Util;
import com.preference.PowerPreference;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 메인 화면 : 메뉴(Drawer) 로 영상채팅(사진/목록), 토크, 영상, 인기영상, 음성, 메시지, 랭킹, 설정 화면을 바꾼다.
 * 글쓰기 버튼(fab), 포인트 단가(getHomePoint), 공지 팝업, 푸시(mode) 와 로컬 브로드캐스트(RANDOM, BADGE) 를 처리한다.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String DEBUG_TAG = "##HomeActivity";

    private TopApplication superApp;
    private Context mContext;

    private Toolbar home_toolbar;
    private DrawerLayout home_drawer;
    private NavigationView home_nav;
    public FloatingActionButton fab;

    // 영상채팅 화면 (보이는 쪽만 null 이 아니다)
    public Fragment camTalkFragment = null;
    public Fragment camTalkTextFragment = null;

    // 현재 화면 키
    private String fragmentKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        superApp = (TopApplication) getApplicationContext();
        mContext = this;

        home_toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        home_toolbar.setTitleTextColor(superApp.textColor);
        home_toolbar.setBackgroundColor(superApp.actionBarColor);
        setSupportActionBar(home_toolbar);
        home_toolbar.setNavigationIcon(R.drawable.titlebar_icon);
        // The listener reads home_drawer when clicked, which is after the assignment below has
        // run.
        home_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_drawer.openDrawer(GravityCompat.START);
            }
        });

        home_drawer = (DrawerLayout) findViewById(R.id.home_drawer);
        home_nav = (NavigationView) findViewById(R.id.home_nav);
        home_nav.setNavigationItemSelectedListener(this);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goWrite();
            }
        });

        // 푸시 서비스가 보내는 로컬 브로드캐스트
        IntentFilter filter = new IntentFilter();
        filter.addAction(TopApplication.ACTION_RANDOM_MESSAGE);
        filter.addAction(TopApplication.ACTION_BADGE);
        // homeReceiver is a field initializer, so it already exists here. It is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(homeReceiver, filter);

        // 기본 화면 : 영상채팅 (목록/사진은 마지막 선택)
        if ("image".equals(superApp.imSearchList)) {
            goFragment("cam_imge");
        } else {
            goFragment("cam_text");
        }

        // These run on every creation, including recreation. The notice and mode handling below
        // run only on a fresh start, so recreating the activity does not repeat the popup or the
        // push action.
        getHomePoint();
        setBadge();

        if (savedInstanceState == null) {
            getHomeNotice();
            checkMode(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new push intent instead of the launch
        // intent.
        setIntent(intent);
        checkMode(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBadge();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(homeReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (home_drawer.isDrawerOpen(GravityCompat.START)) {
            home_drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 화면 바꾸기. key : cam_text, cam_imge, talk, video, hot_video, audio, message, ranking, config
     */
    public void goFragment(String key) {
        DLog.d(DEBUG_TAG, "## goFragment : " + key);
        Fragment fragment;
        int menuId;
        // Both references are cleared first, so at most the one chat fragment created in this call
        // stays non-null. openAnswer uses this to find the chat screen currently shown.
        camTalkFragment = null;
        camTalkTextFragment = null;

        if ("cam_imge".equals(key)) {
            camTalkFragment = new CamTalkFragment();
            fragment = camTalkFragment;
            menuId = R.id.nav_cam;
        } else if ("talk".equals(key)) {
            fragment = new TalkFragment();
            menuId = R.id.nav_talk;
        } else if ("video".equals(key)) {
            fragment = new VideoFragment();
            menuId = R.id.nav_video;
        } else if ("hot_video".equals(key)) {
            fragment = new HotVideoFragment();
            menuId = R.id.nav_hot_video;
        } else if ("audio".equals(key)) {
            fragment = new AudioFragment();
            menuId = R.id.nav_audio;
        } else if ("message".equals(key)) {
            fragment = new MessageFragment();
            menuId = R.id.nav_message;
        } else if ("ranking".equals(key)) {
            fragment = new RankingFragment();
            menuId = R.id.nav_ranking;
        } else if ("config".equals(key)) {
            fragment = new ConfigFragment();
            menuId = R.id.nav_config;
        } else {
            key = "cam_text";
            camTalkTextFragment = new CamTalkTextFragment();
            fragment = camTalkTextFragment;
            menuId = R.id.nav_cam;
        }
        fragmentKey = key;

        // 글쓰기가 없는 화면은 버튼을 숨긴다
        if ("message".equals(key) || "ranking".equals(key) || "config".equals(key)) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }

        MenuItem item = home_nav.getMenu().findItem(menuId);
        item.setChecked(true);
        // The checked drawer item's title becomes the activity title, so each branch above must
        // pick an id present in the drawer menu.
        setTitle(item.getTitle());

        // commitAllowingStateLoss lets the swap happen even after state has been saved, such as
        // when a push or broadcast arrives while the activity is stopped. The transaction runs
        // asynchronously, after this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        home_drawer.closeDrawer(GravityCompat.START);

        int id = item.getItemId();
        if (id == R.id.nav_cam) {
            // The chat item reopens whichever chat style imSearchList names, which is why both
            // chat keys share nav_cam.
            goFragment("image".equals(superApp.imSearchList) ? "cam_imge" : "cam_text");
        } else if (id == R.id.nav_talk) {
            goFragment("talk");
        } else if (id == R.id.nav_video) {
            goFragment("video");
        } else if (id == R.id.nav_hot_video) {
            goFragment("hot_video");
        } else if (id == R.id.nav_audio) {
            goFragment("audio");
        } else if (id == R.id.nav_message) {
            goFragment("message");
        } else if (id == R.id.nav_ranking) {
            goFragment("ranking");
        } else if (id == R.id.nav_config) {
            goFragment("config");
        } else if (id == R.id.nav_my_video) {
            Intent intent = new Intent(mContext, MyVideoActivity.class);
            mContext.startActivity(intent);
            // Returning false leaves the current screen's item checked, because these entries open
            // separate activities instead of switching screens.
            return false;
        } else if (id == R.id.nav_my_audio) {
            Intent intent = new Intent(mContext, MyAudioActivity.class);
            mContext.startActivity(intent);
            return false;
        } else if (id == R.id.nav_my_view_audio) {
            Intent intent = new Intent(mContext, MyViewAudioActivity.class);
            mContext.startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * 글쓰기 : 화면마다 그 화면이 기다리는 요청 코드로 연다
     */
    private void goWrite() {
        DLog.d(DEBUG_TAG, "## goWrite : " + fragmentKey);
        // The request code returns through onActivityResult inside the ActivityResultEvent.
        // Message, ranking and config have no case here, matching the screens where goFragment
        // hides the fab.
        if ("cam_text".equals(fragmentKey) || "cam_imge".equals(fragmentKey)) {
            startActivityForResult(new Intent(mContext, CamTalkWriteActivity.class), 1000);
        } else if ("talk".equals(fragmentKey)) {
            startActivityForResult(new Intent(mContext, TalkWriteActivity.class), 2000);
        } else if ("video".equals(fragmentKey)) {
            startActivityForResult(new Intent(mContext, VideoWriteActivity.class), 2000);
        } else if ("hot_video".equals(fragmentKey)) {
            startActivityForResult(new Intent(mContext, VideoWriteActivity.class), 1000);
        } else if ("audio".equals(fragmentKey)) {
            startActivityForResult(new Intent(mContext, AudioWriteActivity.class), 2000);
        }
    }

    /**
     * 결과는 화면(Fragment) 들이 EventBus 로 받는다
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(DEBUG_TAG, "#### onActivityResult : " + requestCode + " / " + resultCode);
        // Every result is posted whatever its code, so listeners receive results meant for other
        // screens as well.
        EventBus.getInstance().post(new ActivityResultEvent(requestCode, resultCode, data));
    }

    /**
     * 메시지 메뉴에 읽지 않은 메시지 수
     */
    public void setBadge() {
        String count = superApp.mDbManager.getMessageAllCnt();
        DLog.d(DEBUG_TAG, "## setBadge : " + count);
        // The database returns the count as a string. "0" removes the badge view; any other value
        // draws a badge showing that text.
        if ("0".equals(count)) {
            home_nav.getMenu().findItem(R.id.nav_message).setActionView(null);
        } else {
            new DrawerBadge(mContext, home_nav, R.id.nav_message, count, "#FFFFFF", "#FF5A5A", "#FF5A5A");
        }
    }

    /**
     * 포인트 단가와 보유 포인트
     */
    public void getHomePoint() {
        // A new Retrofit instance and service are built on every call.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        NaoService naoService = retrofit.create(NaoService.class);

        // The body is {"clientPara": {"user_id": ..., "app_type": "CC"}}, sent as a string.
        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id", superApp.myUserId);
        clientPara.put("app_type", "CC");

        JSONObject param = new JSONObject();
        param.put("clientPara", clientPara);

        Call<JsonObject> call = naoService.getHomePoint(param.toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Values change only for a successful response whose Result.isSuccess is "01". Any
                // other outcome, including onFailure, keeps the previous values.
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        // The Gson body is turned back into text and reparsed with json-simple, so
                        // the fields are read from a JSONObject.
                        JSONObject jObject = (JSONObject) JSONValue.parse(String.valueOf(jsonObject));
                        JSONObject result = (JSONObject) jObject.get("Result");
                        if ("01".equals(result.get("isSuccess").toString())) {
                            // Every value is stored as a string, and MY_POINT is also copied into
                            // superApp.myUserPoint.
                            TopApplication.MY_POINT = result.get("my_point").toString();
                            superApp.myUserPoint = TopApplication.MY_POINT;

                            TopApplication.OUT_POINT = result.get("out_point").toString();
                            TopApplication.OUT_RD_POINT = result.get("out_rd_point").toString();
                            TopApplication.OUT_PT_POINT = result.get("out_pt_point").toString();
                            TopApplication.OUT_CAM_PLAY_POINT = result.get("out_cam_play_point").toString();
                            TopApplication.OUT_VC_POINT = result.get("out_vc_point").toString();
                            TopApplication.OUT_VC_START_POINT = result.get("out_vc_start_point").toString();
                            TopApplication.OUT_VC_LIVE_POINT = result.get("out_vc_live_point").toString();
                            TopApplication.OUT_PHONE_POINT = result.get("out_phone_point").toString();
                            TopApplication.OUT_PHONE_START_POINT = result.get("out_phone_start_point").toString();
                            TopApplication.OUT_PHONE_LIVE_POINT = result.get("out_phone_live_point").toString();

                            TopApplication.CAM_DAY_POINT = result.get("cam_day_point").toString();
                            TopApplication.TALK_DAY_POINT = result.get("talk_day_point").toString();
                            TopApplication.PHOTO_DAY_POINT = result.get("photo_day_point").toString();
                            TopApplication.DAY_LOGIN_POINT = result.get("day_login_point").toString();
                            TopApplication.DAY_LIMIT_POINT = result.get("day_limit_point").toString();
                            DLog.d(DEBUG_TAG, "## MY_POINT : " + TopApplication.MY_POINT);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@getHomePoint onFailure");
            }
        });
    }

    /**
     * 공지 팝업 : "오늘 하루 보지 않기" 를 고른 날은 띄우지 않는다
     */
    private void getHomeNotice() {
        // The dates are compared as "yyyy-MM-dd" strings. When myPopupDay equals today, the user
        // has hidden the popup for today and no request is made.
        String today = Util.getCurrentDate("yyyy-MM-dd");
        if (today.equals(PowerPreference.getDefaultFile().getString("myPopupDay"))) {
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        NaoService naoService = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id", superApp.myUserId);
        clientPara.put("app_type", "CC");

        JSONObject param = new JSONObject();
        param.put("clientPara", clientPara);

        Call<JsonObject> call = naoService.getHomeNoticeNew(param.toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        JSONObject jObject = (JSONObject) JSONValue.parse(String.valueOf(jsonObject));
                        JSONObject result = (JSONObject) jObject.get("Result");
                        // The popup opens only when isSuccess is "01", with memo passed as its
                        // text.
                        if ("01".equals(result.get("isSuccess").toString())) {
                            Intent intent = new Intent(mContext, TopPopupActivity.class);
                            intent.putExtra("memo", result.get("memo").toString());
                            mContext.startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@getHomeNotice onFailure");
            }
        });
    }

    /**
     * 푸시 알림으로 열린 경우 (mode)
     */
    private void checkMode(Intent intent) {
        String mode = intent.getStringExtra("mode");
        DLog.d(DEBUG_TAG, "## mode : " + mode);
        // Without a mode this was a normal launch and nothing else happens. Any mode first clears
        // superApp.isExtra.
        if (mode == null) {
            return;
        }
        superApp.isExtra = false;

        // A mode that matches none of these branches does nothing beyond clearing isExtra.
        if ("TALK_NOTI".equals(mode) || "COMMENT_NOTI".equals(mode)) {
            goFragment("message");
        } else if ("BLOCK_NOTI".equals(mode)) {
            Intent block = new Intent(mContext, BlockActivity.class);
            block.putExtra("message", intent.getStringExtra("message"));
            mContext.startActivity(block);
        } else if ("QNA_NOTI".equals(mode)) {
            Intent qna = new Intent(mContext, QnAActivity.class);
            mContext.startActivity(qna);
        } else if ("CAM_NOTI".equals(mode)) {
            openAnswer(intent.getStringExtra("msg"));
        } else if ("PHONE_NOTI".equals(mode)) {
            openPhoneAnswer(intent.getStringExtra("msg"));
        } else if ("MANAGER_NOTI".equals(mode)) {
            Intent notice = new Intent(mContext, NoticePopupActivity.class);
            notice.putExtra("title", intent.getStringExtra("title"));
            notice.putExtra("memo", intent.getStringExtra("memo"));
            mContext.startActivity(notice);
        } else if ("CONNECT_NOTI".equals(mode)) {
            // 접속한 회원을 볼 수 있는 영상채팅 화면
            goFragment("image".equals(superApp.imSearchList) ? "cam_imge" : "cam_text");
        }
    }

    // 영상채팅 신청 받기 화면
    private void openAnswer(String msg) {
        // Uses the photo chat fragment when it is the current screen. Otherwise it switches to the
        // text list if needed, so the cast below has a fragment to call.
        if (camTalkFragment != null) {
            ((CamTalkFragment) camTalkFragment).openAnswer(mContext, msg);
        } else {
            if (camTalkTextFragment == null) {
                goFragment("cam_text");
            }
            ((CamTalkTextFragment) camTalkTextFragment).openAnswer(mContext, msg);
        }
    }

    // 음성통화 신청 받기 화면
    private void openPhoneAnswer(String msg) {
        // Phone requests go only through the text list fragment, switching to it when another
        // screen is shown.
        if (camTalkTextFragment == null) {
            goFragment("cam_text");
        }
        ((CamTalkTextFragment) camTalkTextFragment).openPhoneAnswer(mContext, msg);
    }

    /**
     * Created during field initialization, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgText = intent.getStringExtra("msgText");
            String msgType = intent.getStringExtra("msgType");
            DLog.d(DEBUG_TAG, "## homeReceiver : " + msgType + " / " + msgText);

            // ACTION_BADGE is matched by the intent's action. Other intents are dispatched on the
            // msgType extra, and unknown types are ignored.
            if (TopApplication.ACTION_BADGE.equals(intent.getAction())) {
                setBadge();
            } else if ("CAM".equals(msgType)) {
                openAnswer(msgText);
            } else if ("PHONE".equals(msgType)) {
                openPhoneAnswer(msgText);
            } else if ("RDSEND".equals(msgType)) {
                // msgText is parsed as a JSON object. Each of the five keys below becomes a string
                // extra for the random call screen.
                JSONObject json = (JSONObject) JSONValue.parse(msgText);
                Intent random = new Intent(mContext, RandomCallActivity.class);
                random.putExtra("to_user_id", json.get("to_user_id").toString());
                random.putExtra("to_user_name", json.get("to_user_name").toString());
                random.putExtra("from_user_id", json.get("from_user_id").toString());
                random.putExtra("from_user_name", json.get("from_user_name").toString());
                random.putExtra("room_key", json.get("room_key").toString());
                mContext.startActivity(random);
            }
        }
    };
}
