/*
 * Holds process-wide state for the app: intent action strings, server base addresses and point
 * values as static fields, plus per-instance profile, search and UI settings that other classes
 * reach by casting getApplicationContext() to this class, as both adapters here do.
 * attachBaseContext installs MultiDex first, then onCreate installs a crash handler, registers
 * icon sets and initializes preferences before reading the device UUID and e-mail. It then creates
 * the shared DBManager, records the package name and, on API 26 and above, registers one
 * notification channel.
 */
package com.mibevo.camandchat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.beardedhen.androidbootstrap.TypefaceProvider;
import com.mibevo.camandchat.db.DBManager;
import com.mibevo.camandchat.util.DeviceUuidFactory;
import com.mibevo.camandchat.util.Util;
import com.preference.PowerPreference;

import org.webrtc.PeerConnection;

public class TopApplication extends MultiDexApplication {
    // ======================================================================================================================//
    // ================================== Define Variable ===================================================================//
    // ======================================================================================================================//
    public static final String ACTION_RELOAD = "com.opendailylife.live.RELOAD";
    public static final String ACTION_MESSAGE = "com.opendailylife.live.MESSAGE";
    public static final String ACTION_RANDOM_MESSAGE = "com.opendailylife.live.RANDOM";
    public static final String ACTION_RANDOM_CALL = "com.opendailylife.live.RANDOMCALL";

    public static final String ACTION_BADGE = "com.opendailylife.live.BADGE";
    public static final String ACTION_GPS = "com.opendailylife.live.GPS";
    public static final String ACTION_CLOSE = "com.opendailylife.live.CLOSE";
    public static final String ACTION_NETWORK_CHAGED = "com.opendailylife.live.CHAGED";
    public static final String ACTION_DELETE = "com.opendailylife.live.DELETE";

    public static final String rv_call = "com.opendailylife.live.call"; // 신규 전화 생성 신호
    public static final String rv_room = "com.opendailylife.live.room";

    // 포인트 값 초기화
    public static String MY_PHOTO_SEQ = "0";  // 포토번호
    /**
     * Point values are kept as strings defaulting to "0" and are static, so every component in the
     * process sees and changes the same copy.
     */
    public static String CAM_DAY_POINT = "0";
    public static String TALK_DAY_POINT = "0"; // 일 채팅 포인트
    public static String PHOTO_DAY_POINT = "0"; // [사진 등록 포인트]
    public static String MY_POINT = "0";
    public static String MY_SMS_AUTH = "N"; // 본인 인증

    public static String OUT_POINT = "0";
    public static String OUT_PHONE_LIVE_POINT = "0";
    public static String OUT_CAM_PLAY_POINT = "0";
    public static String OUT_VC_START_POINT = "0"; // [화상채팅 방만들기 포인트]
    public static String OUT_RD_POINT = "0";
    public static String OUT_PT_POINT = "0";
    public static String OUT_PHONE_START_POINT = "0"; // [일반전화 방만들기 포인트]

    // 일반전화
    public static String OUT_PHONE_POINT = "0"; // [일반전화 참가비]

    public static String OUT_VC_LIVE_POINT = "0";
    public static String OUT_VC_POINT = "0";

    // 공동
    public static String DAY_LOGIN_POINT = "0"; // 일별 캠접속 포인트
    public static String DAY_LIMIT_POINT = "0"; // [일별 캠 접속 제한]
    public static String STRPACKAGENAME;
    /**
     * The socket endpoint uses a different port from HOME_URL, which every HTTP alias below
     * shares.
     */
    public static final String SOCKET_URL = "http://app-server.example:8091/";
    public static final String HOME_URL = "http://app-server.example:8080/";
    public static final String APP_TYPE = "CC";
    public static final String MARKET_TYPE = "G";
    /**
     * Every name on this line equals HOME_URL, so changing HOME_URL moves all of them; the
     * adapters also build image paths from HOME_URL directly.
     */
    public static final String SERVER_URL = HOME_URL, TESTURL = HOME_URL, HOST = HOME_URL, SERVER_ADDRESS = HOME_URL, SERVER_CHAT_URL = HOME_URL, host_adr = HOME_URL;
    /**
     * WEB_IP_PORT is the same host without the trailing slash, and user_img_thum matches the
     * "upload/talk/" prefix the adapters concatenate by hand.
     */
    public static final String WEB_IP_PORT = "http://app-server.example:8080", user_img_thum = HOME_URL + "upload/talk/", app_type = APP_TYPE;
    public static final String MESSAGE_ACTION = ACTION_MESSAGE, COMMAND_RELOAD_ACTION = ACTION_RELOAD, COMMAND_CLOSE_ACTION = ACTION_CLOSE, DELETE_ACTION = ACTION_DELETE;
    /**
     * Alternatives are separated by "|"; AudioAdapter passes this to Util.filterText on user
     * names, and the field is not final, so it can be replaced at runtime.
     */
    public static String FILTER = "바보|멍청이|카톡|카똑|라인|까톡|까똑|카토|ㅋㅌ|catok|ㅋㅏ|ㅋ ㅏ|카뚝|캬뚝|";

    private static final String DEBUG_TAG = "##TopApplication";
    /**
     * The empty default lasts only until onCreate replaces it with the device UUID string;
     * adapters compare it with list entries and send it as view_user_id.
     */
    public String myUserId = ""; // id
    public String myUserName = ""; // 닉네임
    /**
     * AudioAdapter.checkPoint strips commas and parses this with Integer.parseInt, so it must hold
     * a numeric string such as "1,200" before a paid listen; the "" default would throw
     * NumberFormatException.
     */
    public String myUserPoint = ""; // 포인트
    public String myUserMail = ""; // 이메일
    public String myUserSex = ""; // 성별
    public String myUserArea = ""; // 지역
    public String myUserAge = ""; // 나이

    public String myUserBbsPoint = "0";
    public String myNewMsg = "0"; // 새 메시지 확인
    public String myPushYn = "A"; // 푸시상시여부 Y:허용, A:본인꺼만, N: 거부
    public String myAddrYn = "Y"; // 주소록 등록여부
    public String myConnectPush = "N"; // 접속 push 여부
    public String myInappCount = "0"; // 본인 확인 화면 출력 회수
    public int iconBadgeCount = 0;

    // 공통 매칭 변수
    public String searchSex = "여"; // 카메라 이성 보기 설정

    public String searchOrder = "new"; // 채팅에서 회원 보기 설정(정렬)
    public String searchTalkArea = "전체"; // 채팅에서 회원 보기 설정(지역 키)
    public String searchTalkSex = "여"; // 채팅에서 회원 보기 설정(성별)
    public String imSearchSex = "";
    public String imSearchList = "text";
    public String rankingSex = "";

    // 공통
    public int deviceWidth = 0; // 장치 화면의 넓이
    public int deviceHeight = 0; // 장치 화면의 높이

    /**
     * Starts null, and nothing in this class creates or closes it.
     */
    public PeerConnection peerConnection = null;

    public String ROOM_KEY = "";

    // 전화 타입 true 일반전화 , false WEBRTC

    public boolean WEBRTC_PHONE_TYPE = false;
    public String netType = "-1";

    public boolean isBlock = false;

    /**
     * ARGB value whose 0xFF alpha byte makes the colour fully opaque.
     */
    public int actionBarColor = 0xFF6799FF;
    public int textColor = Color.parseColor("#FFFFFF");
    public NotificationChannel notificationChannel = null;
    /**
     * onCreate registers the channel with this id; notifications posted on API 26+ must name the
     * same id to be shown.
     */
    public String channelId = "camchat";
    public String channelName = "camchat";
    public String channelDescription = "camchat";
    public String saveDir = "camchat";

    public boolean isExtra = false;

    /**
     * Assigned in onCreate through instanceDBmanager, so it is non-null once the application has
     * been created.
     */
    public DBManager mDbManager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first so that a failure in the remaining start-up steps also reaches this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new com.mibevo.camandchat.util.ExceptionHandler(this));

        TypefaceProvider.registerDefaultIconSets();

        // Initialized before any other start-up step in this method runs.
        PowerPreference.init(this);
        this.myUserId = (new DeviceUuidFactory(this.getApplicationContext())).getDeviceUuid().toString();

        this.myUserMail = Util.getEmail(this);

        // mDbManager is still null here, so this call creates the instance, and the lazy getter
        // returns that same one later.
        mDbManager = instanceDBmanager();

        STRPACKAGENAME = getPackageName();

        // NotificationChannel only exists from API 26 (O); on older devices notificationChannel
        // stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Once a channel exists, later changes its app makes to its importance are ignored by
            // the system, so a new importance needs a new channel id.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            this.notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Lazy getter without synchronization: the first call creates the manager and each later call
     * returns that instance.
     */
    public DBManager instanceDBmanager() {
        if (mDbManager == null) {
            mDbManager = new DBManager(this);
        }
        return mDbManager;
    }

}
