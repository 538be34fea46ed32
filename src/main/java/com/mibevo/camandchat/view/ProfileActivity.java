/*
 * Lets the signed-in user view and edit their nickname and age. Each onResume runs getUserInfo, a
 * Retrofit call whose reply fills the name field, the sex and age spinners and the profile image,
 * updates the shared application fields, and seeds new_gender and new_age. Tapping save validates
 * the inputs in onClick, copies the trimmed name into new_user_name and sends it with new_age
 * through Nao; the reply arrives on the handler as code 200. The image row opens MyPhotoActivity,
 * and the picture is refreshed by the next onResume, not by onActivityResult.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.google.gson.JsonObject;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##ProfileActivity";
    private Context mContext;

    /**
     * Shared application state; supplies colors, SERVER_URL and myUserId, and receives the
     * refreshed name, age and point values.
     */
    private TopApplication superApp;

    private PowerSpinnerView update_user_gender;
    private PowerSpinnerView update_user_age;

    private LinearLayout update_user_image_btn;
    private ImageView update_user_image = null;
    private BootstrapEditText update_user_name;
    private BootstrapButton user_save_btn;

    /**
     * Values pending save. new_gender and new_age are first set from the server reply and then by
     * the spinners; new_user_name is set only once the save validation passes.
     */
    private String new_user_name = "";
    private String new_gender = "";
    private String new_age = "";

    private String newFileName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        mContext = this;
        superApp = ((TopApplication) getApplicationContext());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        /*********************************/
        /* 상단 탭 */
        Toolbar toolbar = (Toolbar) findViewById(R.id.profile_view_toolbar);
        // The title color comes from the application's shared textColor rather than a fixed value.
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("프로필 수정");
        toolbar.showOverflowMenu();

        setSupportActionBar(toolbar);

        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        /*********************************/

        final String[] genderArr = getResources().getStringArray(R.array.search_gender);

        update_user_gender = (PowerSpinnerView) findViewById(R.id.update_user_gender);

        update_user_gender.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, String oldText, final int newIndex, final String newText) {
                // newIndex indexes the search_gender resource array, so that array's order must
                // match the spinner's items.
                DLog.d(DEBUG_TAG, "sex onItemClick : " + genderArr[newIndex]);
                update_user_gender.setText(genderArr[newIndex]);

                // new_gender is used only by the save validation; updateUser does not send it.
                new_gender = genderArr[newIndex];
            }
        });

        // gender is already registered and cannot be changed
        update_user_gender.setEnabled(false);


        // Same index-to-array mapping as the gender spinner, using the age resource array.
        final String[] ageArr = getResources().getStringArray(R.array.age);

        update_user_age = (PowerSpinnerView) findViewById(R.id.update_user_age);

        update_user_age.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, String oldText, final int newIndex, final String newText) {
                DLog.d(DEBUG_TAG, "age onItemClick : " + ageArr[newIndex]);
                update_user_age.setText(ageArr[newIndex]);

                // This value is sent as user_age when the profile is saved.
                new_age = ageArr[newIndex];
            }
        });

        user_save_btn = (BootstrapButton) findViewById(R.id.user_profile_save_btn);
        // Both the save button and the image row are routed to this activity's onClick, which
        // tells them apart by view id.
        user_save_btn.setOnClickListener(this);

        update_user_image_btn = (LinearLayout)findViewById(R.id.update_user_image_btn);
        update_user_image_btn.setOnClickListener(this);

        update_user_image = (ImageView) findViewById(R.id.update_user_image);

        update_user_name = (BootstrapEditText) findViewById(R.id.update_user_name);

    }

    @Override
    public void onResume(){
        super.onResume();
        DLog.d(DEBUG_TAG, "####onResume");

        // Running on every resume means the first showing and each return, for example from
        // MyPhotoActivity, reload the profile from the server.
        getUserInfo();

    }

    private void getUserInfo() {

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // JSON 수신 //
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(superApp.SERVER_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService service = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id", superApp.myUserId);

        JSONObject send = new JSONObject();
        send.put("clientPara", clientPara);

        // The request body is the JSON text {"clientPara":{"user_id":...}}, passed as a string.
        Call<JsonObject> call = service.getUserInfo(send.toString());
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // A non-2xx status or a null body falls through silently, leaving the fields and
                // the save button as they were.
                if (response.isSuccessful()) {
                    JsonObject result = response.body();

                    if (result != null) {

                        DLog.d(DEBUG_TAG, "======================================");

                        // The Gson JsonObject is turned back into text and reparsed with
                        // json-simple so it can be read the same way as the other replies.
                        JSONObject json = (JSONObject) JSONValue.parse(String.valueOf(result));

                        JSONObject Result = (JSONObject) json.get("Result");

                        String isSuccess = Result.get("isSuccess").toString();

                        if ("01".equals(isSuccess)) {
                            // toString is called on each value directly, so each of these six keys
                            // must be present in Result or the callback throws.
                            String user_name = Result.get("user_name").toString();
                            String user_sex = Result.get("user_sex").toString();
                            String user_age = Result.get("user_age").toString();
                            String user_area = Result.get("user_area").toString();
                            String user_bbs_point = Result.get("user_bbs_point").toString();
                            String user_img = Result.get("user_img").toString();

                            // An empty image name means no upload, so a default drawable is chosen
                            // by sex instead.
                            if ("".equals(user_img)) {

                                if ("여".equals(user_sex)) { //여자
                                    Glide.with(mContext)
                                            .load(R.drawable.woman)
                                            .fitCenter()
                                            .circleCrop()
                                            .into(update_user_image);
                                } else {
                                    Glide.with(mContext)
                                            .load(R.drawable.man)
                                            .fitCenter()
                                            .circleCrop()
                                            .into(update_user_image);
                                }

                            } else {

                                // Example: with myUserId "u1" and user_img " a.jpg", the trimmed
                                // name gives SERVER_URL + "upload/talk/u1/thum/crop_a.jpg".
                                String imgPath = superApp.SERVER_URL + "upload/talk/" + superApp.myUserId + "/thum/crop_" + Util.trim(user_img);

                                Glide.with(mContext)
                                        .load(imgPath)
                                        .apply(RequestOptions.errorOf(R.drawable.woman))
                                        .fitCenter()
                                        .circleCrop()
                                        .into(update_user_image);

                            }

                            update_user_name.setText(user_name);
                            update_user_gender.setText(user_sex);
                            update_user_age.setText(user_age);

                            // Writing to the application object lets other screens see the latest
                            // name and point balance without refetching.
                            superApp.myUserName = user_name;
                            superApp.myUserBbsPoint = user_bbs_point;

                            // Seeding these with the server values lets the save validation pass
                            // even if the user never touches the spinners.
                            new_gender = user_sex;
                            new_age = user_age;
                            // Save is enabled only after a successful load, and the failure
                            // callback disables it.
                            user_save_btn.setEnabled(true);
               
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
                user_save_btn.setEnabled(false);
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Sends the current name from superApp.myUserName, which getUserInfo refreshed, alongside the
     * new name and age; the reply is handled as code 200.
     */
    public void updateUser(){

        String url = TopApplication.SERVER_URL + "api/talk/updateUser.do";

        HashMap map = new HashMap();
        map.put("user_id", superApp.myUserId);
        map.put("user_name", superApp.myUserName);
        map.put("user_name_new", new_user_name);
        map.put("user_age", new_age);

        new Nao(handler, url, mContext, 200, true).execute(map);

    }


    /***********************************************************************/
    /*******************************************/
    @SuppressWarnings("unchecked")
    private Handler handler = new Handler(){

        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);

            RequestOptions options = new RequestOptions().placeholder(R.drawable.woman);

            switch (msg.what) {
                case 200: // 프로필 수정
                    String code200 = "";
                    String errorCode = "";

                    // Util.jsonParser is given the reply text and the path Result, isSuccess; "01"
                    // means the update was accepted.
                    code200 = Util.jsonParser(msg.obj.toString() ,"Result","isSuccess");
                    if ("01".equals(code200)) {

                        // The shared name and age change only after the server accepts the update,
                        // never on failure.
                        superApp.myUserName = new_user_name;
                        superApp.myUserAge = new_age;

                        Toast.makeText(mContext, "수정완료", Toast.LENGTH_SHORT).show();
                    }else{ // 수정 실패

                        errorCode = Util.jsonParser(msg.obj.toString(),"Result","errorCode");

                        if("0002".equals(errorCode)){ // 닉네임 중복
                            Toast.makeText(mContext, "닉네임 중복!! 다른 닉네임을 입력 하세요.", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
            }
        }
    };
    ///////////////////////////////////////

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.user_profile_save_btn: // 프로필 저장하기

                // The name is trimmed before the empty check, so a name made only of spaces is
                // rejected.
                String input_user_name = Util.trim(update_user_name.getText().toString());

                if("".equals(Util.trim(input_user_name))){ // 닉네임 입력하세요
                    Toast.makeText(mContext, "닉네임을 입력 하세요", Toast.LENGTH_SHORT).show();
                }else if("연령".equals(Util.trim(new_age))){ // 나이 선택하세요
                    Toast.makeText(mContext, "나이를 선택 하세요", Toast.LENGTH_SHORT).show();
                }else if("성별".equals(Util.trim(new_gender))){ // 성별 선택하세요
                    Toast.makeText(mContext, "성별을 선택 하세요", Toast.LENGTH_SHORT).show();
                }else{
                    // Assigned only after validation, so the handler's success branch copies
                    // exactly the name that was submitted.
                    new_user_name = input_user_name;

                    updateUser();

                }
                break;
            case R.id.update_user_image_btn:

                // Request code 1 is used, but onActivityResult only logs it; the new picture shows
                // because onResume calls getUserInfo again.
                Intent intent = new Intent(mContext, MyPhotoActivity.class);
                intent.putExtra("image_check_type", "profile");
                ((Activity) mContext).startActivityForResult(intent, 1);


                break;
        }

    }

    @Override
    public void finish() {
        DLog.d(DEBUG_TAG, "#### finish");
        // Every way out, including the toolbar arrow which calls this finish, reports RESULT_OK
        // with the intent that started this screen.
        setResult(RESULT_OK, getIntent());
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DLog.d(DEBUG_TAG, "#### onActivityResult requestCode : " + requestCode);
    }
}
