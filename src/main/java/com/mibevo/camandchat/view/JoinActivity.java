/*
 * Collects a new user's nickname, Google account email, gender, age band, area and notification
 * choice, checks them, and posts them with install-referrer data to the server's user-insert
 * endpoint. onCreate wires the form, asks for the email (account chooser with request code 1 on
 * API 23+, Util.getEmail below that) and opens an Install Referrer connection whose callback fills
 * the referrer fields later. The save button's onClick validates the fields in a fixed order,
 * stores name and push mode on the shared TopApplication, then calls setUser, which hands the map
 * to Nao with message code 100. The handler opens MainActivity on result "01", stays on "02" and
 * finishes in the other cases, and onActivityResult fills the email from the chosen account.
 */
package com.mibevo.camandchat.view;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapDropDown;
import com.beardedhen.androidbootstrap.BootstrapDropDown.OnDropDownItemClickListener;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.mibevo.camandchat.MainActivity;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;

import java.util.HashMap;

public class JoinActivity extends AppCompatActivity implements OnClickListener {

    private static final String DEBUG_TAG = "##JoinActivity";

    private Context mContext;

    // 전체 변수
    private TopApplication superApp;

    // 화면 구성 변수
    private BootstrapEditText login_name, login_email;
    private BootstrapButton user_login_btn;
    private CheckBox check_ring, check_vibrator, check_none;
    private BootstrapDropDown user_gender, user_age, user_area;

    // 값 변수
    private String user_email_txt = "", user_name_txt = "", user_age_txt = "", user_sex_txt = "", user_area_txt = "", referrerUrl = "", referrerClickTime = "", appInstallTime = "", instantExperienceLaunched = "";

    // referrer 구글 측정값
    private InstallReferrerClient referrerClient;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join);

        mContext = this;

        // 전체 변수
        superApp = (TopApplication) getApplicationContext();

        // FLAG_SECURE blocks screenshots and blanks this window in the recent-apps view, since the
        // form holds the user's email and profile.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        //상단
        Toolbar tb = (Toolbar) findViewById(R.id.join_toolbar);
        tb.setTitleTextColor(superApp.textColor);
        tb.setTitle("회원가입");
        tb.showOverflowMenu();
        setSupportActionBar(tb);
        // getSupportActionBar only returns the toolbar after setSupportActionBar on the line
        // above, so these two calls must stay in this order.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The Up arrow just finishes this screen rather than navigating to a declared parent
        // activity.
        tb.setNavigationOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        //이름
        login_name = (BootstrapEditText) findViewById(R.id.login_name);

        //이메일
        login_email = (BootstrapEditText) findViewById(R.id.login_email);

        //저장
        user_login_btn = (BootstrapButton) findViewById(R.id.user_login_btn);
        user_login_btn.setOnClickListener(this);

        //알림 설정
        check_ring = (CheckBox) findViewById(R.id.ring);
        check_vibrator = (CheckBox) findViewById(R.id.vibrator);
        check_none = (CheckBox) findViewById(R.id.none);
        // Ring and vibrator can both be on together; turning either one on clears "none", so
        // "none" is never checked alongside them from this side.
        check_ring.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    check_none.setChecked(false);
                }
            }
        });
        check_vibrator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    check_none.setChecked(false);
                }
            }
        });
        // Checking "none" clears both other boxes, and unchecking it sets both back on. All three
        // can still end up unchecked if the user unchecks ring and vibrator one by one, which is
        // why onClick checks that case.
        check_none.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    check_ring.setChecked(false);
                    check_vibrator.setChecked(false);
                } else {
                    check_ring.setChecked(true);
                    check_vibrator.setChecked(true);
                }
            }
        });

        // 성별
        final String[] genderArr = getResources().getStringArray(R.array.gender);
        user_gender = (BootstrapDropDown) findViewById(R.id.user_gender);
        // id indexes genderArr; picking the entry equal to "성별" resets user_sex_txt to "" so
        // validation treats gender as not chosen, while any other entry is stored as is.
        user_gender.setOnDropDownItemClickListener(new OnDropDownItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
                DLog.d(DEBUG_TAG, "gender onItemClick : " + genderArr[id]);
                user_gender.setText(genderArr[id]);

                if ("성별".equals(genderArr[id])) {
                    user_sex_txt = "";
                } else {
                    user_sex_txt = genderArr[id];
                }
            }
        });

        // 나이대
        final String[] ageArr = getResources().getStringArray(R.array.age);
        user_age = (BootstrapDropDown) findViewById(R.id.user_age);
        // Same scheme as gender: the entry equal to "연령" clears user_age_txt, any other entry
        // becomes the age value.
        user_age.setOnDropDownItemClickListener(new OnDropDownItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
                DLog.d(DEBUG_TAG, "age onItemClick : " + ageArr[id]);
                user_age.setText(ageArr[id]);

                if ("연령".equals(ageArr[id])) {
                    user_age_txt = "";
                } else {
                    user_age_txt = ageArr[id];
                }
            }
        });

        // 지역
        final String[] areaArr = getResources().getStringArray(R.array.area);
        user_area = (BootstrapDropDown) findViewById(R.id.user_area);
        // Same scheme again: the entry equal to "지역" clears user_area_txt.
        user_area.setOnDropDownItemClickListener(new OnDropDownItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
                DLog.d(DEBUG_TAG, "area onItemClick : " + areaArr[id]);
                user_area.setText(areaArr[id]);

                if ("지역".equals(areaArr[id])) {
                    user_area_txt = "";
                } else {
                    user_area_txt = areaArr[id];
                }
            }
        });

        // 이메일 가져오기
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
            ((Activity) mContext).startActivityForResult(intent, 1);
        } else {
            user_email_txt = Util.getEmail(this);
            superApp.myUserMail = user_email_txt;
            login_email.setText(user_email_txt);
        }

        // referrer 구글 측정값
        setReferrer();

    }

    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.user_login_btn) {
            // The name is read from the text field at click time, but the email comes only from
            // user_email_txt (set by the chooser or Util.getEmail), not from what is typed in
            // login_email.
            user_name_txt = Util.trim(login_name.getText().toString());

            // Checks run in order (email, nickname, gender, age, area, notification) and stop at
            // the first failure with a toast; a missing email also reopens the account chooser on
            // API 23+.
            if ("".equals(Util.trim(user_email_txt))) {
                Toast.makeText(mContext, "이메일을 입력 하세요", Toast.LENGTH_SHORT).show();

                // 이메일 가져오기
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                    ((Activity) mContext).startActivityForResult(intent, 1);
                }
            } else if ("".equals(Util.trim(user_name_txt))) {
                Toast.makeText(mContext, "닉네임을 입력 하세요", Toast.LENGTH_SHORT).show();
            } else if ("".equals(Util.trim(user_sex_txt))) {
                Toast.makeText(mContext, "성별을 선택 하세요", Toast.LENGTH_SHORT).show();
            } else if ("".equals(Util.trim(user_age_txt))) {
                Toast.makeText(mContext, "연령대를 선택 하세요", Toast.LENGTH_SHORT).show();
            } else if ("".equals(Util.trim(user_area_txt))) {
                Toast.makeText(mContext, "지역을 선택 하세요", Toast.LENGTH_SHORT).show();
            } else if (!check_ring.isChecked() && !check_vibrator.isChecked() && !check_none.isChecked()) {
                Toast.makeText(mContext, "알림 설정 선택을 하세요", Toast.LENGTH_SHORT).show();
            } else {
                // Mode derivation: ring and vibrator give "A", vibrator only gives "V", ring only
                // gives "S", and a checked "none" overrides to "N". For example, ring on, vibrator
                // off, none off skips the first two ifs, sets "S" in the third, and the fourth
                // leaves it.
                String pushYn = "";

                if (check_ring.isChecked() && check_vibrator.isChecked()) {
                    pushYn = "A";
                }
                if (!check_ring.isChecked() && check_vibrator.isChecked()) {
                    pushYn = "V";
                }
                if (check_ring.isChecked() && !check_vibrator.isChecked()) {
                    pushYn = "S";
                }
                if (check_none.isChecked()) {
                    pushYn = "N";
                }
                // These are written to the shared application object before the request is sent,
                // so they are set even if the server then rejects the signup.
                superApp.myUserName = user_name_txt;
                superApp.myPushYn = pushYn;

                // 회원 정보 저장 하러 가기
                setUser();
            }
        }
    }

    // referrer 구글 측정값
    private void setReferrer() {
        // The client is kept in a field so that onDestroy can end the connection.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only OK reads the details; FEATURE_NOT_SUPPORTED, SERVICE_UNAVAILABLE and any
                // other code leave all four referrer fields as "" and they are still posted.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            referrerUrl = response.getInstallReferrer();
                            // The click time is sent in seconds as a string, while the
                            // install-begin time below is multiplied by 1000 into milliseconds,
                            // e.g. 12 s becomes "12000".
                            referrerClickTime = response.getReferrerClickTimestampSeconds() + "";
                            appInstallTime = (response.getInstallBeginTimestampSeconds() * 1000) + "";
                            // The boolean is turned into the string "true" or "false".
                            instantExperienceLaunched = response.getGooglePlayInstantParam() + "";
                            // On success this break leaves the switch; the break after the catch
                            // is reached only when getInstallReferrer throws RemoteException,
                            // leaving the fields as they were.
                            break;
                        } catch (RemoteException e) {
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    // user 정보 저장
    public void setUser() {

        final String local_url = "http://talk-server.example:8080/" + "api/talk/insertUser.do";

        // Strips CR/LF line breaks and then the platform line separator so the nickname is sent on
        // one line, e.g. "kim\nlee" becomes "kimlee".
        user_name_txt = user_name_txt.replaceAll("(\r\n|\r|\n|\n\r)", "");
        user_name_txt = user_name_txt.replaceAll(System.getProperty("line.separator"), "");

        // Keys are the server's request field names; save_type and app_type are fixed values sent
        // with every signup.
        HashMap data = new HashMap();
        data.put("user_id", superApp.myUserId);
        data.put("user_name", user_name_txt);
        data.put("user_area", user_area_txt);
        data.put("user_age", user_age_txt);
        data.put("user_sex", user_sex_txt);
        data.put("user_phone", Util.getTelNum(JoinActivity.this));
        data.put("user_mail", user_email_txt);
        data.put("save_type", "G");
        data.put("app_type", "CC");
        data.put("locale", Util.getLanguage(mContext));
        // noti_yn takes the mode ("A", "V", "S" or "N") just stored on superApp in onClick.
        data.put("noti_yn", superApp.myPushYn);
        data.put("version_code", Util.getVersionCode(mContext));

        data.put("referrerUrl", referrerUrl);
        data.put("referrerClickTime", referrerClickTime);
        data.put("appInstallTime", appInstallTime);
        data.put("instantExperienceLaunched", instantExperienceLaunched);

        // 서버로 데이타 보내기
        Nao nao = new Nao(handler, local_url, JoinActivity.this, 100, true);
        nao.execute(data);
    }

    // handler 시작
    // 가입 결과 처리
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {

            // Results: "01" opens MainActivity with a fade and closes this screen; "02" (nickname
            // taken) only shows a toast so the user can edit and resend; any other value, or a
            // parse exception, shows a toast and finishes. A message code other than 100 shows an
            // error toast and keeps the screen open.
            if (msg.what == 100) {
                try {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                    if ("01".equals(isSuccess)) {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        mContext.startActivity(intent);

                        ((Activity) mContext).overridePendingTransition(R.anim.fade, R.anim.hold);
                        finish();
                    } else if ("02".equals(isSuccess)) {
                        Toast.makeText(mContext, "닉네임 중복!!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "중복가입유저!!", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext, "에러!!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(mContext, "에러!!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Overridden only to log before the normal finish.
     */
    public void finish() {
        DLog.d(DEBUG_TAG, "#### finish");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // referrerClient is null only if setReferrer never ran; otherwise the Play Store
        // connection is closed here.
        if (referrerClient != null) {
            referrerClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the consent screens: on "예" the task is moved to the background
        // and then finished and removed from recents, and "아니오" has no listener, so it just closes
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("어플을 종료합니다").setPositiveButton("예", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                moveTaskToBack(true);
                finishAndRemoveTask();
            }
        }).setNegativeButton("아니오", null).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(DEBUG_TAG, "########## CamActivity onActivityResult() : " + requestCode + " / " + resultCode);

        // Only a successful result for request code 1 is used; a cancelled chooser leaves the
        // email empty, so the next save press reopens the chooser.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle extra = data.getExtras();
            String accountName = extra.getString(AccountManager.KEY_ACCOUNT_NAME);
            String accountType = extra.getString(AccountManager.KEY_ACCOUNT_TYPE);
            DLog.d(DEBUG_TAG, "Account Name: " + accountName);
            DLog.d(DEBUG_TAG, "Account Type: " + accountType);
            // The email variable, the shared application field and the visible text are updated
            // together so that validation, setUser and the screen agree.
            user_email_txt = accountName;
            superApp.myUserMail = accountName;
            login_email.setText(accountName);
        }
    }
}
