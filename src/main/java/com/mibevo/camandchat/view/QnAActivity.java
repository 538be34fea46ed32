/*
 * Shows the user's question-and-answer thread and lets them post a new question. The list is a
 * ListActivity backed by mDataList through QnAAdapter; onResume clears it and calls getData, whose
 * NaoJson reply arrives on the handler as code 100 and refills the list. Sending goes through
 * sendMsg and Nao with code 200, and the handler answers that code by clearing and fetching the
 * whole list again, so a posted question appears only once the server returns it. Leaving asks for
 * confirmation, and finish clears the shared ROOM_KEY.
 */
package com.mibevo.camandchat.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.QnAAdapter;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class QnAActivity extends ListActivity implements View.OnClickListener{

    private static final String DEBUG_TAG = "##QandaActivity";
    private TopApplication superApp;

    private ArrayList<HashMap> mDataList;
    private QnAAdapter qnaAdapter;

    private Context mContext;

    private String nowTime = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before the content view is set, which is why it comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qna);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = ((TopApplication) getApplicationContext());
        mContext = this;

        /******************/
        BootstrapButton btn = (BootstrapButton) findViewById(R.id.qna_send_btn);
        btn.setOnClickListener(this);

        mDataList = new ArrayList<>();
        // The adapter keeps this same list reference, so the handler's changes to mDataList are
        // what it displays.
        qnaAdapter = new QnAAdapter(this, R.layout.qna_row, mDataList);
        setListAdapter(qnaAdapter);

    }

    @Override
    public void onResume() {
        DLog.d(DEBUG_TAG, "########## onResume()");

        // The list is cleared first, and getData's reply refills mDataList. Notifying right away
        // shows an empty list until the reply arrives.
        mDataList.clear();
        getData();
        qnaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /*******************************************/
    /* 데이타 가져오기 */

    private void getData(){
        try {
            JSONObject send = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = TopApplication.SERVER_URL + "api/talk/qandaList.json";

            clientPara.put("user_id", superApp.myUserId);

            send.put("clientPara", clientPara);

            // 100 is the what code the handler treats as the list reply.
            new NaoJson(handler, url, (Context) mContext, false, 100).execute(send);

        } catch (Exception e) {

        }
    }

    /*******************************************/
    @SuppressWarnings("unchecked")
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == 100) { // qna list

                JSONObject json = (JSONObject) JSONValue.parse(msg.obj.toString());
                // An unparseable reply or one without Result leaves isSuccess as "", which leads
                // to the error toast instead of an exception.
                JSONObject Result = json == null ? null : (JSONObject) json.get("Result");

                String isSuccess = Result == null ? "" : String.valueOf(Result.get("isSuccess"));

                if ("01".equals(isSuccess)) {

                    JSONArray result = (JSONArray) Result.get("result");
                    // Clearing again here means each successful reply replaces the list instead of
                    // appending to what is already shown.
                    mDataList.clear();

                    for (int ii = 0; ii < result.size(); ii++) {
                        JSONObject item = (JSONObject) result.get(ii);

                        DLog.d(DEBUG_TAG, "## name : " + item.get("user_name"));
                        DLog.d(DEBUG_TAG, "## user_id : " + item.get("user_id"));

                        HashMap map = new HashMap();
                        map.put("question", item.get("question"));
                        map.put("answer", item.get("answer"));
                        map.put("read_yn", item.get("read_yn"));
                        map.put("question_date", item.get("question_date"));
                        map.put("answer_date", item.get("answer_date"));

                        mDataList.add(map);
                        // The adapter is notified once for each added row.
                        qnaAdapter.notifyDataSetChanged();

                    }
                } else {
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }

                DLog.e(DEBUG_TAG, "mDataList : " + mDataList.size());

            } else if (msg.what == 200) { // q 저장

                // After a question is saved, the whole thread is fetched again rather than adding
                // the new question locally.
                mDataList.clear();
                getData();

            } else if (msg.what == 300) {
                // no action
            } else {
                // Any code other than 100, 200 or 300 is taken as a connection error.
                Toast.makeText(mContext, "서버연결에러~", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.qna_send_btn){

            Log.d(DEBUG_TAG, "qna_send_btn click");

            EditText et = (EditText) findViewById(R.id.qna_message_txt);
            String msg = et.getText().toString();

            // Only an exactly empty string is rejected; a message made of spaces is still sent.
            if("".equals(msg)){
                Toast.makeText(mContext, "메세지를 입력 하세요!!", Toast.LENGTH_SHORT).show();
            }else{

                sendMsg(msg);
                // The input is cleared as soon as the request is dispatched, before the server
                // answers.
                et.setText("");
                DLog.e(DEBUG_TAG, "send msg list");
            }
        }
    }

    public void sendMsg(String msg){

        try {
            DLog.d(DEBUG_TAG, "sendMsg :"+msg);
            nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");

            String url = superApp.SERVER_URL + "api/talk/insertQna.do";

            HashMap map = new HashMap();
            map.put("user_id", superApp.myUserId);
            map.put("question", msg);
            // Code 200 makes the handler reload the list once the insert reply arrives.
            new Nao(handler, url, this, 200, false).execute(map);

        }catch (Exception e){
            // Any exception while building or starting the request is only logged, and the list is
            // not reloaded.
            Log.e(DEBUG_TAG, "send msg error : " + e.getMessage() );
        }

    }

    @Override
    protected void onDestroy() {
        Log.d(DEBUG_TAG, "#### onDestroy");
        super.onDestroy();
    }

    @Override
    public void finish() {
        Log.d(DEBUG_TAG, "#### finish");
        // ROOM_KEY in the shared application state is reset each time this screen finishes,
        // including after the back-button confirmation.
        superApp.ROOM_KEY = "";
        super.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never closes the screen directly; only the
        // positive button finishes it, and the negative button just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage("Q&A 종료")
                .setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).setNegativeButton("취소", null).show();
    }
}
