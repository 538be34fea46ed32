/*
 * Lists the current user's history of stars earned and spent in a RecyclerView. onCreate sets up
 * the toolbar and an adapter over starList, then getData1 posts a JSON request carrying the user
 * id. The reply arrives in the handler under code 100. The handler keeps or drops each returned
 * row according to the user's sex and the row type, picks which name to display, and appends the
 * row to starList, which the adapter shares.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.StarListAdapter;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 나의 별점
 * 
 */
public class StarListActivity extends AppCompatActivity {
	private static final String DEBUG_TAG = "##StarListActivity";
	
	private LinearLayoutManager mLinearLayoutManager;
	private Context mContext;
	private TopApplication superApp = null;
	
	private RecyclerView rv;
	private StarListAdapter adapter = null;
	/**
	 * Shared with StarListAdapter by reference: rows are appended here and the adapter is told to
	 * refresh, so this list must not be replaced once the adapter is built.
	 */
	private ArrayList<HashMap> starList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.star_list);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 앱 전환시 화면보호..

		superApp = (TopApplication) getApplicationContext();
		mContext = this;

		//툴바 설정//////////////////////////////////////////////////////////
		Toolbar mToolbar = (Toolbar) findViewById(R.id.star_list_toolbar);
		mToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
		mToolbar.setTitle("별 적립 소모 내력");
		mToolbar.showOverflowMenu();
		setSupportActionBar(mToolbar);
		// The action bar colour comes from the application object, not from the layout.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);				
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				finish();
			}
		});
	
		// List-----------------------------------------------
		starList = new ArrayList<HashMap>();		
		
		mLinearLayoutManager = new LinearLayoutManager(this);
		mLinearLayoutManager .setOrientation(LinearLayoutManager.VERTICAL);
		
		rv = (RecyclerView) findViewById(R.id.star_rv);
		rv.setHasFixedSize(true);
		rv.setItemViewCacheSize(20);
		rv.setDrawingCacheEnabled(true);
		rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		rv.setLayoutManager(mLinearLayoutManager);
		// The adapter receives the same, still-empty list that the handler fills later.
		adapter = new StarListAdapter(mContext, starList);
		rv.setAdapter(adapter);
		//---------------------------------------------------		
		// 목록 가져오기
		getData1();
	}		
	
	// 목록 가져오기
	private void getData1() {
		try {
			JSONObject jobj = new JSONObject();
			JSONObject paraobj = new JSONObject();

			// The request body is {"clientPara": {"user_id": ...}}, and 100 is the code the
			// handler's case 100 matches.
			String url = new StringBuilder().append("http://api-server.example:8080/").append("api/talk/getMyRList.json").toString();		
			paraobj.put("user_id", superApp.myUserId);
			jobj.put("clientPara", paraobj);
			new NaoJson(handler, url, this, true, 100).execute(jobj);
				
		} catch (Exception e) {

		}
	}
	
	/**
	 * Parses msg.obj as JSON and expects a Result object holding isSuccess, dataCount and a result
	 * array; only what == 100 is handled, and any other code is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			switch (msg.what) {
			case 100: // 목록 가져오기
				JSONObject jObject = (JSONObject) JSONValue.parse(msg.obj.toString());
				JSONObject result = (JSONObject) jObject.get("Result");

				// Here "01" marks success. A dataCount of zero or less only shows a toast; the
				// loop still runs over whatever result array came back.
				if ("01".equals(result.get("isSuccess").toString())) { //성공
					if (Integer.parseInt(result.get("dataCount").toString()) <= 0) {
						Toast.makeText(mContext, "데이터가 없습니다.", Toast.LENGTH_SHORT).show();
					}
					JSONArray jsonResult = (JSONArray) result.get("result");
					for (int i = 0; i < jsonResult.size(); i++) {
						JSONObject tmpObj = (JSONObject) jsonResult.get(i);
						
						DLog.d(DEBUG_TAG, "## name : " + tmpObj.get("user_name"));
						DLog.d(DEBUG_TAG, "## user_id : " + tmpObj.get("user_id"));
						
						//남자이면 영상적립, 별선물 내역은 목록에서 제외
						String myR = (String)tmpObj.get("user_r_type");
						// Example: for a 남 user, a row typed 별선물 skips to the next index and is
						// never added, while a 유료채팅 row is kept.
						if ("남".equals(superApp.myUserSex)) {
							if ("영상적립".equals(myR) || "별선물".equals(myR)) {
								continue;
							}
						}
						
						// send_name defaults to the row's send_name and is overwritten below with
						// user_name for certain types.
						HashMap<String, Object> map = new HashMap<String, Object>();
						// 목록에 표시될 이름
						map.put("send_name",   tmpObj.get("send_name"));

						//여자이면 아래 유형은 user_name 으로 목록에 넣음...
						if ("여".equals(superApp.myUserSex)) {
							// For a 여 user, five types show user_name instead: 영상적립, 별선물, 유료채팅,
							// 사진보기 and 영상별선물; every other type keeps send_name.
							if ("영상적립".equals(myR)) {
								map.put("send_name", tmpObj.get("user_name"));
							}
							
							if ("별선물".equals(myR)) {
								map.put("send_name", tmpObj.get("user_name"));
							}
							
							if ("유료채팅".equals(myR)) {
								map.put("send_name", tmpObj.get("user_name"));
							}
							
							if ("사진보기".equals(myR)) {
								map.put("send_name", tmpObj.get("user_name"));
							}
							
							if ("영상별선물".equals(myR)) {
								map.put("send_name", tmpObj.get("user_name"));
							}
						}
						
						//남자이면 유료채팅일때만 user_name 으로 넣음....
						if ("남".equals(superApp.myUserSex)) {
							// A user whose sex is neither 남 nor 여 gets no filtering and sees
							// send_name for every type.
							if ("유료채팅".equals(myR)) {
								map.put("send_name", tmpObj.get("user_name"));
							}
						}
						
						// 목록에 표시될 보내는 사람 id
						map.put("send_id", tmpObj.get("send_id"));
						map.put("user_r_type", tmpObj.get("user_r_type"));
						map.put("user_memo", tmpObj.get("user_memo"));
						map.put("user_r", tmpObj.get("user_r"));
						map.put("reg_date", tmpObj.get("reg_date"));
						// Each kept row is appended in server order, and the adapter is refreshed
						// after every addition.
						starList.add(map);
						adapter.notifyDataSetChanged();																
					}

				} else { // 실패																	
					// Any isSuccess other than "01" shows a generic error toast and leaves
					// starList unchanged.
					Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

}
