/*
 * Screen for posting a talk entry: the user picks a preset message from a shuffled list, may open
 * a photo screen, and chooses a free post or a paid one, which needs a nonzero star amount. Each
 * onResume runs getData, whose reply reaches the shared handler as message 100. That reply loads
 * the profile image and, on the first success only, seeds the radio buttons and point spinner. The
 * write button sends the memo, file name, user id and point; reply 200 shows a point toast and
 * finishes with RESULT_OK.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapLabel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class TalkWriteActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##TalkWriteActivity";
    private TopApplication superApp;
    private RequestOptions requestOptions;
    private Context mContext;
    private RadioButton talk_money_n_btn;
    private RadioButton talk_money_y_btn;
    private RadioGroup radioGroup;

    private PowerSpinnerView update_user_bbs_point;
    private PowerSpinnerView bbs_write_str; // spinner 변경 적용

    private String bbs_write_memo = ""; // spinner 변경 내용 저장

    private ImageView user_talk_image = null;

    private String newTalkFile = "";    // 새로운 톡

    /**
     * Kept as a string because it goes into the request map as-is; "0" marks a free post, and
     * submit rejects blank or "0" while isStarTalk is true.
     */
    private String new_bbs_point = "0"; // 적용 포인트 선택
    private boolean isStarTalk = false; // 유료 톡인지 선택
    /**
     * Stays true after the first successful 100 reply, so refetches on later resumes don't
     * overwrite the user's point choice.
     */
    private boolean pointLoaded = false; // 서버 포인트 최초 적용 여부

    // 서버 응답 처리
    private Handler handler = new Handler() {
        // Dispatches on message.what: 100 answers getData and 200 answers the write request; both
        // payloads are JSON text read through Util.jsonParser under the Result object.
        @Override
        public void handleMessage(Message message) {
            DLog.d(DEBUG_TAG, "handler : " + message);

            if (message.what == 100) {  // 나의 톡 정보 조회
                // Only an isSuccess of "01" counts as success; any other value falls to the else
                // branch, which only shows the default avatar for the user's sex.
                if ("01".equals(Util.jsonParser(message.obj.toString(),"Result","isSuccess"))) {
                    String user_img = Util.jsonParser(message.obj.toString(), "Result", "user_img");
                    DLog.d(DEBUG_TAG, "user_img : " + user_img);

                    String user_bbs_point = Util.jsonParser(message.obj.toString(), "Result", "user_bbs_point");
                    if (!"".equals(user_img)) {
                        // The thumbnail URL joins the user id with the trimmed file name behind a
                        // crop_ prefix; if loading fails, Glide shows the woman drawable whatever
                        // the user's sex.
                        String data = "http://server.example:8080/upload/talk/" + superApp.myUserId + "/thum/crop_" + Util.trim(user_img);
                        Glide.with(mContext).load(data).apply(RequestOptions.errorOf(R.drawable.woman))
                                .apply(requestOptions.fitCenter().circleCrop()).into(user_talk_image);
                    } else {
                        // An empty image name falls back to a bundled avatar: "여" gets the woman
                        // drawable, and any other value gets the man drawable.
                        if ("여".equals(superApp.myUserSex)) {
                            Glide.with(mContext).load(R.drawable.woman)
                                    .apply(requestOptions.fitCenter().circleCrop()).into(user_talk_image);
                        } else {
                            Glide.with(mContext).load(R.drawable.man)
                                    .apply(requestOptions.fitCenter().circleCrop()).into(user_talk_image);
                        }
                    }

                    // 적용 포인트 변경
                    if (pointLoaded) {
                        // 최초 조회 이후에는 사용자가 선택한 값 유지
                    } else if (Integer.parseInt(user_bbs_point) <= 0) {
                        // A stored point of zero or less means a free post: the spinner shows its
                        // prompt text, the point resets to "0" and the free radio is checked.
                        // Integer.parseInt needs a numeric user_bbs_point; a non-numeric value
                        // throws out of handleMessage.
                        update_user_bbs_point.setText("유료 채팅 적립 별 선택"); // 적용 포인트 변경
                        new_bbs_point = "0";
                        // Checking the radio here fires the RadioGroup listener from onCreate,
                        // which for the free button again disables the spinner and sets
                        // new_bbs_point to "0".
                        talk_money_n_btn.setChecked(true);
                        talk_money_y_btn.setChecked(false);
                    } else {
                        // A positive stored point, e.g. "5", is shown in the spinner and the paid
                        // radio is checked. That check runs the radio listener before
                        // new_bbs_point is assigned on the next line, so "5" survives even when
                        // the listener resets it. isStarTalk keeps whatever the listener chose.
                        update_user_bbs_point.setText(user_bbs_point); // 적용 포인트 변경
                        talk_money_n_btn.setChecked(false);
                        talk_money_y_btn.setChecked(true);
                        new_bbs_point = user_bbs_point;
                    }
                    // Set after any successful reply, so later onResume calls only refresh the
                    // image.
                    pointLoaded = true;
                } else {
                    if ("여".equals(superApp.myUserSex)) {
                        Glide.with(mContext).load(R.drawable.woman)
                                .apply(requestOptions.fitCenter().circleCrop()).into(user_talk_image);
                    } else {
                        Glide.with(mContext).load(R.drawable.man)
                                .apply(requestOptions.fitCenter().circleCrop()).into(user_talk_image);
                    }
                }
            } else if (message.what == 200) {   // 톡톡 게시물 등록
                // Any exception while parsing the reply or showing toasts ends in the generic
                // error toast instead of escaping the handler.
                try {
                    if ("01".equals(Util.jsonParser(message.obj.toString(),"Result","isSuccess"))) {
                        String point_save = Util.jsonParser(message.obj.toString(),"Result","point_save");
                        // Y1 and Y2 only pick which toast appears; N, W and any other value show
                        // nothing, and every successful result still finishes the screen.
                        if("Y1".equals(point_save)) {
                            Toast.makeText(mContext, "포인트가 적립 되었습니다",Toast.LENGTH_SHORT).show();
                        } else if ("Y2".equals(point_save)) {
                            Toast.makeText(mContext, TopApplication.DAY_LIMIT_POINT + "포인트 이하일때 적립 가능합니다(금일은 적립 불가능 합니다.)",Toast.LENGTH_SHORT).show();
                        } else if ("N".equals(point_save)) {

                        } else if ("W".equals(point_save)) {

                        }

                        // Hands back the launching intent with RESULT_OK, so a caller that started
                        // this screen for a result receives it.
                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // A result other than "01" leaves the screen open, so the user can submit
                        // again.
                        Toast.makeText(mContext, "등록 오류!!",Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "등록 에러!!",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so the title removal comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.talk_write);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);   // 캡쳐시 검은화면으로 대체

        // The application object holds the user's id, sex, colours and daily talk point; later
        // callbacks read them from here.
        superApp = ((TopApplication)getApplicationContext());
        mContext = this;

        Toolbar toolbar = findViewById(R.id.talk_view_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("펀 토크 등록");

        toolbar.showOverflowMenu();

        setSupportActionBar(toolbar);
        // getSupportActionBar returns this toolbar only after setSupportActionBar has run, so the
        // order matters.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 툴바 네비게이션 클릭 이벤트 등록
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bbs_write_str = findViewById(R.id.bbs_write_str);
        // Arrays.asList gives a fixed-size list backed by the array, which Collections.shuffle
        // reorders in place. The first shuffled entry becomes the default memo, so a post has text
        // even if the spinner is never opened.
        List<String> talk_memo = Arrays.asList(getResources().getStringArray(R.array.talk_memo));
        Collections.shuffle(talk_memo);    // 순서 섞기
        bbs_write_memo = talk_memo.get(0);

        bbs_write_str.setText(bbs_write_memo);
        bbs_write_str.setItems(talk_memo);
        bbs_write_str.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int previousPosition, String previousItem, int position, String item) {
                // 저장
                bbs_write_memo = item;
            }
        });

        // The selected spinner position indexes this array, so its entries must line up with the
        // spinner's items in the same order.
        String[] bbs_point = getResources().getStringArray(R.array.bbs_point);
        update_user_bbs_point = findViewById(R.id.update_user_bbs_point);
        update_user_bbs_point.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int previousPosition, String previousItem, int position, String item) {
                DLog.d(DEBUG_TAG, "point onItemClick : " + bbs_point[position]);
                new_bbs_point = bbs_point[position];
            }
        });
        // Stays disabled until the paid radio is chosen by a user whose sex is not "남".
        update_user_bbs_point.setEnabled(false);

        user_talk_image =  findViewById(R.id.user_talk_image);

        BootstrapButton btn_bbs_write = findViewById(R.id.btn_bbs_write);   // 글 작성 버튼
        btn_bbs_write.setOnClickListener(this);

        LinearLayout user_talk_image_btn = findViewById(R.id.user_talk_image_btn);    // 톡톡 사진 선택
        user_talk_image_btn.setOnClickListener(this);

        TextView txt_bbs_write = findViewById(R.id.txt_bbs_write);
        txt_bbs_write.setText("사진은 검증된 이미지만 등록 됩니다.");
        // Only "남" users see the daily point note, and only when TALK_DAY_POINT is not "0"; "여"
        // users get a tappable notice bar instead.
        if("남".equals(superApp.myUserSex)) { // 남성일 경우에만 포인트 적립 표시
            if (!"0".equals(superApp.TALK_DAY_POINT)) { // 적립 포인트가 있을 경우
                txt_bbs_write.setText("사진은 검증된 이미지만 등록 됩니다.\n1일 1회 토크 등록시 "+ superApp.TALK_DAY_POINT + "P를 적립해 드립니다");
            }
        } else if ("여".equals(superApp.myUserSex)) {  // 여성일 경우에는 공지사항 표시
            BootstrapLabel notice_label = findViewById(R.id.talk_write_notice_text);
            notice_label.setOnClickListener(this);
            LinearLayout talk_write_notice_bg = findViewById(R.id.talk_write_notice);
            talk_write_notice_bg.setVisibility(View.VISIBLE);
        }

        // Shared by every Glide call in the handler; it exists before any reply can arrive,
        // because getData runs only from onResume.
        requestOptions = new RequestOptions();

        talk_money_n_btn = findViewById(R.id.talk_money_n_btn);
        talk_money_y_btn = findViewById(R.id.talk_money_y_btn);

        final TextView bbs_point_info_txt = findViewById(R.id.bbs_point_info_txt); // 비용 적립 설명
        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.talk_money_n_btn) {              // 무료 톡톡
                    bbs_point_info_txt.setVisibility(View.GONE);
                    update_user_bbs_point.setEnabled(false);
                    isStarTalk = false;
                    new_bbs_point = "0";
                    update_user_bbs_point.setText("유료 채팅 적립 별 선택"); // 적용 포인트 변경
                } else if (checkedId == R.id.talk_money_y_btn) {// 유료 채팅 선택

                    if ("남".equals(superApp.myUserSex)) {  // 남자는 유료 채팅 선택 불가능
                        Toast.makeText(mContext, "여성만 이용 가능 합니다", Toast.LENGTH_SHORT).show();

                        // Undoes the paid choice's effects but leaves the paid radio checked, so
                        // only isStarTalk and the zero point decide what is submitted.
                        bbs_point_info_txt.setVisibility(View.GONE);
                        update_user_bbs_point.setEnabled(false);
                        isStarTalk = false;
                        new_bbs_point = "0";
                    } else {
                        // new_bbs_point is not reset here, so it keeps the last spinner pick or
                        // server value until the user picks again.
                        bbs_point_info_txt.setVisibility(View.VISIBLE);
                        update_user_bbs_point.setEnabled(true);
                        isStarTalk = true;
                    }
                }
            }
        });
    }

    @Override
    public void onResume(){ // 시작
        super.onResume();

        DLog.d(DEBUG_TAG, "####onResume : " + superApp.myUserId);
        // Refetches on every resume, including the return from the photo screen.
        getData();
    }

    /**
     * Builds {clientPara: {user_id}} and passes it to NaoJson with 100, the code handleMessage
     * matches for this reply; errors while building the request are only printed.
     */
    public void getData() {
        try {
            JSONObject sendJsonData = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = "http://server.example:8080/" +  "api/talk/getMyTalk.json";

            clientPara.put("user_id", superApp.myUserId);

            sendJsonData.put("clientPara", clientPara);

            NaoJson nws = new NaoJson(handler, url, mContext, false, 100);
            nws.execute(sendJsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_bbs_write) {    // 글 작성 버튼
            if (bbs_write_memo.length() < 0) {
                Toast.makeText(mContext, "내용을 선택 하세요", Toast.LENGTH_SHORT).show();
            } else {
                // For a paid post, a blank or "0" point stops the submit with a toast; a free post
                // forces the point to "0" whatever the spinner shows.
                if(isStarTalk){ // 유료 채팅 선택 후 포인트 선택
                    if("".equals(Util.trim(new_bbs_point))) {
                        Toast.makeText(mContext, "적립 별을 선택 하세요", Toast.LENGTH_SHORT).show();
                        return;
                    } else if ("0".equals(Util.trim(new_bbs_point))) {
                        Toast.makeText(mContext, "적립 별을 선택 하세요", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    new_bbs_point = "0"; // 무료 채팅 설정
                }

                // Parameters are sent as a string map; user_file carries newTalkFile and
                // user_bbs_point carries the point settled above.
                HashMap<String,String> nawsParameters = new HashMap<String, String>();
                String url = "http://server.example:8080/" +  "api/talk/talkWrite.do";

                nawsParameters.put("user_file", newTalkFile);
                nawsParameters.put("user_id", superApp.myUserId);
                nawsParameters.put("title", bbs_write_memo);

                nawsParameters.put("user_bbs_point", new_bbs_point);

                // The reply arrives at handler with code 200.
                Nao nws = new Nao(handler, url, mContext, 200, true);
                nws.execute(nawsParameters);
            }
        } else if (id == R.id.user_talk_image_btn) {  // 이미지 선택 뒤 촬영
            // Opens the photo screen with a "talk" check type and request code 1.
            Intent intent = new Intent(mContext, MyPhotoActivity.class);
            intent.putExtra("image_check_type", "talk");
            ((Activity)mContext).startActivityForResult(intent, 1);
        } else if (id == R.id.talk_write_notice_text) {   // 공지사항 보기
            Intent intent = new Intent(mContext, Yk.class);
            intent.putExtra("mode", "yk6");
            startActivity(intent);
            overridePendingTransition(R.anim.fade,  R.anim.hold);
        }
    }

    @Override
    public void onBackPressed() {
        // Goes through the overridden finish, so the back key gets the same fade transition.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Placed after super.finish so it sets this screen's exit animation; the toolbar arrow,
        // the back key and the 200 success reply all close through here.
        overridePendingTransition(R.anim.fadein,  R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
