/*
 * Last consent screen before the signup form: it reuses the join_start layout to show the
 * personal-information consent text fetched with mode "yk2". Declining closes the screen, and
 * accepting opens JoinActivity and finishes this one. getData posts the request through Nao with
 * code 100, and the handler writes the "yk" text into joinYkView when isSuccess is "01" and shows
 * a toast otherwise.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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

public class JoinStartThreeActivity extends AppCompatActivity implements OnClickListener {

	private static final String DEBUG_TAG = "##JoinStartThreeActivity";

	private Context mContext;

	// 전체 변수
	private TopApplication superApp;

	// 화면 구성 변수
	private BootstrapButton join_no_btn, join_yes_btn;
	private TextView joinYkView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same layout as the first consent screen; only the toolbar title and the request mode
		// differ.
		setContentView(R.layout.join_start);
		
		mContext = this;

		// 전체 변수
		superApp = (TopApplication) getApplicationContext();		
		
		// FLAG_SECURE keeps the consent screen out of screenshots and the recent-apps thumbnail.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		//상단
		Toolbar tb = (Toolbar) findViewById(R.id.join_start_toolbar);
		tb.setTitleTextColor(superApp.textColor);
		tb.setTitle("개인정보 수집,이용 동의");
		tb.showOverflowMenu();
		setSupportActionBar(tb);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		tb.setNavigationOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		//약관 거부
		join_no_btn = (BootstrapButton) findViewById(R.id.join_no_btn);
		join_no_btn.setOnClickListener(this);

		//약관 동의
		join_yes_btn = (BootstrapButton) findViewById(R.id.join_yes_btn);
		join_yes_btn.setOnClickListener(this);
		
		//텍스트
		joinYkView = (TextView) findViewById(R.id.join_yk_text);
		
		getData();
		
	}
	
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.join_no_btn:
        	finish();
            break;
        case R.id.join_yes_btn:
            // Accepting here leads to the signup form; finishing afterwards means Back from the
            // form does not return to this screen.
            Intent intent = new Intent(mContext, JoinActivity.class); 
            startActivity(intent);
            overridePendingTransition(R.anim.fade, R.anim.hold);
            finish();
            break;
        }
    }

    // 약관 정보 가지고 오기
  	private void getData() {
  		final String local_url = "http://talk-server.example:8080/" + "api/talk/yk.do";

  		HashMap data = new HashMap();
  		// "yk2" asks yk.do for the second consent text; the first screen uses "yk1".
  		data.put("mode", "yk2");

  		// 서버에서 데이타 가지고 오기
  		Nao nao = new Nao(handler, local_url, mContext, 100);
  		nao.execute(data);

  	}

  	// handler 시작
  	// 정보 가지고 오고 폼에 데이타 붙이기
  	private Handler handler = new Handler() {
  		public void handleMessage(Message msg) {
  			// Only code 100, the one given to Nao above, is handled; isSuccess "01" shows the
  			// returned text, and any other value shows the error toast and leaves the view as it
  			// was.
  			if (msg.what == 100) {
  				JSONObject json = (JSONObject)JSONValue.parse(msg.obj.toString());
  				JSONObject newjson = (JSONObject) json.get("Result");
  				String isSuccess = newjson.get("isSuccess").toString();
  				if ("01".equals(isSuccess)) {
  					String yk = newjson.get("yk").toString();
  					 joinYkView.setText(yk);
  				} else {
					Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				}
              }
          }
      };

	/**
	 * Overridden only to log before the normal finish.
	 */
	public void finish() {
		DLog.d(DEBUG_TAG, "#### finish");
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
