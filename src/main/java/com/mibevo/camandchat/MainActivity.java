/*
 * Startup screen that decides where the user goes next. It checks the network, asks the server for
 * the current app version, requests runtime permissions, then loads the user record and opens the
 * home, join, block or update flow. Control passes between asynchronous requests and one shared
 * handler. The version reply (code 100) leads to permissionCheck, and granted permissions lead to
 * login. The login reply (code 200) branches on use_yn, and the delete reply (code 400) calls
 * login again. Profile values from the server are written into the shared TopApplication object,
 * and some go to preferences.
 */
package com.mibevo.camandchat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Toast;

import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.BlockActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.JoinStartOneActivity;
import com.google.gson.JsonObject;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.preference.PowerPreference;
import com.preference.Preference;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Never shows its own main content for long: every completed path either starts another activity,
 * finishes, or leaves a dialog whose buttons finish or continue the flow.
 */
public class MainActivity extends Activity {

    private static final String DEBUG_TAG = "##MainActivity";
    /**
     * Shared application object that carries the network type, screen size, profile fields and
     * block flag to the screens started from here.
     */
    private TopApplication superApp;
    private Context mContext;

    /**
     * Installed version code, set in onCreate only on the online path. It is compared with the
     * server's app_version and also sent with login.
     */
    private int versionCode;
    /**
     * Filled only when the server reports a newer version. The update dialog's yes button opens
     * it, so it must be set before createMessage is shown.
     */
    private String app_url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        superApp = (TopApplication) getApplicationContext();
        mContext = this;

        setContentView(R.layout.main);

        // Stored as the decimal text of Util.netCheck's int result, whether or not isOnline passes
        // below.
        int net_info = Util.netCheck(this);
        superApp.netType = "" + net_info;

        // When offline, no request is sent and only the blocking dialog appears; its button closes
        // the activity.
        if (isOnline()) {
            // Util.getVersionCode must return a decimal string, otherwise parseInt throws here
            // inside onCreate.
            versionCode = Integer.parseInt(Util.getVersionCode(mContext));

            versionCheck();

            // Pixel width and height of the default display are saved on the application object
            // for other screens to read.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            superApp.deviceWidth = dm.widthPixels;
            superApp.deviceHeight = dm.heightPixels;
        } else {
            createDialog("네트워크연결오류", "WiFi, 3G(LTE) 설정후 사용가능 합니다!!");
        }

    }

    /**
     * True when an active network exists that is connected or connecting. Returns false when
     * getActiveNetworkInfo gives null, as with no network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Starts the version check, whose reply the handler reads under what == 100. Any exception
     * while building or starting the request is swallowed, so nothing further happens in that
     * case.
     */
    @SuppressWarnings("unchecked")
    public void versionCheck() {
        try {

            JSONObject outerMap = new JSONObject();
            JSONObject data = new JSONObject();

            String api_function = "api/talk/versionCheck.json";

            String url = new StringBuilder().append("http://talk-api.example:8080/").append(api_function).toString();

            // The body sent is {"clientPara":{"market_type":"G","app_type":"CC"}}.
            data.put("market_type", "G");
            data.put("app_type", "CC");

            outerMap.put("clientPara", data);

            // The last argument is the code the handler matches for this reply, 100 here.
            NaoJson task = new NaoJson(handler, url, this, true, 100);
            task.execute(outerMap);
        } catch (Exception e) {

        }
    }

    /**
     * Fetches the user record, and the handler reads the reply under what == 200. It is reached
     * from granted permissions, a non-blocked check in checkUserBlock, and a successful code-400
     * reply. The version code is sent as a string, for example "12".
     */
    @SuppressWarnings("unchecked")
    public void login() {
        try {

            JSONObject outerMap = new JSONObject();
            JSONObject data = new JSONObject();

            String api_function = "api/talk/getUser.json";

            String url = new StringBuilder().append("http://talk-api.example:8080/").append(api_function).toString();

            data.put("user_id", superApp.myUserId);
            data.put("version_code", "" + versionCode);
            data.put("app_type", "CC");

            outerMap.put("clientPara", data);

            // Reply code 200 selects the login branch in handleMessage.
            NaoJson task = new NaoJson(handler, url, this, true, 200);
            task.execute(outerMap);
        } catch (Exception e) {

        }
    }

    /**
     * Runs when the login reply has use_yn "X". isSuccess "01" opens BlockActivity with the end
     * date and memo and sets isBlock. Any other value clears isBlock and calls login again. An
     * unsuccessful response, an empty body or a failed call shows a toast and finishes.
     */
    private void checkUserBlock() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://talk-api.example:8080/")   // 기본 URL(Domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // A new Retrofit instance is built on each call. The scalars converter sends the String
        // body as plain text, and the Gson converter turns the reply into a JsonObject.
        NaoService apiService = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id", superApp.myUserId);

        JSONObject param = new JSONObject();
        param.put("clientPara", clientPara);

        // The request body is the JSON text {"clientPara":{"user_id":...}}.
        Call<JsonObject> call = apiService.checkUserBlock(param.toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        DLog.d(DEBUG_TAG, "======================================");
                        // The Gson object is turned back into text and parsed with json-simple so
                        // the Result object can be read with get.
                        JSONObject jObject = (JSONObject) JSONValue.parse(String.valueOf(jsonObject));
                        JSONObject jObject1 = (JSONObject) jObject.get("Result");
                        if ("01".equals(jObject1.get("isSuccess").toString())) {
                            String block_memo = jObject1.get("block_memo").toString();
                            String end_date = jObject1.get("end_date").toString();

                            Intent intent = new Intent(mContext, BlockActivity.class);
                            // With end_date "E" and memo "M", the message is the end-date sentence
                            // containing E, then a blank line, then M.
                            intent.putExtra("message", "차단이 끝나는 날자는 " + end_date + " 입니다.\n\n" + block_memo);
                            mContext.startActivity(intent);

                            // The block flag is set after the block screen starts, and this
                            // activity is not finished on this path.
                            superApp.isBlock = true;
                        } else {
                            superApp.isBlock = false;
                            login();
                        }
                    } else {
                        Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
                        ((Activity) mContext).finish();
                    }
                } else {
                    Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
                    ((Activity) mContext).finish();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 응답 실패(서버 문제, 인터넷 끊김)
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
                Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
                ((Activity) mContext).finish();
            }
        });
    }

    /**
     * Fire-and-forget notice to the server. The outcome is only logged, so navigation to the home
     * screen never waits on it or depends on it.
     */
    private void pushMessage() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://talk-api.example:8080/")   // 기본 URL(Domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        NaoService apiService = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id", superApp.myUserId);
        // The body sent is {"clientPara":{"user_id":...,"app_type":"CC"}}.
        clientPara.put("app_type", "CC");

        JSONObject param = new JSONObject();
        param.put("clientPara", clientPara);

        Call<JsonObject> call = apiService.pushMessage(param.toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        JSONObject jObject = (JSONObject) JSONValue.parse(String.valueOf(jsonObject));
                        JSONObject jObject1 = (JSONObject) jObject.get("Result");
                        if ("01".equals(jObject1.get("isSuccess").toString())) {
                            DLog.d(DEBUG_TAG, "완료");
                        } else {
                            DLog.d(DEBUG_TAG, "오류");
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 응답 실패(서버 문제, 인터넷 끊김)
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });
    }

    // 업데이트체크 후 로그인처리
    private Handler handler = new Handler() {
        // Dispatches on msg.what, the code given to each request, and reads fields from the Result
        // object in msg.obj. Any code other than 100, 200 or 400 is treated as a connection error
        // and finishes.
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            // Version reply. isSuccess must be "01" to continue; anything else shows the
            // connection-error toast and finishes.
            if (msg.what == 100) {
                // 서버 접속후 체크
                if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
                    // 서버에서 가져온 버전
                    int webVer = Integer.parseInt(Util.jsonParser(msg.obj.toString(), "Result", "app_version"));
                    String use_yn = Util.jsonParser(msg.obj.toString(), "Result", "use_yn");
                    // Any use_yn other than "Y" skips the comparison, so the server can switch off
                    // forced updates.
                    if ("Y".equals(use_yn)) {
                        // 앱의 버전코드가 서버의 버전코드보다 낮을경우 업데이트실행
                        if (versionCode >= webVer) {
                            permissionCheck();
                        } else if (versionCode < webVer) {
                            // The store link is read only in the update case and kept for the
                            // dialog's yes button.
                            app_url = Util.jsonParser(msg.obj.toString(), "Result", "app_url");
                            DLog.d(DEBUG_TAG, "app_url : " + app_url);
                            createMessage("업데이트 알림", "최신 버전으로 업데이트하세요!!");
                        } else {
                            // 데이타 오류
                            Toast.makeText(mContext, "버전 데이타 오류!!", Toast.LENGTH_SHORT).show();
                            ((Activity) mContext).finish();
                        }
                    } else {
                        // 버전 체크를 사용하지 않으면 바로 권한 확인
                        permissionCheck();
                    }

                } else {
                    // 서버 접속 오류
                    Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
                    ((Activity) mContext).finish();
                }
            } else if (msg.what == 200) {
                // Login reply. isSuccess "00" means no record exists for this user id.
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                DLog.d(DEBUG_TAG, "isSuccess : " + isSuccess);

                if ("00".equals(isSuccess)) {
                    Intent intent = new Intent(mContext, JoinStartOneActivity.class);
                    mContext.startActivity(intent);
                    // The transition override is called right after startActivity so it applies to
                    // this launch.
                    overridePendingTransition(R.anim.fade, R.anim.hold);
                    ((Activity) mContext).finish();
                } else {
                    String use_yn = Util.jsonParser(msg.obj.toString(), "Result", "use_yn");
                    // Only "N", "X" and "Y" are handled. Any other use_yn value leaves this screen
                    // open with no further action.
                    if ("N".equals(use_yn)) {
                        String out_diff = Util.jsonParser(msg.obj.toString(), "Result", "out_diff");
                        DLog.d(DEBUG_TAG, "#######out_diff : " + out_diff);
                        // out_diff must parse as an integer. With 10 the message gives 15 - 10 = 5
                        // and the dialog only closes the app. With 15 or more, createJoin offers
                        // to rejoin.
                        int out_diff_int = Integer.parseInt(out_diff);
                        if (out_diff_int < 15) {
                            // 15일 미만
                            createJoinOut("재 가입 신청", (15 - Integer.parseInt(out_diff)) + "일 후에 재 가입 가능합니다?.");
                        } else {
                            // 15일 지남
                            createJoin("재 가입 신청", "탈퇴 회원입니다.\n재 가입을 하시겠습니까?.");
                        }
                    } else if ("X".equals(use_yn)) {
                        // 차단된 회원일 경우 여기를 타게 됨
                        checkUserBlock();

                    } else if ("Y".equals(use_yn)) {
                        // 푸시메시지처리
                        pushMessage();

                        // A "Y" user is not blocked, so the flag from any earlier check is cleared
                        // before entering home.
                        superApp.isBlock = false;
                        // 서버에서 가져온 회원정보처리 후 홈으로이동
                        superApp.myUserName = Util.jsonParser(msg.obj.toString(), "Result", "user_name");
                        superApp.myUserSex = Util.jsonParser(msg.obj.toString(), "Result", "user_sex");
                        superApp.myUserAge = Util.jsonParser(msg.obj.toString(), "Result", "user_age");
                        superApp.myPushYn = Util.jsonParser(msg.obj.toString(), "Result", "noti_yn");
                        superApp.myConnectPush = Util.jsonParser(msg.obj.toString(), "Result", "connect_push");
                        superApp.myAddrYn = Util.jsonParser(msg.obj.toString(), "Result", "recommend");
                        superApp.myInappCount = Util.jsonParser(msg.obj.toString(), "Result", "inapp_cnt");

                        // 검색 조건
                        superApp.FILTER = superApp.FILTER + Util.jsonParser(msg.obj.toString(), "Result", "filter_str");

                        // sms인증 기능
                        superApp.MY_SMS_AUTH = Util.jsonParser(msg.obj.toString(), "Result", "sms_auth");

                        // The search target is the opposite sex. Any value other than "여",
                        // including null or an empty string, gives "여".
                        if ("여".equals(superApp.myUserSex)) {
                            superApp.searchSex = "남";
                        } else {
                            superApp.searchSex = "여";
                        }

                        // Only push, sex, address and connect-push settings are persisted to the
                        // default preference file. The other profile fields stay in memory on
                        // superApp.
                        Preference pref = PowerPreference.getDefaultFile();
                        pref.putString("myPushYn", superApp.myPushYn);
                        pref.putString("myUserSex", superApp.myUserSex);

                        pref.putString("myAddrYn", superApp.myAddrYn);
                        pref.putString("myConnectPush", superApp.myConnectPush);

                        // 메인화면으로 이동
                        Intent intent = new Intent(mContext, HomeActivity.class);
                        mContext.startActivity(intent);
                        overridePendingTransition(R.anim.fade, R.anim.hold);
                        ((Activity) mContext).finish();
                    }
                }

            } else if (msg.what == 400) {
                // Reply to deleteUser. Success ("01") starts login again, which is expected to
                // return the rejoined user through the 200 branch.
                if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
                    login();
                } else {
                    // 서버 접속 오류
                    Toast.makeText(mContext, "서버에러", Toast.LENGTH_SHORT).show();
                    ((Activity) mContext).finish();
                }
            } else {
                // 서버 접속 오류
                Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
                ((Activity) mContext).finish();
            }
        }
    };

    /**
     * Non-cancelable dialog whose single button finishes the activity. It is used for the offline
     * case.
     */
    private void createDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Update prompt that cannot be dismissed by back or outside touch. Yes finishes this screen
     * and opens app_url in a viewer, and no just finishes.
     */
    private void createMessage(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // finish only requests closing, so the ACTION_VIEW launch below still
                        // runs.
                        finish();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(app_url));
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton("아니오",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Rejoin prompt for a user withdrawn 15 or more days ago. Yes calls deleteUser, whose code-400
     * reply leads back to login, and no finishes.
     */
    private void createJoin(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        deleteUser();
                    }
                });

        builder.setNegativeButton("아니오",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Notice for a user withdrawn fewer than 15 days ago. Its single button only finishes, so
     * there is no way to continue from here.
     */
    private void createJoinOut(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Posts the user id as a form map through Nao rather than NaoJson. The handler reads the reply
     * under code 400.
     */
    public void deleteUser() {
        String web_url = new StringBuilder().append("http://talk-api.example:8080/").append("api/talk/outUserSave.do").toString();

        HashMap<String, String> map1 = new HashMap<String, String>();
        map1.put("user_id", superApp.myUserId);

        Nao task = new Nao(handler, web_url, this, 400);
        task.execute(map1);
    }

    /**
     * Asks for six runtime permissions through TedPermission. Login starts only when every
     * permission is granted; a denial shows the denied list and finishes.
     */
    private void checkPermission() {

        TedPermission.with(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        login();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        Toast.makeText(mContext, "권한을 거부 하였습니다.\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .setDeniedMessage("앱을 사용하기 위해서는 권한 허용이 필요합니다.\n설정 > 권한 > 권한 액세스 허용")
                .setPermissions(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Runs checkPermission on the UI thread. runOnUiThread runs it at once when already on that
     * thread and otherwise posts it.
     */
    private void permissionCheck() {
        runOnUiThread(new Runnable() {
            public void run() {

                checkPermission();

            }
        });
    }

    /**
     * Only delegates to Activity.finish. The many finish calls in this class go through this
     * override.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Logs destruction for debugging, then hands off to the platform's normal teardown.
        DLog.d(DEBUG_TAG, "#### onDestroy");
        super.onDestroy();
    }


}
