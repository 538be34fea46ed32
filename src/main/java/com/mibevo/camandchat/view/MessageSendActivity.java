/*
 * Shows a send-message dialog addressed to the user given by the to_user_id and to_user_name
 * extras. onCreate builds and shows an ElegantDialog, then starts two asynchronous loads. getPoint
 * fetches the current user's point balance through Retrofit. getBlackList asks for block status;
 * its handler reply (200) triggers getMyBlackList, whose reply arrives as 300. When the send
 * button is pressed, onGotItListener checks these flags, superApp.isBlock, the user's sex and,
 * through checkPoint, the loaded balance. It then calls sendMessage, whose reply (100) saves the
 * message to the local database and remembers its text under "myEndMsg" to prefill the next
 * dialog.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.google.gson.JsonObject;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;
import com.preference.PowerPreference;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MessageSendActivity extends Activity {

    private static final String DEBUG_TAG = "##MessageSendActivity";

    private Context mContext;
    private String to_user_id;
    private String to_user_name;
    /**
     * Balance as a string, filled only by a successful getPoint callback; while it is null,
     * checkPoint refuses to send.
     */
    private String point;
    private ElegantDialog dialog;
    private EditText msg_write_str;

    /**
     * Set from the 200 reply, which is the query with to_user_id as user_id and the current user
     * as black_user_id. It is true when isSuccess is "01".
     */
    private boolean isBlackList = false;
    /**
     * Set from the 300 reply, which is the same query with the two ids swapped.
     */
    private boolean isMyBlackList = false;

    private TopApplication superApp;

    /**
     * Dispatches on msg.what. 100 is the sendMessage reply, 200 the getBlackList reply, and 300
     * the getMyBlackList reply.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : " + msg);

            if (msg.what == 100) {

                String rtnYn = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                // Only "00" takes the failure path. There errorCode picks the toast, and then the
                // dialog and activity close. Any other isSuccess value is handled as a sent
                // message.
                if ("00".equals(rtnYn)) {
                    String errCode = Util.jsonParser(msg.obj.toString(), "Result", "errorCode");
                    if ("0002".equals(errCode)) {
                        Toast.makeText(mContext, "탈퇴한 회원 입니다", Toast.LENGTH_SHORT).show();
                    } else if ("0003".equals(errCode)) {
                        Toast.makeText(mContext, "차단 상태인 회원 입니다", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                    finish();

                } else {

                    String messageKey = Util.jsonParser(msg.obj.toString(), "Result", "message_key");
                    String memo = Util.jsonParser(msg.obj.toString(), "Result", "memo");

                    // Builds the local copy of the sent message as type 1, from the current user
                    // to to_user_id. message_key and memo come from the server reply, and the
                    // timestamp is taken now.
                    ChatMsgVo chatVo = new ChatMsgVo();
                    chatVo.setMessage_key(messageKey);
                    chatVo.setType((byte) 1);
                    chatVo.setMemo(memo);
                    chatVo.setFrom_user_id(superApp.myUserId);
                    chatVo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    chatVo.setTo_user_id(to_user_id);

                    superApp.mDbManager.setMessage(chatVo);

                    finish();
                    Toast.makeText(mContext, "쪽지 전송 완료", Toast.LENGTH_SHORT).show();
                    // onCreate reads this key to prefill the text field the next time the dialog
                    // opens.
                    PowerPreference.getDefaultFile().putString("myEndMsg", memo);
                    dialog.dismiss();

                    finish();
                }

            } else if (msg.what == 200) {

                String rtnYn = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                if ("01".equals(rtnYn)) {
                    isBlackList = true;
                } else {
                    isBlackList = false;
                }
                // Starting the second query only after the first reply keeps the two block checks
                // in order; the 300 reply ends the chain.
                getMyBlackList();
            } else if (msg.what == 300) {
                String rtnYn = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if ("01".equals(rtnYn)) {
                    isMyBlackList = true;
                } else {
                    isMyBlackList = false;
                }
            }
        }
    };

    /**
     * Handles the dialog buttons. The positive button is hidden in onCreate, and its callback only
     * logs.
     */
    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        @Override
        public void onPositiveListener(ElegantDialog elegantDialog) {
            DLog.d(DEBUG_TAG, "onPositiveListener");

        }

        @Override
        public void onNegativeListener(ElegantDialog elegantDialog) {
            DLog.d(DEBUG_TAG, "onNegativeListener");

            dialog.dismiss();
            MessageSendActivity.this.overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }

        @Override
        public void onGotItListener(ElegantDialog elegantDialog) {

            DLog.d(DEBUG_TAG, "####onGotItListener");
            DLog.d(DEBUG_TAG, "superApp.isBlock : " + superApp.isBlock);

            String msgStr = Util.trim(msg_write_str.getText().toString());

            // These warnings do not return, so the checks below still run after them.
            if (isBlackList) {
                Toast.makeText(mContext, "상대가 차단 했습니다!!", Toast.LENGTH_SHORT).show();
            }

            if(isMyBlackList){
                Toast.makeText(mContext,"내가 차단 했습니다!!",Toast.LENGTH_SHORT).show();
            }

            // When superApp.isBlock is set, a toast is shown and the activity closes without
            // sending.
            if (!superApp.isBlock) {
                // For "남", checkPoint must pass before the text is checked. For "여", only
                // non-empty text is required. Any other myUserSex value sends nothing.
                if ("남".equals(superApp.myUserSex)) {

                    if (checkPoint()) {

                        if ("".equals(msgStr)) {
                            Toast.makeText(mContext, "내용을 입력 하세요", Toast.LENGTH_SHORT).show();
                        } else {

                            sendMessage(msgStr);

                        }
                    }

                } else if ("여".equals(superApp.myUserSex)) {

                    if ("".equals(msgStr)) {
                        Toast.makeText(mContext, "내용을 입력 하세요", Toast.LENGTH_SHORT).show();
                    } else {

                        sendMessage(msgStr);
                    }
                }
            } else {
                Toast.makeText(mContext, "차단 상태인 회원 입니다", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // Cancelling the dialog is treated like the negative button: dismiss it, play the reverse
        // animation and close.
        @Override
        public void onCancelListener(DialogInterface dialogInterface) {

            DLog.d(DEBUG_TAG, "onCancelListener");
            dialog.dismiss();
            MessageSendActivity.this.overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_send);

        //FLAG_SECURE 속성을 부여하면 녹화프로그램에서 녹화가 안되도록 할 수 있습니다.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = (TopApplication) getApplicationContext();
        mContext = this;
        // The starting intent must carry extras, since getExtras returns null without them and the
        // getString call would throw.
        to_user_id = getIntent().getExtras().getString("to_user_id");
        to_user_name = getIntent().getExtras().getString("to_user_name");

        Drawable drawable = getResources().getDrawable(R.drawable.message_36dp);

        // The dialog is shown at once. setCanceledOnTouchOutside(false) means a tap outside the
        // dialog does not close it.
        dialog = new ElegantDialog(mContext);
        dialog
                .setTitleIcon(drawable)
                .setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
                .setBackgroundTopColor(Color.parseColor("#5586EB"))
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.message_send_dialog)
                .setCornerRadius(50f)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();

        // The custom view's widgets, including msg_write_str, are looked up only inside this
        // block.
        if (dialog.getTitleIconView() != null) {
            dialog.getTitleTextView().setText("메세지 전송");

            msg_write_str = (EditText) dialog.getCustomView().findViewById(R.id.msg_write_str);
            msg_write_str.requestFocus();

            TextView userMsgPoint = (TextView) dialog.getCustomView().findViewById(R.id.user_msg_point);
            TextView userMsgNotice = (TextView) dialog.getCustomView().findViewById(R.id.user_msg_notice);

            // Only "남" users see the point cost notice, which includes the OUT_POINT amount.
            if ("남".equals(superApp.myUserSex)) {
                userMsgPoint.setVisibility(View.VISIBLE);
                userMsgNotice.setVisibility(View.VISIBLE);
                userMsgPoint.setText("메세지 전송은 기본 " + superApp.OUT_POINT + " 포인트가 차감 됩니다.");
                userMsgNotice.setText("*메세지 전송시 차감되는 위 포인트는 상대의 응답 여부와 상관 없이 차감되며 환불되지 않습니다. 메세지 전송시 이에 동의함으로 간주됩니다.");
            } else {
                userMsgPoint.setVisibility(View.GONE);
                userMsgNotice.setVisibility(View.GONE);
            }

            // Prefills the text field with the last memo sent successfully, if one is stored.
            if(!"".equals(Util.trim( PowerPreference.getDefaultFile().getString("myEndMsg")))){
                msg_write_str.setText(Util.trim( PowerPreference.getDefaultFile().getString("myEndMsg")));
            }

            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.send_36dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getGotItButtonTextView().setText("전송");

            dialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            dialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getNegativeButtonTextView().setText("취소");

            dialog.getPositiveButtonIconView().setVisibility(View.GONE);
            dialog.getPositiveButtonTextView().setVisibility(View.GONE);
        }

        // Both calls return before their results arrive, so point and the block flags may still be
        // unset when the user first presses send.
        getPoint();
        getBlackList();
    }

    private void getPoint() {

        // The scalars converter is registered first, so it takes precedence for plain String
        // bodies, while Gson handles the JsonObject request and response types.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService naoService = retrofit.create(NaoService.class);

        // clientPara
        JSONObject json = new JSONObject();
        // Sent as the JSON string {"clientPara":{"user_id":...}}.
        json.put("user_id", superApp.myUserId);

        JSONObject json2 = new JSONObject();
        json2.put("clientPara", json);

        Call<JsonObject> call = naoService.getPoint(json2.toString());

        call.enqueue(new Callback<JsonObject>() {

            // 성공시 실행되는 callback 메소드
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {

                    JsonObject body = response.body();
                    if (body != null) {

                        DLog.d(DEBUG_TAG, "======================================");

                        // The Gson body is turned back into text and reparsed with json-simple to
                        // read Result.isSuccess and Result.point.
                        JSONObject json = (JSONObject) JSONValue.parse(String.valueOf(body));
                        JSONObject jsonResult = (JSONObject) json.get("Result");

                        if ("01".equals(jsonResult.get("isSuccess").toString())) {
                            point = jsonResult.get("point").toString();
                        }
                    }
                }
            }

            // JSON 변환 실패 및 네트워크 실패시 실행되는 callback 메소드
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
                // A network or conversion failure closes the dialog but leaves the activity open.
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    /**
     * Posts the message with user_bbs_point fixed at "0" and point_user_id set to the recipient.
     * The reply arrives on the handler tagged 100.
     */
    private void sendMessage(String msgStr) {

        String sendUrl = new StringBuilder().append("http://app.example:8080/").append("api/talk/messageWrite.do").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", superApp.myUserId);
        params.put("from_user_id", superApp.myUserId);
        params.put("from_user_sex", superApp.myUserSex);
        params.put("to_user_id", to_user_id);
        params.put("to_user_name", to_user_name);
        params.put("memo", msgStr);
        params.put("user_bbs_point", "0");
        params.put("point_user_id", to_user_id);

        new Nao(handler, sendUrl, MessageSendActivity.this, 100, true).execute(params);
    }

    /**
     * 차단 목록
     *
     */
    public void getBlackList() {

        // Builds {"clientPara":{"user_id":to_user_id,"black_user_id":myUserId}} and sends it
        // through NaoJson tagged 200.
        try {

            final JSONObject jo = new JSONObject();
            JSONObject j = new JSONObject();

            String strServer = new StringBuilder().append("http://app.example:8080/").append("api/talk/getBlackList.json").toString();

            j.put("user_id", to_user_id);
            j.put("black_user_id", superApp.myUserId);

            jo.put("clientPara", j);

            new NaoJson(handler, strServer, this, false, 200).execute(jo);

        } catch (Exception e) {

        }

    }

    /**
     * Same request with the ids swapped, tagged 300; it is started only from the handler's 200
     * branch.
     */
    public void getMyBlackList() {

        try {

            final JSONObject jo = new JSONObject();
            JSONObject j = new JSONObject();

            String strServer = new StringBuilder().append("http://app.example:8080/").append("api/talk/getBlackList.json").toString();

            j.put("user_id", superApp.myUserId);
            j.put("black_user_id", to_user_id);

            jo.put("clientPara", j);

            new NaoJson(handler, strServer, this, false, 300).execute(jo);

        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {

        DLog.e(DEBUG_TAG, "####onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Returns false when point is not loaded yet. For example, point "30" against OUT_POINT "50"
     * gives 30 < 50, so PointCheckActivity opens with both values, this activity finishes, and the
     * result is false. With point "50", the balance is not below the cost, so the result is true.
     */
    public boolean checkPoint() {

        boolean isPoint = true;

        if (point == null) {
            return false;
        }

        // Both values must be decimal integer strings, because Integer.parseInt throws
        // NumberFormatException on anything else.
        int outPoint = Integer.parseInt(superApp.OUT_POINT);
        DLog.e(DEBUG_TAG, "outPoint : " + outPoint);
        DLog.e(DEBUG_TAG, "point : " + point);

        if (Integer.parseInt(point) < outPoint) {
            Intent intent = new Intent(mContext, PointCheckActivity.class);
            intent.putExtra("point", point);
            intent.putExtra("out_point", "" + outPoint);
            startActivity(intent);
            finish();
            isPoint = false;
        }

        return isPoint;
    }
}
