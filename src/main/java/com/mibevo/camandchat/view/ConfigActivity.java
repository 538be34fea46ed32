/*
 * Runs a settings screen with four notification-mode checkboxes, a connection-push checkbox, a
 * store-page button and an account-withdrawal button. On creation getData asks the server for the
 * user's settings, and the handler (what 100) turns the returned noti_yn code into one checkbox
 * pattern. Each checkbox click adjusts the other boxes, then setConfig derives the noti_yn and
 * connect_push codes and updateConfig posts them with Retrofit. On success the codes are stored in
 * superApp and PowerPreference; on any failure revertConfig rebuilds the boxes from those stored
 * values. Withdrawal asks for confirmation and posts through Nao, and the handler (what 300)
 * finishes the app.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapText;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.google.gson.JsonObject;
import com.preference.PowerPreference;
import com.preference.Preference;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ConfigActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##ConfigActivity";
    private TopApplication superApp;
    private Context mContext;
    /**
     * One-letter notification mode: A sound+vibration, V vibration, S sound, N no notification, M
     * silent mode. It stays empty until the server response or setConfig assigns it.
     */
    private String noti_yn = "";
    /**
     * Filled from the server's user info and sent back unchanged by updateConfig, because no
     * control on this screen changes it.
     */
    private String recommend = "Y";
    /**
     * "Y" when config_connect_push is checked and "N" otherwise, as set in setConfig.
     */
    private String connect_push = "N";
    private CheckBox check_ring;
    private CheckBox check_vibrator;
    private CheckBox check_none;
    private CheckBox check_no_sound;
    private CheckBox config_connect_push;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_sub);
        mContext = this;
        superApp = ((TopApplication) getApplicationContext());

        // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.config_toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#000000"));
        toolbar.setTitle("설정");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        BootstrapButton config_version_btn = (BootstrapButton) findViewById(R.id.config_version_btn);
        // Label shows the installed version name from Util.getVersionName inside the button text.
        config_version_btn.setBootstrapText(
                new BootstrapText.Builder(mContext)
                        .addText("버전정보( Var."+ Util.getVersionName(mContext)+" )")
                        .build());
        config_version_btn.setOnClickListener(this);

        BootstrapButton config_out_btn = (BootstrapButton) findViewById(R.id.config_out_btn);
        config_out_btn.setOnClickListener(this);

        check_ring = (CheckBox) findViewById(R.id.config_ring);
        check_vibrator = (CheckBox) findViewById(R.id.config_vibrator);
        check_none = (CheckBox) findViewById(R.id.config_none);
        check_no_sound = (CheckBox) findViewById(R.id.config_no_sound);
        config_connect_push = (CheckBox) findViewById(R.id.config_connect_push);

        // Checking sound clears the none and silent boxes. Unchecking it while vibration is also
        // off checks none, so one mode stays selected. Each change is sent to the server at once
        // through setConfig.
        check_ring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox) v).isChecked()){
                    check_none.setChecked(false);
                    check_no_sound.setChecked(false);
                }else{
                    if(check_vibrator.isChecked()==false){
                        check_none.setChecked(true);
                    }
                }
                setConfig();
            }
        });

        // Mirror of the sound box: if vibration is unchecked while sound is off, the mode falls
        // back to none.
        check_vibrator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox) v).isChecked()){
                    check_none.setChecked(false);
                    check_no_sound.setChecked(false);
                }else{
                    if(check_ring.isChecked()==false){
                        check_none.setChecked(true);
                    }
                }
                setConfig();
            }
        });

        // Checking none clears every other mode. Unchecking it switches to sound+vibration (code
        // A) rather than leaving no box checked.
        check_none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox) v).isChecked()){
                    check_ring.setChecked(false);
                    check_vibrator.setChecked(false);
                    check_no_sound.setChecked(false);
                }else{
                    check_ring.setChecked(true);
                    check_vibrator.setChecked(true);
                    check_no_sound.setChecked(false);
                }
                setConfig();
            }
        });

        // Silent mode excludes all other modes. Unchecking it returns to sound+vibration, the same
        // as unchecking none.
        check_no_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox) v).isChecked()){
                    check_ring.setChecked(false);
                    check_vibrator.setChecked(false);
                    check_none.setChecked(false);
                }else{
                    check_ring.setChecked(true);
                    check_vibrator.setChecked(true);
                    check_none.setChecked(false);
                }
                setConfig();
            }
        });

        config_connect_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches set the box to the state the click already gave it, so the real
                // effect here is the setConfig call.
                if(((CheckBox) v).isChecked()){
                    config_connect_push.setChecked(true);
                }else{
                    config_connect_push.setChecked(false);
                }
                setConfig();
            }
        });

        // Runs after all checkbox fields are assigned, because the response handler writes to
        // them.
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.config_version_btn:  //버전정보
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id="+superApp.STRPACKAGENAME));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    DLog.d(DEBUG_TAG, "error : " + e.getMessage());
                }
                break;
            case R.id.config_out_btn:  //회원탈퇴신청
                // Shows the confirmation dialog first; the server is contacted only if the user
                // confirms.
                userOut();
                break;

        }
    }


    /**
     * Later ifs override earlier ones, so silent mode beats none and none beats the
     * sound/vibration pairs. For example, ring off, vibrator on and none off gives "V". If no
     * condition matches, noti_yn keeps its previous value.
     */
    public void setConfig(){
        if(check_ring.isChecked()==true && check_vibrator.isChecked()==true){ noti_yn = "A"; }                  //소리+진동
        if(check_ring.isChecked()==false && check_vibrator.isChecked()==true){ noti_yn = "V"; }                 //진동
        if(check_ring.isChecked()==true && check_vibrator.isChecked()==false){ noti_yn = "S"; }                 //소리
        if(check_none.isChecked()==true){ noti_yn = "N"; }                                                      //알림없음
        if(check_no_sound.isChecked()==true){ noti_yn = "M"; }                                                  //무음모드

        if(config_connect_push.isChecked()==true){
            connect_push = "Y";
        }else{
            connect_push = "N";
        }

        updateConfig();
    }

    /**
     * Builds a new Retrofit client on TESTURL with Gson on every call. It posts user_id, noti_yn,
     * connect_push and recommend, and Retrofit delivers the callback on the main thread, so the
     * views can be touched directly.
     */
    public void updateConfig(){

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(superApp.TESTURL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService service = retrofit.create(NaoService.class);
        HashMap<String, Object> datas = new HashMap<>();
        datas.put("user_id", superApp.myUserId);
        datas.put("noti_yn", noti_yn);
        datas.put("connect_push", connect_push);
        datas.put("recommend", recommend);

        Call<JsonObject> call;
        call = service.updateConfig(datas);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject result = response.body();
                    if (result != null) {
                        // The Gson body is turned back into text and reparsed with json-simple. A
                        // success reply needs a "Result" object whose "isSuccess" reads "01".
                        JSONObject json = (JSONObject) JSONValue.parse(String.valueOf(result));
                        JSONObject result2 = (JSONObject) json.get("Result");
                        if("01".equals(result2.get("isSuccess").toString())){
                            // Saving the confirmed codes here gives revertConfig its baseline for
                            // later failed updates.
                            superApp.myPushYn = noti_yn;
                            superApp.myConnectPush = connect_push;
                            PowerPreference.getDefaultFile().putString("myPushYn", noti_yn);
                            PowerPreference.getDefaultFile().putString("myConnectPush", connect_push);
                            Toast.makeText(mContext, "설정변경완료!!", Toast.LENGTH_SHORT).show();
                            // Returning here skips the revertConfig call below, which handles
                            // every other outcome.
                            return;
                        }else{
                            DLog.e(DEBUG_TAG, "오류");
                        }
                    }
                }
                // Reached on a non-2xx response, a null body or an isSuccess other than "01"; the
                // screen then goes back to the last confirmed settings.
                revertConfig();
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
                // A network or conversion failure is handled the same way as a rejected update.
                revertConfig();
            }
        });
    }

    /**
     * Rebuilds every box from superApp's last confirmed codes. For example, myPushYn "S" checks
     * only the sound box, and any connect_push except "N" checks the push box. setChecked does not
     * fire the OnClickListeners, so no new request is sent.
     */
    private void revertConfig(){
        noti_yn = superApp.myPushYn;
        connect_push = superApp.myConnectPush;
        check_ring.setChecked("A".equals(noti_yn) || "S".equals(noti_yn));
        check_vibrator.setChecked("A".equals(noti_yn) || "V".equals(noti_yn));
        check_none.setChecked("N".equals(noti_yn));
        check_no_sound.setChecked("M".equals(noti_yn));
        config_connect_push.setChecked(!"N".equals(connect_push));
        Toast.makeText(mContext, "설정변경실패!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends {"clientPara":{"user_id":…}} to getUserInfo.json through NaoJson. The reply comes back
     * to the handler with what 100.
     */
    private void getData(){
        try {
            JSONObject json = new JSONObject();
            JSONObject clientPara = new JSONObject();
            String SERVER_URL = superApp.TESTURL + "api/talk/getUserInfo.json";

            clientPara.put("user_id", superApp.myUserId);
            json.put("clientPara", clientPara);

            NaoJson task = new NaoJson(handler, SERVER_URL, mContext, false, 100);
            task.execute(json);

        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "error : " + e.getMessage());
        }
    }

    /**
     * Receives NaoJson and Nao replies by the request code passed to them: 100 loads the user's
     * settings and 300 is the withdrawal result.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if(msg.what == 100){
                if("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))){
                    noti_yn = Util.jsonParser(msg.obj.toString(), "Result", "noti_yn");
                    recommend = Util.jsonParser(msg.obj.toString(), "Result", "recommend");
                    connect_push = Util.jsonParser(msg.obj.toString(), "Result", "connect_push");
                    // Copies the server values into superApp and the default preference file, so
                    // revertConfig and later launches see the same settings.
                    superApp.myPushYn = noti_yn;
                    superApp.myAddrYn = recommend;
                    superApp.myConnectPush = connect_push;

                    Preference pref = PowerPreference.getDefaultFile();
                    pref.putString("myPushYn", superApp.myPushYn);
                    pref.putString("myConnectPush", superApp.myConnectPush);
                    pref.putString("myAddrYn", recommend);

                    DLog.d(DEBUG_TAG, "connect_push : "+connect_push);

                    // Each known code checks exactly one pattern. An unrecognised code leaves the
                    // boxes as the layout defines them.
                    if("N".equals(noti_yn)){ //알림없음
                        check_none.setChecked(true);
                        check_ring.setChecked(false);
                        check_vibrator.setChecked(false);
                        check_no_sound.setChecked(false);
                    }else if("A".equals(noti_yn)){ //소리+진동
                        check_none.setChecked(false);
                        check_ring.setChecked(true);
                        check_vibrator.setChecked(true);
                        check_no_sound.setChecked(false);
                    }else if("S".equals(noti_yn)){ //소리
                        check_none.setChecked(false);
                        check_ring.setChecked(true);
                        check_vibrator.setChecked(false);
                        check_no_sound.setChecked(false);
                    }else if("V".equals(noti_yn)){ //진동
                        check_none.setChecked(false);
                        check_ring.setChecked(false);
                        check_vibrator.setChecked(true);
                        check_no_sound.setChecked(false);
                    }else if("M".equals(noti_yn)){ //무음모드
                        check_none.setChecked(false);
                        check_ring.setChecked(false);
                        check_vibrator.setChecked(false);
                        check_no_sound.setChecked(true);
                    }

                    // Only "N" unchecks the push box; any other value, including null, leaves it
                    // checked.
                    if("N".equals(connect_push)){ //푸쉬안받기
                        config_connect_push.setChecked(false);
                    }else{
                        config_connect_push.setChecked(true);
                    }

                }
            }else if(msg.what == 300){ //회원탈퇴 처리 리턴값
                if("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))){
                    // After a confirmed withdrawal it deletes all stored messages, closes every
                    // activity with the same task affinity and then ends the process with
                    // System.exit.
                    superApp.mDbManager.deleteAllMsg();
                    Toast.makeText(mContext, "회원 탈퇴 처리 완료!!", Toast.LENGTH_SHORT).show();
                    ActivityCompat.finishAffinity((Activity) mContext);
                    System.runFinalization();
                    System.exit(0);
                }else{
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Shows a toast warning that stars and points are lost, then a dialog. Only the "예" (yes)
     * button posts user_id to userOut.do with code 300; "아니오" (no) just closes the dialog.
     */
    public void userOut(){
        Toast.makeText(mContext, "탈퇴시 별,포인트는 소멸 되며 환불되지 않습니다.", Toast.LENGTH_SHORT).show();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setMessage("회원 탈퇴 합니다.\n15일 후 재가입 가능합니다.").setPositiveButton("예", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String SERVER_URL = superApp.TESTURL + "api/talk/userOut.do";
                HashMap<String, String> userMap = new HashMap<>();
                userMap.put("user_id", superApp.myUserId);

                DLog.d(DEBUG_TAG, "#### userMap : "+userMap);

                Nao task = new Nao(handler, SERVER_URL, mContext, 300);
                task.execute(userMap);
            }
        }).setNegativeButton("아니오",null).show();
    }

    @Override
    public void finish() {
        // Only adds a log line before the normal finish.
        DLog.d(DEBUG_TAG, "#### finish");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
