/*
 * Collects a score for another user and sends it to the server. onCreate reads the target's id and
 * name from intent extras and setDialog shows a dialog holding a ColorRatingBar with a single
 * confirm button. Confirming, or cancelling the dialog with a score picked, calls setScore, which
 * posts the ids and score as JSON through NaoJson; the reply arrives at handler, which toasts the
 * outcome, dismisses the dialog and finishes. Without a score the user is prompted and the dialog
 * stays up; the back key leaves without sending.
 */
package com.mibevo.camandchat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

import hyogeun.github.com.colorratingbarlib.ColorRatingBar;

import org.json.simple.JSONObject;

@SuppressLint("LongLogTag")
public class CamScoreActivity extends Activity {
    private static final String DEBUG_TAG = "##CamScoreActivity";
    private Context mContext;
    private TopApplication superApp;
    private String to_user_id, to_user_name;
    /**
     * Receives the NaoJson reply. Code 100 is read as the score reply and any other code as
     * failure; every path dismisses the dialog and finishes, so one submission ends the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : "+msg);
            if (msg.what == 100) {
                String isSuccess = Util.jsonParser(msg.obj.toString(),
                        "Result", "isSuccess");

                // Success is the string "01" in Result.isSuccess; any other value shows the error
                // toast.
                if ("01".equals(isSuccess)) {
                    Toast.makeText(mContext, "저장되었습니다!!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "등록오류", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
                finish();
            } else{
                Toast.makeText(mContext, "등록오류", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                finish();
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cam_score);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        superApp = (TopApplication)getApplicationContext();
        mContext = this;

        // Both extras must be present, since getExtras() is dereferenced directly and yields null
        // when the intent has no extras.
        to_user_id = getIntent().getExtras().getString("to_user_id");
        to_user_name = getIntent().getExtras().getString("to_user_name");

        dialog = new ElegantDialog(mContext);
        setDialog();

    }
    private ElegantDialog dialog;
    private ColorRatingBar cam_user_score;
    /**
     * Builds and shows the rating dialog titled with the target's name and keeps only the confirm
     * button. cam_user_score is looked up only when the title icon view exists, and both listener
     * paths below read it.
     */
    public void setDialog(){
        final Drawable topIcon = getResources().getDrawable(R.drawable.ranking);
        dialog = new ElegantDialog(mContext);
        dialog.setTitleIcon(topIcon)
                .setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
                .setBackgroundTopColor(Color.parseColor("#5586EB"))
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.cam_score_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();
        if(dialog.getTitleIconView() != null) {
            dialog.getTitleTextView().setText(to_user_name);

            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.send_36dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getGotItButtonTextView().setText("확인");
            dialog.getNegativeButtonIconView().setVisibility(View.GONE);
            dialog.getNegativeButtonTextView().setVisibility(View.GONE);
            dialog.getPositiveButtonIconView().setVisibility(View.GONE);
            dialog.getPositiveButtonTextView().setVisibility(View.GONE);

            cam_user_score = dialog.getCustomView().findViewById(R.id.cam_user_score);

        }

    }

    /**
     * Confirm and cancel share the same rule: no score means a prompt, a score means an immediate
     * submission.
     */
    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        @Override
        public void onPositiveListener(ElegantDialog elegantDialog) {
            DLog.d(DEBUG_TAG, "onPositiveListener");
        }

        @Override
        public void onNegativeListener(ElegantDialog elegantDialog) {
            DLog.d(DEBUG_TAG, "onNegativeListener");
        }

        @Override
        public void onGotItListener(ElegantDialog elegantDialog) {
            DLog.d(DEBUG_TAG, "####onGotItListener");

            // A rating of 0 or below means no score was picked, so the user is prompted instead of
            // sending.
            float rating = cam_user_score.getRating();
            DLog.d(DEBUG_TAG, "##### rating : "+rating);
            if(rating <= 0){
                Toast.makeText(mContext, "매너 점수를 선택해 주세요!!", Toast.LENGTH_SHORT).show();
            } else{
                setScore(rating);

            }
        }

        @Override
        public void onCancelListener(DialogInterface dialogInterface) {
            DLog.d(DEBUG_TAG, "onCancelListener");
            // Touch outside is disabled, so this runs on a cancel such as the back key inside the
            // dialog. With a score it still submits; without one the dialog is shown again so the
            // screen is not left blank.
            float rating = cam_user_score.getRating();
            DLog.d(DEBUG_TAG, "##### rating : "+rating);
            if(rating <= 0){
                Toast.makeText(mContext, "매너 점수를 선택해 주세요!!", Toast.LENGTH_SHORT).show();
                if(dialog != null){
                    dialog.show();
                }
            } else{
                setScore(rating);
            }

        }
    };

    /**
     * The score is sent as its float text, for example 3.5 becomes "3.5". The handler is passed
     * along with 100, the code its success branch checks.
     */
    public void setScore(float rating){
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = "http://chat-server.example:8080/"
                    + "api/talk/insertScore.json";
            clientPara.put("user_id", superApp.myUserId);
            clientPara.put("to_user_id", to_user_id);
            clientPara.put("to_user_score", rating+"");
            jsonObject.put("clientPara", clientPara);
            NaoJson naoJson = new NaoJson(handler, url, mContext, true, 100);
            naoJson.execute(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void finish() {
        super.finish();
        DLog.d(DEBUG_TAG, "finish");
    }
    /**
     * Leaves without submitting; the dialog is dismissed first so it does not outlive the
     * activity's window.
     */
    @Override
    public void onBackPressed() {
        DLog.d(DEBUG_TAG, "onBackPressed");
        if(dialog != null){
            dialog.dismiss();
        }
        finish();
    }
}
