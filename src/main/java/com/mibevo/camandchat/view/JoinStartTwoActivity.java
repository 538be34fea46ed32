/*
 * Shows a consent screen whose body text is fetched from the server when the screen opens.
 * onCreate sets up the toolbar, the two buttons and the text view, then calls getData. getData
 * sends a request through Nao tagged with code 100. The response comes back to the handler, which
 * writes the returned "yk" text into joinYkView. The yes button opens JoinActivity and closes this
 * screen; the no button and the toolbar's up arrow just close it.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JoinStartTwoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String DEBUG_TAG = "##JoinStartTwoActivity";

    private Context mContext;
    private TopApplication superApp;

    private BootstrapButton join_no_btn;
    private BootstrapButton join_yes_btn;

    private TextView joinYkView;

    /**
     * Receives the Nao response from getData. A what of 100 matches the code passed there, and
     * msg.obj's string form is parsed as JSON holding a "Result" object.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 100) {
                JSONObject json = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject)json.get("Result");
                // Only an isSuccess of "01" fills the text; any other value shows the error toast
                // and leaves joinYkView unchanged.
                if("01".equals(jsonResult.get("isSuccess").toString())){
                    String ykStr = jsonResult.get("yk").toString();
                    joinYkView.setText(ykStr);

                } else {
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_start);

        mContext = this;
        // The application object supplies the toolbar text and action bar colors used below.
        superApp = (TopApplication) getApplicationContext();

        //FLAG_SECURE 속성을 부여하면 화면 캡처와 녹화가 차단됩니다.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.join_start_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("개인정보 수집,이용 동의");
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

        join_no_btn = (BootstrapButton) findViewById(R.id.join_no_btn);
        join_no_btn.setOnClickListener(this);
        join_yes_btn = (BootstrapButton) findViewById(R.id.join_yes_btn);
        join_yes_btn.setOnClickListener(this);

        // The view must be found before getData runs, because the handler writes into it when the
        // response arrives.
        joinYkView = (TextView) findViewById(R.id.join_yk_text);

        getData();
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons registered above send clicks here.
        switch (v.getId()) {
            case R.id.join_no_btn: {
                finish();

                break;
            }
            case R.id.join_yes_btn: {
                // The screen finishes after starting JoinActivity, so pressing back from the join
                // form does not return to this consent page.
                startActivity(new Intent(this.mContext, JoinActivity.class));
                overridePendingTransition(R.anim.fade, R.anim.hold);
                finish();

                break;
            }
        }
    }

    /**
     * Sends the single parameter mode=yk2 and tags the request with 100, the code the handler
     * checks.
     */
    private void getData() {

        String sendUrl = new StringBuilder().append("http://app.example:8080/").append("api/talk/yk.do").toString();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mode", "yk2");

        new Nao(handler, sendUrl, mContext, 100).execute(params);
    }

    /**
     * Only logs, then finishes as usual.
     */
    @Override
    public void finish() {
        DLog.d(DEBUG_TAG, "#### finish");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
