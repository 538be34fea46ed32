/*
 * Builds the settings screen: it inflates the layout, sends every button click through one onClick
 * switch to other screens or to the daily attendance request, and fills the profile area from a
 * server call. getUserInfo runs when the view is created. It runs again when a MY_PHOTO_REQUEST
 * result with RESULT_OK arrives, either through onActivityResult directly or through an
 * ActivityResultEvent posted on the shared EventBus. The fragment joins the bus in onCreateView
 * and leaves it in onDestroyView. The attendance request goes out through Nao, and handler reads
 * the reply under code 100.
 */
package com.mibevo.camandchat.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.ConfigActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.MyPhotoActivity;
import com.mibevo.camandchat.view.NoticeActivity;
import com.mibevo.camandchat.view.PointActivity;
import com.mibevo.camandchat.view.ProfileActivity;
import com.mibevo.camandchat.view.QnAActivity;
import com.mibevo.camandchat.view.RefundActivity;
import com.mibevo.camandchat.view.ReportWriteActivity;
import com.mibevo.camandchat.view.SignActivity;
import com.mibevo.camandchat.view.Yk;
import com.github.nikartm.button.FitButton;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ConfigFragment extends Fragment implements View.OnClickListener {

    private static final String DEBUG_TAG = "##ConfigFragment";
    /**
     * Hosting activity, set in onCreateView; later code casts it to Activity and to HomeActivity,
     * so the fragment expects to be hosted by HomeActivity.
     */
    private Context mContext;

    /**
     * Application object that supplies the logged-in user's id and sex, which the requests and
     * click rules read.
     */
    private TopApplication superApp = null;

    private ImageView config_user_image = null;
    private TextView config_user_info = null;
    private FitButton config_notice = null;
    private FitButton config_day_save = null;
    private FitButton config_qna = null;
    private FitButton config_go = null;

    private FitButton config_money = null;
    private FitButton config_message = null;
    private FitButton config_report = null;
    private FitButton config_info = null;
    private LinearLayout config_user_image_btn;

    private FitButton config_yak1_btn;
    private FitButton config_yak2_btn;

    private FitButton cybercenter;

    private FitButton sign_btn;

    public ConfigFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.config, container, false);
        mContext = getActivity();
        superApp = (TopApplication) getActivity().getApplication();
        // Registration lets onActivityResultEvent receive results relayed through the bus; it is
        // balanced by the unregister in onDestroyView.
        EventBus.getInstance().register(this);
        config_user_image = (ImageView) rootView.findViewById(R.id.config_user_image);

        config_user_image_btn = (LinearLayout) rootView.findViewById(R.id.config_user_image_btn);
        config_user_image_btn.setOnClickListener(this);
        config_user_info = (TextView) rootView.findViewById(R.id.config_user_info);

        config_notice = rootView.findViewById(R.id.config_notice);
        config_notice.setOnClickListener(this);
        config_day_save = rootView.findViewById(R.id.config_day_save);
        config_day_save.setOnClickListener(this);
        config_qna = rootView.findViewById(R.id.config_qna);
        config_qna.setOnClickListener(this);
        config_go = rootView.findViewById(R.id.config_go);
        config_go.setOnClickListener(this);
        config_money = rootView.findViewById(R.id.config_money);
        config_money.setOnClickListener(this);
        config_message = rootView.findViewById(R.id.config_message);
        config_message.setOnClickListener(this);
        config_report = rootView.findViewById(R.id.config_report);
        config_report.setOnClickListener(this);
        config_info = rootView.findViewById(R.id.config_point);
        config_info.setOnClickListener(this);
        config_yak1_btn = rootView.findViewById(R.id.config_yak1_btn);
        config_yak1_btn.setOnClickListener(this);
        config_yak2_btn = rootView.findViewById(R.id.config_yak2_btn);
        config_yak2_btn.setOnClickListener(this);
        cybercenter = (FitButton) rootView.findViewById(R.id.cybercenter);
        cybercenter.setOnClickListener(this);
        sign_btn = rootView.findViewById(R.id.sign_btn);
        sign_btn.setOnClickListener(this);
        // The profile load is asynchronous, so the image and text views are filled some time after
        // this method returns.
        getUserInfo();
        ((HomeActivity) mContext).getHomePoint();
        // The cached app-wide flag disables the verify button at once; getUserInfo may disable it
        // again later from the server's sms_auth value.
        if ("Y".equals(TopApplication.MY_SMS_AUTH)) {
            sign_btn.setText("인증회원입니다");
            sign_btn.setEnabled(false);
        }
        return rootView;
    }

    /**
     * Fetches the profile for superApp.myUserId and renders it; on a transport failure only a log
     * line is written, and a non-2xx response, a null body or a non-01 isSuccess leave the views
     * untouched.
     */
    private void getUserInfo() {
        // Retrofit tries converters in the order they were added, so String types are handled by
        // the scalars converter before Gson is consulted; a new client is built on every call.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService naoService = retrofit.create(NaoService.class);

        JSONObject clientPara  = new JSONObject();
        clientPara.put("user_id", superApp.myUserId);

        // The user id is wrapped one level deeper and sent as a single JSON string, e.g.
        // {"clientPara":{"user_id":"abc"}}.
        JSONObject clientPara2 = new JSONObject();
        clientPara2.put("clientPara",clientPara);
        String clientString = clientPara2.toString();

        Call<JsonObject> call = naoService.getUserInfo(clientString);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject body = response.body();
                    if (body != null) {
                        DLog.d(DEBUG_TAG, "======================================");

                        // The Gson object is serialized back to text and reparsed with
                        // json-simple, so the fields below are read through JSONObject.get and
                        // toString.
                        JSONObject jsonData = (JSONObject) JSONValue.parse(String.valueOf(body));
                        JSONObject resultData = (JSONObject) jsonData.get("Result");

                        String isSuccess = resultData.get("isSuccess").toString();
                        // 01 marks success; any other code keeps whatever image and text are
                        // already shown.
                        if ("01".equals(isSuccess)) {
                            // 성공
                            String user_name = resultData.get("user_name").toString();
                            String user_sex = resultData.get("user_sex").toString();
                            String user_age = resultData.get("user_age").toString();
                            String user_img = resultData.get("user_img").toString();
                            String sms_auth = resultData.get("sms_auth").toString();
                            // With no uploaded image, a default drawable is chosen by sex: 여 gets
                            // the woman image, and any other value gets the man image.
                            if ("".equals(user_img)) {
                                if ("여".equals(user_sex)) {
                                    Glide.with(mContext).load(R.drawable.woman).fitCenter().circleCrop().into(config_user_image);
                                } else {
                                    Glide.with(mContext).load(R.drawable.man).fitCenter().circleCrop().into(config_user_image);
                                }
                            } else {
                                // An uploaded image is read from the cropped thumbnail path inside
                                // the user's folder; e.g. user abc with user_img a.jpg loads
                                // upload/talk/abc/thum/crop_a.jpg under the server base.
                                String img_url = "http://api.example:8080/"
                                        + "upload/talk/"
                                        + superApp.myUserId
                                        + "/thum/crop_"
                                        + Util.trim(user_img);
                                // If the URL fails to load, the woman drawable is shown whatever
                                // the user's sex; circleCrop renders the avatar as a circle.
                                Glide
                                        .with(mContext)
                                        .load(img_url)
                                        .apply(RequestOptions.errorOf(R.drawable.woman))
                                        .fitCenter()
                                        .circleCrop()
                                        .into(config_user_image);
                            }
                            // Shown as name, sex, age, e.g. "name, 남, 25".
                            config_user_info.setText(user_name + ", " + user_sex + ", " + user_age);

                            // The server's sms_auth can mark the user as verified even when the
                            // cached flag checked in onCreateView did not.
                            if ("Y".equals(sms_auth)) {
                                sign_btn.setText("인증회원입니다");
                                sign_btn.setEnabled(false);
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });
    }

    /**
     * Sends the user id, the point type day_login_point and today's date formatted yyyy-MM-dd; the
     * 100 given to Nao is the same what code that handler's attendance branch tests.
     */
    public void loginCheck() {
        String serverAddr = "http://api.example:8080/" + "api/talk/loginCheck.do";
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("user_id", superApp.myUserId);
        param.put("user_point_type", "day_login_point");
        String today = Util.getCurrentDate("yyyy-MM-dd");
        param.put("now_date", today);
        new Nao(handler, serverAddr, mContext, 100).execute(param);
    }

    /**
     * Reads the attendance reply when isSuccess is 01: point_save Y1 means the point was added and
     * the header total is reloaded through HomeActivity, Y2 shows that points accrue only at or
     * below TopApplication.DAY_LIMIT_POINT, and N says attendance was already checked; the Y1 and
     * Y2 toasts appear only for users whose sex is 남.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if (msg.what == 100) { // loginCheck
                String result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if ("01".equals(result)) {
                    String point_save = Util.jsonParser(msg.obj.toString(), "Result", "point_save");
                    if ("Y1".equals(point_save)) {
                        if ("남".equals(superApp.myUserSex)) {
                            Toast.makeText(mContext, "출석 체크 포인트가 적립 되었습니다", Toast.LENGTH_SHORT).show();
                        }
                        ((HomeActivity) mContext).getHomePoint();
                    } else if ("Y2".equals(point_save)) {
                        if ("남".equals(superApp.myUserSex)) {
                            Toast.makeText(mContext,"보유한 포인트가 "+TopApplication.DAY_LIMIT_POINT+" 이하일때 적립 가능합니다", Toast.LENGTH_SHORT).show();
                        }
                    } else if ("N".equals(point_save)) {
                        Toast.makeText(mContext, "이미 출석 체크를 했습니다", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Request code whose RESULT_OK triggers a profile reload; the profile and photo screens share
     * it, while the point screen uses 100, which onActivityResult does not act on.
     */
    private static final int MY_PHOTO_REQUEST = 1;
    @Override
    public void onClick(View view) {
        // Screens that can change the profile or points are started for a result on the host
        // activity; the others use plain startActivity.
        switch (view.getId()) {
            case R.id.config_notice:
                DLog.d(DEBUG_TAG, "@@@@@@config_notice click");
                Intent intent_notice = new Intent(mContext, NoticeActivity.class);
                mContext.startActivity(intent_notice);
                break;
            case R.id.config_day_save:
                DLog.d(DEBUG_TAG, "@@@@@@config_day_save click");
                // 남성 회원일 경우만 출석 저장 가능
                if ("남".equals(superApp.myUserSex)) {
                    loginCheck();
                } else {
                    // Any sex value other than 남, including an unset one, ends here without a
                    // server call.
                    Toast.makeText(mContext, "여성은 무료입니다.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.config_qna:
                DLog.d(DEBUG_TAG, "@@@@@@config_qna click");
                Intent intent_qna = new Intent(mContext, QnAActivity.class);
                mContext.startActivity(intent_qna);
                break;
            case R.id.config_go:
                DLog.d(DEBUG_TAG, "@@@@@@config_go click");
                Intent intent_go = new Intent(mContext, ConfigActivity.class);
                mContext.startActivity(intent_go);
                break;
            case R.id.config_user_image_btn:
                DLog.d(DEBUG_TAG, "@@@@@@config_user_image_btn click");
                // Because this is started on the activity rather than the fragment, Android
                // delivers the result to the activity's onActivityResult, not this fragment's.
                Intent intent_profile = new Intent(mContext, ProfileActivity.class);
                ((Activity) mContext).startActivityForResult(intent_profile, MY_PHOTO_REQUEST);
                break;
            case R.id.config_money:
                DLog.d(DEBUG_TAG, "@@@@@@config_money click");
                Intent intent_money = new Intent(mContext, RefundActivity.class);
                mContext.startActivity(intent_money);
                break;
            case R.id.config_point:
                DLog.d(DEBUG_TAG, "@@@@@@config_point click");
                Intent intent_point = new Intent(mContext, PointActivity.class);
                ((Activity) mContext).startActivityForResult(intent_point, 100);
                break;
            case R.id.config_message:
                DLog.d(DEBUG_TAG, "@@@@@@config_message click");
                Intent intent_message = new Intent(mContext, MyPhotoActivity.class);
                // MyPhotoActivity gets image_check_type more; its result shares MY_PHOTO_REQUEST,
                // so a successful return reloads the profile as well.
                intent_message.putExtra("image_check_type", "more");
                ((Activity) mContext).startActivityForResult(intent_message, MY_PHOTO_REQUEST);
                break;
            case R.id.config_report:
                DLog.d(DEBUG_TAG, "@@@@@@config_report click");
                Intent intent_report = new Intent(mContext, ReportWriteActivity.class);
                // The report screen gets to_user_id all_config and to_user_name all rather than a
                // particular user's id.
                intent_report.putExtra("to_user_id", "all_config");
                intent_report.putExtra("to_user_name", "all");
                mContext.startActivity(intent_report);
                break;
            case R.id.config_yak1_btn:
                DLog.d(DEBUG_TAG, "@@@@@@config_yak1_btn click");
                Intent intent_yk1 = new Intent(mContext, Yk.class);
                // Both terms buttons open Yk and differ only in the mode extra, yk1 or yk2.
                intent_yk1.putExtra("mode", "yk1");
                startActivity(intent_yk1);
                break;
            case R.id.config_yak2_btn:
                DLog.d(DEBUG_TAG, "@@@@@@config_yak2_btn click");
                Intent intent_yk2 = new Intent(mContext, Yk.class);
                intent_yk2.putExtra("mode", "yk2");
                startActivity(intent_yk2);
                break;
            case R.id.cybercenter:
                DLog.d(DEBUG_TAG, "@@@@@@cybercenter click");
                // Opens an external web page with ACTION_VIEW, leaving the system to pick the app
                // that shows it.
                Intent intent_cyber_center = new Intent(Intent.ACTION_VIEW);
                intent_cyber_center.setData(Uri.parse("https://www.cyber1388.kr:447/"));
                startActivity(intent_cyber_center);
                break;
            case R.id.sign_btn:
                DLog.d(DEBUG_TAG, "@@@@@@sign_btn click");
                Intent intent_sign = new Intent(mContext, SignActivity.class);
                startActivity(intent_sign);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        // Pairs with the register in onCreateView, so a recreated view registers again without
        // receiving events twice.
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(DEBUG_TAG,"#### onActivityResult requestCode : " + requestCode);
        // Only MY_PHOTO_REQUEST with RESULT_OK reloads the profile; cancelled results and request
        // code 100 from the point screen are ignored.
        if (requestCode == MY_PHOTO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                getUserInfo();
            }
        }
    }
}
