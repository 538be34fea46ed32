/*
 * Shows the refund screen: on creation it asks the server for the refund terms text and places it
 * under the consent checkbox, and its four buttons open the refund history, refund request, point
 * list and star list screens. The request made in getData is answered through handler, whose case
 * 100 matches the code given to Nao, so the terms text view has to be bound before getData runs.
 * The history and request buttons are refused when superApp.myUserSex equals "남", and the request
 * button also needs the consent box ticked.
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
import android.widget.CheckBox;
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

public class RefundActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String DEBUG_TAG = "##RefundActivity";

    private Context mContext;

    private TopApplication superApp;

    private CheckBox bank_yk; //환급신청 약관 동의여부
    private TextView bank_yk_txt; //환급신청 약관 들어갈 TEXT



    /**
     * Built with the no-argument Handler constructor on the thread that creates the activity, so
     * handleMessage runs on the main thread and may update views directly.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG,"handler : "+msg);

            switch (msg.what) {
                case 100 :
                    // The reply text is parsed as a JSON object holding a nested "Result" object,
                    // which carries both the isSuccess flag and the terms under "yk".
                    JSONObject jsonMain  	= (JSONObject) JSONValue.parse( msg.obj.toString( ));
                    JSONObject jsonResult  	= (JSONObject)jsonMain.get("Result");

                    // Only an isSuccess of "01" fills in the terms; any other value shows an error
                    // toast and leaves bank_yk_txt as the layout set it.
                    if( "01".equals( jsonResult.get("isSuccess").toString() ) ) {
                        String yk = jsonResult.get("yk").toString();
                        bank_yk_txt.setText( yk );

                    } else {
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.refund);
        mContext = this;
        superApp = (TopApplication) getApplicationContext();
        // Block screenshots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Toolbar toolbar = (Toolbar)findViewById(R.id.refund_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("별 환급신청");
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

        BootstrapButton user_money_btn = findViewById(R.id.user_money_btn);
        user_money_btn.setOnClickListener(this);
        BootstrapButton user_bank_btn = findViewById(R.id.user_bank_btn);
        user_bank_btn.setOnClickListener(this);
        BootstrapButton user_point_list_btn = findViewById(R.id.user_point_list_btn);
        user_point_list_btn.setOnClickListener(this);
        BootstrapButton user_star_list_btn = findViewById(R.id.user_star_list_btn);
        user_star_list_btn.setOnClickListener(this);

        // Both views are bound before getData is called, because the reply handled in case 100
        // writes into bank_yk_txt.
        bank_yk = findViewById(R.id.bank_yk); //환급신청 약관 동의등록 여부
        bank_yk_txt = findViewById(R.id.bank_yk_txt); //환급신청 약관동의 물어보는 텍스트박스

       //약관TEXT 가져오기
        getData();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_money_btn: //환급신청 내역
                DLog.d(DEBUG_TAG, "#### user_money_btn Click");
                // The literal is compared first, so a null myUserSex falls to the else branch and
                // the screen opens; the same check guards the request button below.
                if("남".equals(superApp.myUserSex)){
                    Toast.makeText(mContext, "여성만 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(mContext, MoneyActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade, R.anim.hold);
                }
                break;

            case R.id.user_bank_btn: //환급신청 하기

                DLog.d(DEBUG_TAG, "#### user_bank_btn Click");
                if("남".equals(superApp.myUserSex)){
                    Toast.makeText(mContext, "여성만 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                }else {
                    // The checkbox is read only at click time, so unticking it after consenting
                    // blocks the next press.
                    if( bank_yk.isChecked( ) == true ) {

                        Intent intent = new Intent( mContext, MoneyWriteActivity.class );
                        startActivity(intent);
                        overridePendingTransition( R.anim.fade, R.anim.hold );
                    } else {
                        Toast.makeText(mContext, "환급에 필요한 개인정보 수집 및 활용에 동의 하세요", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            // The point list and star list buttons skip the myUserSex check and open for every
            // user.
            case R.id.user_point_list_btn:

                DLog.d(DEBUG_TAG, "#### user_money_btn Click");

                Intent intent = new Intent(mContext, PointListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade, R.anim.hold);


                break;

            case R.id.user_star_list_btn:

                DLog.d(DEBUG_TAG, "#### user_money_btn Click");
                Intent intent2 = new Intent(mContext, StarListActivity.class);
                startActivity(intent2);
                overridePendingTransition(R.anim.fade, R.anim.hold);

                break;


        }
    }

    private void getData( ) {

        String url = new StringBuilder( )
                .append("http://talk-server.example:8080/")
                .append("api/talk/yk.do")
                .toString( );

        // The request carries only the "mode" parameter; the raw HashMap is passed inside a
        // one-element array to execute.
        HashMap params = new HashMap( );
        params.put("mode" , "yk3");

        // The handler and code 100 tie the reply to the case in handleMessage that fills
        // bank_yk_txt.
        Nao nao = new Nao( handler, url, mContext, 100, true );
        nao.execute( new HashMap[]{ params, } );
    }

    /**
     * Overridden only to log before the normal finish; the toolbar's navigation button also ends
     * up here.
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
