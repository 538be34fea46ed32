/*
 * Lets the user ask for earned stars to be paid out to a bank account. onCreate wires the form and
 * asks the server through getR how many stars can be refunded; that reply (code 100) fills the
 * balance text and either sets the slider to the whole balance or, below 10,000, disables it and
 * shows a notice. Pressing save checks each field in order, then checks the amount against the
 * fetched balance and the 10,000 minimum before posting the form (code 300). A successful post
 * returns RESULT_OK to the caller and closes with a fade; the handler and onClick share user_r and
 * user_bank_str.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapDropDown;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;

import java.util.HashMap;

import org.json.simple.JSONObject;

/***
 * 별 환급 신청 하는 곳
 */
public class MoneyWriteActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String DEBUG_TAG = "##MoneyWriteActivity";

    private Context mContext; // 현재 context
    private TopApplication superApp = null; //전역변수
    private TextView user_out_point; //갯수
    private TextView user_out_point_notice; //요 밑에 공지는 환급 가능 10000이 넘으면 감춤
    private EditText user_bank_num; //계좌번호
    private EditText user_bank_name; //예금주
    private EditText user_jumin1; //주민번호1
    private EditText user_jumin2; //주민번호2
    private EditText user_bank_addr; //주소
    private BootstrapButton user_money_save_btn; //신청하기
    private BootstrapDropDown user_bank; //은행명
    /**
     * Bank picked in the dropdown; it stays empty until an item is chosen, which is how onClick
     * tells that no bank was selected.
     */
    private String user_bank_str = "";
    /**
     * Refundable star count as the decimal string from the server; empty until a getR reply
     * succeeds, and onClick treats empty as not yet known.
     */
    private String user_r = "";
    /**
     * Won amount shown beside the count; it is the same number as user_r, parsed and turned back
     * into text, so 25000 stars shows as 25000 won.
     */
    private String user_w = "";
    private BootstrapEditText user_bank_out_point; //환급할 별
    private SeekBar seekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.money_write);

        superApp = (TopApplication) getApplicationContext();
        mContext = this;

        //캡쳐방지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        //Toolbar 설정
        Toolbar toolbar = (Toolbar) findViewById(R.id.money_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("별 환급 신청");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //뒤로
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        //위젯 setup
        user_out_point = (TextView) findViewById(R.id.user_out_point);
        user_out_point_notice = (TextView) findViewById(R.id.user_out_point_notice);
        user_bank_num = (BootstrapEditText) findViewById(R.id.user_bank_num);
        user_bank_name = (BootstrapEditText) findViewById(R.id.user_bank_name);
        user_jumin1 = (BootstrapEditText) findViewById(R.id.user_jumin1);
        user_jumin2 = (BootstrapEditText) findViewById(R.id.user_jumin2);
        user_bank_addr = (BootstrapEditText) findViewById(R.id.user_bank_addr);
        user_money_save_btn = (BootstrapButton) findViewById(R.id.user_money_save_btn);
        user_money_save_btn.setOnClickListener(this);
        user_bank_out_point = (BootstrapEditText) findViewById(R.id.user_bank_out_point);

        //슬라이더로 출금할 수량 조작하자...
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Every progress change, including the setProgress call in the handler, writes the
            // number into the amount field and moves the cursor to its end; the link runs only
            // from the slider to the field.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                user_bank_out_point.setText("" + progress);
                user_bank_out_point.setSelection(user_bank_out_point.getText().length());
            }
        });

        // Dropdown ids are used as indexes into this bank string array, so the array's order must
        // match the dropdown's items.
        final String[] items = this.getResources().getStringArray(R.array.bank);
        user_bank = (BootstrapDropDown) findViewById(R.id.user_bank);
        user_bank.setOnDropDownItemClickListener(new BootstrapDropDown.OnDropDownItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
                DLog.d(DEBUG_TAG, "bank onItemClick : " + items[id]);
                user_bank.setText(items[id]);
                user_bank_str = items[id];
            }
        });


        // The balance is fetched after the widgets are bound because the reply handler writes to
        // them.
        getR();
    }

    /***
     * 환급 가능한 별 받아오기
     */
    public void getR() {
        // Sends {clientPara: {user_id}} with code 100; onClick calls this again when the balance
        // is still unknown.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObject2 = new JSONObject();
            String url = superApp.SERVER_CHAT_URL + "api/talk/getR.json";

            jsonObject2.put("user_id", superApp.myUserId);

            jsonObject.put("clientPara", jsonObject2);

            NaoJson task = new NaoJson(handler, url, mContext, false, 100);
            task.execute(jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 핸들러
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            RequestOptions options = new RequestOptions().placeholder(R.drawable.woman);

            if (msg.what == 100) { //환급 가능한 별 가져오기
                // A reply whose isSuccess is not 01 changes nothing, so user_r stays empty and a
                // later save attempt asks for it again.
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if ("01".equals(isSuccess)) {
                    user_r = Util.jsonParser(msg.obj.toString(), "Result", "user_r");
                    // user_r must be a plain integer string, otherwise parseInt throws
                    // NumberFormatException here.
                    user_w = "" + Integer.parseInt(user_r);

                    user_out_point.setText("환급가능 별 : " + user_r + "개(" + user_w + "원)");

                    //10000개 미만이면 출금기능 막자..
                    if (Integer.parseInt(user_r) < 10000) {
                        user_out_point_notice.setVisibility(View.VISIBLE);
                        user_out_point_notice.setText("별은 10,000개(10,000원) 부터 환급 가능합니다");
                        seekBar.setEnabled(false);
                    } else {
                        user_out_point_notice.setVisibility(View.GONE);
                        seekBar.setMax(Integer.parseInt(user_r));
                        seekBar.setProgress(Integer.parseInt(user_r));
                    }
                }
            } else if (msg.what == 300) { //신청하기
                try {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    // The launching intent is returned unchanged together with RESULT_OK before
                    // the screen closes.
                    if ("01".equals(isSuccess)) { //신청 성공하면 결과를 돌려주고 이 액티비티를 닫는다
                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                        finish();
                        Toast.makeText(mContext, "환급신청완료!!", Toast.LENGTH_SHORT).show();
                    } else if ("00".equals(isSuccess)) {
                        Toast.makeText(mContext, "별이 부족 합니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "오류", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Handles only the save button. Empty-field checks run in a fixed order and stop at the first
     * empty one with its own toast; the amount is compared with the balance only when every field
     * is filled.
     */
    public void onClick(View v) {
        int getId = v.getId();
        if (getId == R.id.user_money_save_btn) {
            String user_bank_num_str = Util.trim(user_bank_num.getText().toString());
            String user_bank_name_str = Util.trim(user_bank_name.getText().toString());
            String user_jumin1_str = Util.trim(user_jumin1.getText().toString());
            String user_jumin2_str = Util.trim(user_jumin2.getText().toString());
            String user_bank_addr_str = Util.trim(user_bank_addr.getText().toString());
            String user_bank_out_point_str = Util.trim(user_bank_out_point.getText().toString());

            DLog.d(DEBUG_TAG, "user_bank_out_point_str : " + user_bank_out_point_str);
            DLog.d(DEBUG_TAG, "user_bank_str : " + user_bank_str);

            if ("".equals(Util.trim(user_bank_out_point_str))) {
                Toast.makeText(mContext, "환급액을 입력 하세요", Toast.LENGTH_SHORT).show();
            } else if ("".equals(Util.trim(user_bank_str))) {
                Toast.makeText(mContext, "입금 받을 은행을 선택 하세요", Toast.LENGTH_SHORT).show();
            } else if ("".equals(Util.trim(user_bank_num_str))) {
                Toast.makeText(mContext, "계좌번호를 입력 하세요", Toast.LENGTH_SHORT).show();
            } else if ("".equals(Util.trim(user_bank_name_str))) {
                Toast.makeText(mContext, "예금주를 입력 하세요", Toast.LENGTH_SHORT).show();
            } else if ("".equals(Util.trim(user_jumin1_str))) {
                Toast.makeText(mContext, "주민번호를 입력 하세요", Toast.LENGTH_SHORT).show();
            } else if ("".equals(Util.trim(user_jumin2_str))) {
                Toast.makeText(mContext, "주민번호를 입력 하세요", Toast.LENGTH_SHORT).show();
            } else if ("".equals(Util.trim(user_bank_addr_str))) {
                Toast.makeText(mContext, "주소를 입력 하세요", Toast.LENGTH_SHORT).show();
            } else {
                // Strips R, spaces and commas, so an amount typed as "12,000 R" becomes "12000";
                // any other non-digit left in it makes the parseInt calls below throw.
                String out_r = user_bank_out_point_str.replaceAll("R", "").replaceAll(" ", "").replaceAll(",", "");
                DLog.d(DEBUG_TAG, "user_r : " + user_r);
                DLog.d(DEBUG_TAG, "out_r : " + out_r);

                //가진 별보다 큰 숫자를 적었는지...
                if ("".equals(user_r)) {
                    Toast.makeText(mContext, "환급가능 별을 확인하지 못했습니다. 다시 시도해 주세요", Toast.LENGTH_SHORT).show();
                    getR();
                } else if (Integer.parseInt(user_r) < Integer.parseInt(out_r)) {
                    Toast.makeText(mContext, "보유한 별이 부족 합니다..", Toast.LENGTH_SHORT).show();

                    //10000개 미만이면 출금기능 막자..
                } else if (Integer.parseInt(out_r) < 10000) {
                    Toast.makeText(mContext, "별 10,000개 이상 환급 가능합니다..", Toast.LENGTH_SHORT).show();


                } else {

                    // The form goes to Nao as a map of strings with code 300, so the reply lands
                    // in the handler's submit branch.
                    String url = superApp.SERVER_CHAT_URL + "api/talk/insertBank.do";

                    HashMap parameter = new HashMap();
                    parameter.put("user_id", superApp.myUserId);
                    parameter.put("bank", user_bank_str);
                    parameter.put("bank_num", user_bank_num_str);
                    parameter.put("bank_name", user_bank_name_str);
                    parameter.put("jumin1", user_jumin1_str);
                    parameter.put("jumin2", user_jumin2_str);
                    parameter.put("user_addr", user_bank_addr_str);
                    // The cleaned amount is sent, not the raw field text.
                    parameter.put("out_point", out_r);

                    Nao mAsync = new Nao(handler, url, mContext, 300, true);
                    mAsync.execute(parameter);
                }
            }

        }
    }

    /**
     * 뒤로가기
     */
    @Override
    public void onBackPressed() {
        // Back goes through finish, so it gets the same fade as the toolbar arrow and a successful
        // submit.
        finish();
    }

    @Override
    public void finish() {
        // The transition is set right after super.finish, so every exit path that calls finish
        // fades out.
        super.finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
