/*
 * Shows a dialog for one uploaded image that offers to delete it or save it as profile, cam, talk
 * or photo, then returns the outcome to the launching activity. onCreate reads seq, file_name and
 * image_check_type from the intent and calls setDialog, which fills the dialog and presets the
 * checkboxes from the type. The confirm button sends one request through Nao or NaoJson with the
 * shared handler. The reply comes back as a message whose what code, 100 for delete or 200 for
 * save, picks the branch that sets the result and finishes. The cancel and view buttons close the
 * screen without any request.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class PhotoSaveActivity extends Activity {
    private static final String DEBUG_TAG = "##PhotoSaveActivity";

    private TopApplication superApp;

    private Context mContext;

    /**
     * Row key of the image, sent only by deleteImg.
     */
    private String seq;
    private String file_name; // 이미지명
    /**
     * Decides which save checkboxes are shown and pre-checked, and is returned as the "result"
     * extra after a successful save.
     */
    private String image_check_type; // 프로필/카메라/후기/사진/전체

    /**
     * Checking the delete box clears every save box, and checking any save box clears delete,
     * through the click listeners set up in setDialog.
     */
    private CheckBox image_delete;
    private CheckBox image_profile_save;
    private CheckBox image_cam_save;
    private CheckBox image_talk_save;
    private CheckBox image_photo_save;

    private ElegantDialog dialog;

    /**
     * Created as a field while the activity is built on the main thread, so it uses the main
     * looper and handleMessage may touch views and finish the activity; msg.obj holds the response
     * text that is parsed for Result.isSuccess.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            // Reply to deleteImg; on success the caller receives result "delete" and the file
            // name.
            if (msg.what == 100) {
                String result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                // Only "01" in Result.isSuccess counts as a finished delete. The launching intent
                // is reused, so the caller also gets back its own extras.
                if ("01".equals(result)) {
                    Intent intent = getIntent();
                    intent.putExtra("result","delete");
                    intent.putExtra("user_img",file_name);
                    setResult(RESULT_OK, intent); // 결과를 저장하고 돌아감.
                    finish();
                } else {
                    // Any other value leaves the activity open with only a toast.
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            }
            else if (msg.what == 200) {
                String result = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if ("01".equals(result)) {
                    Intent intent = getIntent();
                    intent.putExtra("result",image_check_type);
                    intent.putExtra("user_img",file_name);
                    setResult(RESULT_OK, intent); // 결과를 저장하고 돌아감.
                    finish();
                } else {
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /*
    * 기기(단말기)의 back버튼 클릭 시
    * */
    @Override
    public void onBackPressed() {
        // setResult is not called here, so the caller gets RESULT_CANCELED with no data.
        DLog.d(DEBUG_TAG, "onBackPressed");

        // Dismissing first keeps the dialog window from outliving the activity.
        if (dialog != null)
            dialog.dismiss();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_save);

        // FLAG_SECURE keeps this window out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = (TopApplication)getApplicationContext();
        mContext = this;

        // getExtras() must be non-null or this throws; seq and file_name are simply null when
        // their extras are absent.
        seq = (getIntent().getExtras()).getString("seq");
        file_name = (getIntent().getExtras()).getString("file_name");
        image_check_type = getIntent().getStringExtra("image_check_type");
        DLog.d(DEBUG_TAG, "## image_check_type : " + image_check_type);

        // setDialog and all button handlers work on this one instance.
        dialog = new ElegantDialog(mContext);

        setDialog();
    }

    public void setDialog() {

        // actionListener routes the three buttons and the cancel event to the handlers below, and
        // touches outside the dialog do not close it.
        dialog.setBackgroundTopColor(Color.parseColor("#5586EB"))
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.photo_save_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener).show();

        // All further setup, including the checkboxes the confirm handler reads, happens only when
        // the dialog exposes a title icon view.
        if (dialog.getTitleIconView() != null) {

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.circleCrop();

            // An empty file name closes both the dialog and the activity without setting a result.
            if("".equals(file_name)) {
                DLog.d(DEBUG_TAG, "## file_name : " + file_name);
                dialog.dismiss();
                finish();
            }
            else {
                // Circle-cropped thumbnail; for file "a.jpg" the URL is WEB_IP_PORT +
                // "/upload/talk/" + myUserId + "/thum/crop_a.jpg".
                String userImg = superApp.WEB_IP_PORT + "/upload/talk/" + superApp.myUserId + "/thum/crop_" + file_name;
                Glide.with(mContext)
                        .load(userImg)
                        .transition(new DrawableTransitionOptions().crossFade())
                        .apply(requestOptions)
                        .into(dialog.getTitleIconView());
            }

            dialog.getTitleTextView().setText("사진 등록, 삭제, 보기");

            // The positive, negative and got-it buttons are labelled cancel, view and confirm, and
            // lead to onPositiveListener, onNegativeListener and onGotItListener.
            dialog.getPositiveButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            dialog.getPositiveButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getPositiveButtonTextView().setText("취소");

            dialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.baseline_image_search_black_48dp));
            dialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getNegativeButtonTextView().setText("보기");

            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.baseline_save_black_48dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#5586EB"));
            dialog.getGotItButtonTextView().setText("확인");


            // checkbox
            image_delete = (CheckBox) dialog.getCustomView().findViewById(R.id.image_delete);
            image_profile_save = (CheckBox) dialog.getCustomView().findViewById(R.id.image_profile_save);
            image_cam_save = (CheckBox) dialog.getCustomView().findViewById(R.id.image_cam_save);
            image_talk_save = (CheckBox) dialog.getCustomView().findViewById(R.id.image_talk_save);
            image_photo_save = (CheckBox) dialog.getCustomView().findViewById(R.id.image_photo_save);

            // Each known type shows and pre-checks its boxes: profile, cam and talk show those
            // three with only their own one checked, photo shows only the photo box, and more
            // checks all three; any other type leaves the layout defaults.
            if("profile".equals(image_check_type)) {
                image_profile_save.setVisibility(View.VISIBLE);
                image_cam_save.setVisibility(View.VISIBLE);
                image_talk_save.setVisibility(View.VISIBLE);

                image_profile_save.setChecked(true);
                image_cam_save.setChecked(false);
                image_talk_save.setChecked(false);
                image_photo_save.setChecked(false);

                image_photo_save.setVisibility(View.GONE);
            }
            if("cam".equals(image_check_type)) {
                image_profile_save.setVisibility(View.VISIBLE);
                image_cam_save.setVisibility(View.VISIBLE);
                image_talk_save.setVisibility(View.VISIBLE);

                image_profile_save.setChecked(false);
                image_cam_save.setChecked(true);
                image_talk_save.setChecked(false);
                image_photo_save.setChecked(false);

                image_photo_save.setVisibility(View.GONE);
            }
            if("talk".equals(image_check_type)) {
                image_profile_save.setVisibility(View.VISIBLE);
                image_cam_save.setVisibility(View.VISIBLE);
                image_talk_save.setVisibility(View.VISIBLE);

                image_profile_save.setChecked(false);
                image_cam_save.setChecked(false);
                image_talk_save.setChecked(true);
                image_photo_save.setChecked(false);

                image_photo_save.setVisibility(View.GONE);
            }
            if("photo".equals(image_check_type)) {
                image_photo_save.setVisibility(View.VISIBLE);
                image_photo_save.setChecked(true);

                image_profile_save.setVisibility(View.GONE);
                image_cam_save.setVisibility(View.GONE);
                image_talk_save.setVisibility(View.GONE);
                image_profile_save.setChecked(false);
                image_cam_save.setChecked(false);
                image_talk_save.setChecked(false);
            }
            if("more".equals(image_check_type)) {
                image_profile_save.setVisibility(View.VISIBLE);
                image_cam_save.setVisibility(View.VISIBLE);
                image_talk_save.setVisibility(View.VISIBLE);

                image_profile_save.setChecked(true);
                image_cam_save.setChecked(true);
                image_talk_save.setChecked(true);
                image_photo_save.setChecked(false);

                image_photo_save.setVisibility(View.GONE);
            }

            // Checking a save box clears delete; unchecking it changes nothing else, and the same
            // holds for the three listeners below.
            image_profile_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox)v).isChecked();

                    if(checked)
                        image_delete.setChecked(false);
                }
            });
            image_cam_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();

                    if(checked)
                        image_delete.setChecked(false);
                }
            });
            image_talk_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();

                    if(checked)
                        image_delete.setChecked(false);
                }
            });
            image_photo_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();

                    if(checked)
                        image_delete.setChecked(false);
                }
            });

            // Checking delete clears all four save boxes, so a confirm with delete set never
            // saves.
            image_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();

                    if(checked) {
                        image_profile_save.setChecked(false);
                        image_cam_save.setChecked(false);
                        image_talk_save.setChecked(false);
                        image_photo_save.setChecked(false);
                    }
                }
            });


        }
    }

    /*
    * 버튼(취소, 보기, 확인) 클릭 시
    * */
    public ElegantActionListeners actionListener = new ElegantActionListeners() {


        // Dialog cancel event; unlike the cancel button, it reports result "cancel" with
        // RESULT_OK.
        @Override
        public void onCancelListener(DialogInterface dialogInterface) {
            DLog.d(DEBUG_TAG, "onCancelListener");

            dialog.dismiss();

            Intent intent = getIntent();
            intent.putExtra("result","cancel");
            setResult(RESULT_OK, intent); // 결과를 저장하고 돌아감.
            finish();
            overridePendingTransition(R.anim.hold, R.anim.fade);

        }

        /*
        * 취소 클릭
        * */
        @Override
        public void onPositiveListener(ElegantDialog dialog) {
            // Cancel button: it finishes without setResult, so the caller gets RESULT_CANCELED.
            DLog.d(DEBUG_TAG, "onPositiveListener");

            PhotoSaveActivity.this.dialog.dismiss();
            PhotoSaveActivity.this.overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }

        /*
        * 보기 클릭
        * */
        @Override
        public void onNegativeListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "onNegativeListener");

            // The thum_ thumbnail URL, passed to the viewer as a full URL under "file_name"; the
            // viewer strips "thum/thum_" and shows the original image.
            String userImg = superApp.WEB_IP_PORT + "/upload/talk/" + superApp.myUserId + "/thum/thum_" + file_name;

            PhotoSaveActivity.this.dialog.dismiss();

            // The viewer starts before this activity finishes, so the caller gets RESULT_CANCELED
            // and the viewer is left on screen.
            Intent intent = new Intent(mContext, PhotoViewActivity.class);
            intent.putExtra("user_id", superApp.myUserId);
            intent.putExtra("file_name", userImg);
            mContext.startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);

            finish();
        }


        /*
        * 확인 클릭
        * */
        @Override
        public void onGotItListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "#### onGotItListener");

            // The dialog is dismissed before the request, so while the reply is awaited no dialog
            // is shown, and a failure leaves only the handler's toast.
            PhotoSaveActivity.this.dialog.dismiss();

            // Delete takes precedence over any save box.
            if(image_delete.isChecked()) {
                deleteImg(seq);
            }
            else {
                // Shown as soon as the request starts, before the server answers.
                Toast.makeText(mContext, "이미지 등록!!", Toast.LENGTH_SHORT).show();

                DLog.d(DEBUG_TAG, "image_photo_save : " + image_photo_save.isChecked());
                DLog.d(DEBUG_TAG, "image_cam_save : " + image_cam_save.isChecked());
                DLog.d(DEBUG_TAG, "image_talk_save : " + image_talk_save.isChecked());
                DLog.d(DEBUG_TAG, "image_profile_save : " + image_profile_save.isChecked());
                // The photo box posts the image as a new photo talk with empty contents; otherwise
                // updateImg gets every flag as "true" or "false", e.g. with only cam checked
                // image_cam_save is "true" and the rest "false". Both calls pass 200, the code the
                // handler's save branch checks.
                if(image_photo_save.isChecked()) {

                    DLog.d(DEBUG_TAG, "#### onActivityResult user_img1 : " + file_name);

                    HashMap<String, String> param = new HashMap<>();
                    String userTalkWriteUrl = "";
                    userTalkWriteUrl = superApp.WEB_IP_PORT + "/" + "api/talk/photoTalkWrite.do";

                    param.put("user_id", superApp.myUserId);
                    param.put("contents", "");
                    param.put("user_file", file_name);

                    Nao nao = new Nao(handler, userTalkWriteUrl, mContext, 200, true);
                    nao.execute(param);
                }
                else {

                    DLog.d(DEBUG_TAG, "#### onActivityResult user_img2 : " + file_name);

                    String userImgUpdate = superApp.WEB_IP_PORT + "/" + "api/talk/updateImg.do";

                    HashMap<String, String> param = new HashMap<>();
                    param.put("user_id", superApp.myUserId);
                    param.put("user_file", file_name);
                    param.put("image_profile_save", image_profile_save.isChecked()+"");
                    param.put("image_cam_save", image_cam_save.isChecked()+"");
                    param.put("image_talk_save", image_talk_save.isChecked()+"");
                    // Always "false" here, since this branch runs only when the photo box is
                    // unchecked.
                    param.put("image_photo_save", image_photo_save.isChecked()+"");

                    Nao nao = new Nao(handler, userImgUpdate, mContext, 200, true);
                    nao.execute(param);
                }
            }

        }


    };

    /*
    * 이미지 DB에서 삭제
    * */
    public void deleteImg(String seq) {
        // Sends {"clientPara":{"seq":seq}} to deleteMyPhoto.json, and 100 matches the handler's
        // delete branch. An exception is only printed, which leaves the activity open with its
        // dialog already dismissed.
        try {
            String url = superApp.WEB_IP_PORT + "/api/talk/deleteMyPhoto.json";

            JSONObject object = new JSONObject();
            JSONObject clientParamObj = new JSONObject();

            clientParamObj.put("seq", seq);
            object.put("clientPara", clientParamObj);
            NaoJson sendTalkJson = new NaoJson(handler, url, mContext, false, 100);
            sendTalkJson.execute(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        DLog.d(DEBUG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Logged after super.finish, so every path that closes the screen shows up here.
        DLog.d(DEBUG_TAG, "finish");
    }

}
