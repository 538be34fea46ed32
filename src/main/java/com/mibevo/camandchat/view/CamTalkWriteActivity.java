/*
 * Lets the user post an entry that pairs a memo string with their image. On each resume getData
 * asks the server for the user's current image, and the reply, code 100, is drawn as a circular
 * thumbnail or a default picture. The memo starts as a random entry of a string array and follows
 * spinner picks; the write button posts the file name, user id and memo through Nao, and the
 * reply, code 200, may show a point toast and then returns RESULT_OK and closes. The image button
 * opens MyPhotoActivity for a result, and every exit uses a fade transition.
 */
package com.mibevo.camandchat.view;

import android.annotation.SuppressLint;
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

/**
 * 화상톡 등록
 */
@SuppressLint("LongLogTag")
public class CamTalkWriteActivity  extends AppCompatActivity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##CamTalkWriteActivity";
    private TopApplication superApp;
    private Context mContext;
    private PowerSpinnerView imgtalk_write_str;
    /**
     * Starts as the first entry after shuffling in onCreate and is replaced on each spinner pick.
     */
    private String imgtalk_write_memo = "";

    private ImageView user_imgtalk_image = null;
    private String newTalkFile = "";

    /**
     * One handler serves both requests: code 100 for the image lookup, code 200 for the write. The
     * image branch is skipped once the activity is finishing so no load starts for a closing
     * screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : "+msg);
            if (msg.what == 100 && !isFinishing()) {
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if ("01".equals(isSuccess)) {
                    String user_img = Util.jsonParser(msg.obj.toString(), "Result", "user_img");
                    // A non-empty name becomes the cropped thumbnail path under the user's folder,
                    // for example upload/talk/<id>/thum/crop_<name> after Util.trim; if that load
                    // fails, the woman drawable shows.
                    if(!"".equals(user_img)){
                        String correctPath = "http://chat-server.example:8080/"
                                + "upload/talk/"+superApp.myUserId+"/thum/crop_"
                                + Util.trim(user_img);

                        Glide.with(mContext)
                                .load(correctPath)
                                .apply(RequestOptions.errorOf(R.drawable.woman))
                                .apply(requestOptions.fitCenter().circleCrop()).into(user_imgtalk_image);
                    } else{
                        // With no server image, the default picture follows the user-sex value.
                        if("여".equals(superApp.myUserSex)){
                            Glide.with(mContext)
                                    .load(R.drawable.woman)
                                    .apply(requestOptions.fitCenter().circleCrop()).into(user_imgtalk_image);
                        } else{
                            Glide.with(mContext)
                                    .load(R.drawable.man)
                                    .apply(requestOptions.fitCenter().circleCrop()).into(user_imgtalk_image);
                        }

                    }

                }

            } else if (msg.what == 200) {
                try {
                    String isSuccess = Util.jsonParser(msg.obj.toString(),
                            "Result", "isSuccess");
                    if ("01".equals(isSuccess)) {

                        String point_save = Util.jsonParser(msg.obj.toString(),
                                "Result", "point_save");

                        // Y1 and Y2 show a toast only for this user-sex value; N and any other
                        // value are silent. Every success then returns RESULT_OK and closes.
                        if("Y1".equals(point_save)){
                            if("남".equals(superApp.myUserSex)) {
                                Toast.makeText(mContext, "포인트가 적립 되었습니다", Toast.LENGTH_SHORT).show();
                            }
                        } else if("Y2".equals(point_save)){
                            if("남".equals(superApp.myUserSex)) {
                                Toast.makeText(mContext, "보유한 포인트가 "+TopApplication.DAY_LIMIT_POINT+" 이하일때 적립 가능합니다", Toast.LENGTH_SHORT).show();
                            }
                        } else if("N".equals(point_save)){

                        }


                        Intent nIntent = getIntent();
                        setResult(RESULT_OK, nIntent);

                        finish();
                    }else{
                        Toast.makeText(mContext, "등록 오류!!",Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "등록 에러!!",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    /**
     * Created in onCreate, which runs before onResume's first getData, so it is set before any
     * reply is drawn.
     */
    private RequestOptions requestOptions;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.cam_talk_write);
        superApp =  (TopApplication)getApplicationContext();
        mContext = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Toolbar topToolBar = (Toolbar)findViewById(R.id.imgtalk_view_toolbar);
        topToolBar.setTitleTextColor(superApp.textColor);
        topToolBar.setTitle("영상토크 등록");
        topToolBar.showOverflowMenu();
        // Must come before getSupportActionBar, which returns null until a bar is set.
        setSupportActionBar(topToolBar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up navigation goes through finish, so it gets the same fade as the other exits.
        topToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        imgtalk_write_str= (PowerSpinnerView) findViewById(R.id.imgtalk_write_str);

        // Arrays.asList gives a fixed-size list that shuffle can reorder in place, so each visit
        // may open with a different default; the array must not be empty or get(0) throws.
        final List<String> ITEMS = Arrays.asList(getResources().getStringArray(R.array.cam_talk_memo));

        Collections.shuffle(ITEMS);
        imgtalk_write_memo = ITEMS.get(0);

        // Sets the shown text so the default appears before any pick.
        imgtalk_write_str.setText(imgtalk_write_memo);
        imgtalk_write_str.setItems(ITEMS);
        imgtalk_write_str.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, String oldText, int index, String text) {
                imgtalk_write_memo = text;

            }
        });

        user_imgtalk_image = (ImageView)findViewById(R.id.user_imgtalk_image);
        BootstrapButton imgtalk_write_btn = (BootstrapButton)findViewById(R.id.imgtalk_write_btn);
        imgtalk_write_btn.setOnClickListener(this);

        LinearLayout user_imgtalk_image_btn = (LinearLayout)findViewById(R.id.user_imgtalk_image_btn);
        user_imgtalk_image_btn.setOnClickListener(this);

        TextView txt_img_write = (TextView)findViewById(R.id.txt_img_write);
        txt_img_write.setText("사진은 검증된 이미지만 등록 됩니다.");
        // The point notice is added only for this user-sex value and only when CAM_DAY_POINT is
        // not the string "0".
        if("남".equals(superApp.myUserSex)) {
            if(!"0".equals(TopApplication.CAM_DAY_POINT)){
                txt_img_write.setText("사진은 검증된 이미지만 등록 됩니다.\n1일 1회 토크 등록시 "+TopApplication.CAM_DAY_POINT+"P를 적립해 드립니다");
            }
        }

        requestOptions = new RequestOptions();

        // The notice row and its click handler are wired only for this value; for other users the
        // label never reaches onClick.
        if("여".equals(superApp.myUserSex)) {
            BootstrapLabel imgtalk_write_notice_text = (BootstrapLabel)findViewById(R.id.imgtalk_write_notice_text);
            imgtalk_write_notice_text.setOnClickListener(this);
            LinearLayout imgtalk_write_notice = (LinearLayout)findViewById(R.id.imgtalk_write_notice);
            imgtalk_write_notice.setVisibility(View.VISIBLE);

        }


    }


    /**
     * Reloads on every return, including after MyPhotoActivity closes, so the image reflects what
     * the server holds at that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        DLog.d(DEBUG_TAG, "####onResume");
        getData();
    }


    /**
     * Posts the user id as JSON; the reply comes back to handler under code 100.
     */
    public void getData(){
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = "http://chat-server.example:8080/"
                    + "api/talk/getMyImgTalk.json";
            clientPara.put("user_id", superApp.myUserId);
            jsonObject.put("clientPara", clientPara);
            NaoJson naoJson = new NaoJson(handler, url, mContext, true, 100);
            naoJson.execute(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgtalk_write_notice_text : {
                Intent intent = new Intent(mContext, Yk.class);
                intent.putExtra("mode", "yk6");
                startActivity(intent);
                break;
            }
            // Sends the three values as a parameter map through Nao; the reply is handled under
            // code 200.
            case R.id.imgtalk_write_btn : {
                if(imgtalk_write_memo.length() < 0){
                    Toast.makeText(mContext, "내용을 선택 하세요", Toast.LENGTH_SHORT).show();
                } else{
                    String url = "http://chat-server.example:8080/"+"api/talk/imgTalkWrite.do";
                    HashMap<String, String> nParams = new HashMap<String, String>();
                    nParams.put("user_file", newTalkFile);
                    nParams.put("user_id", superApp.myUserId);
                    nParams.put("contents", imgtalk_write_memo);
                    Nao nao = new Nao(handler, url, mContext, 200, true);
                    nao.execute(new HashMap[]{nParams});
                }

                break;
            }

            case R.id.user_imgtalk_image_btn : {
                Intent intent = new Intent(mContext, MyPhotoActivity.class);
                intent.putExtra("image_check_type", "cam");
                ((Activity)mContext).startActivityForResult(intent, 1);
                break;

            }
            default:
        }
    }

    /**
     * Back goes straight to finish so it gets the fade transition too.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public void finish() {
        // Calling overridePendingTransition right after super.finish applies the fade to every
        // exit: back, up navigation and a successful write.
        super.finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
