/*
 * Shows a block of text fetched from the server for the mode named in the launching intent.
 * onCreate reads the "mode" extra and getData posts it with Nao. The reply returns to the handler
 * as message 100, which shows the Result.yk text on success or an error toast otherwise.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.DLog;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Yk extends Activity {

	private final static String DEBUG_TAG = "##Yk";
	private Context mContext;
	
	private TopApplication app = null;
	
	private TextView ykTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); //안드로이드 타이틀바 제거
		setContentView(R.layout.yk);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		app = (TopApplication) getApplicationContext();
      	mContext = this;
		ykTextView = (TextView) findViewById(R.id.yk_text);
		// getExtras() must be non-null, so callers have to pass "mode"; VideoWriteActivity sends
		// "yk8".
		String mode = getIntent().getExtras().getString("mode");
		getData(mode);
	}
	private void getData(String mode) {
		String mUrl = new StringBuilder().append("http://talk.example:8080/").append("api/talk/yk.do").toString();
		HashMap<String, String> params = new HashMap<>();
		params.put("mode", mode);
		// 100 is the what value the handler matches to pick out this reply.
		Nao mNao = new Nao(handler, mUrl, mContext, 100);
		mNao.execute(params);
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG,"handler : " + msg);
			switch(msg.what){
				case 100:
					// The reply must be a JSON object whose Result holds isSuccess and, when that
					// is "01", the yk text to display.
					JSONObject json_obj = (JSONObject) JSONValue.parse(msg.obj.toString());
					JSONObject json_obj_result = (JSONObject) json_obj.get("Result");
					String isSuccessResult = json_obj_result.get("isSuccess").toString();
					if ("01".equals(isSuccessResult)) {
						String yk = json_obj_result.get("yk").toString();
						ykTextView.setText(yk);
					} else {
						Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	@Override
	public void finish() {
		super.finish();
	}
	@Override
    protected void onDestroy() {
		super.onDestroy();
    }
	@Override
    public void onBackPressed() {
    	finish();
    	super.onBackPressed();
    }
}
