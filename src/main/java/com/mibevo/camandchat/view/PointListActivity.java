/*
 * Shows a vertical list of point records for the signed-in user. onCreate sets up the toolbar and
 * a RecyclerView whose adapter is bound to pointList, then calls getData, which posts the user id
 * as JSON through NaoJson. The reply comes back to the handler as message code 100; the handler
 * parses it, drops some record types and appends the rest to the same pointList the adapter reads.
 * The window is flagged secure, so its content is kept out of screenshots and non-secure displays.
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
import com.mibevo.camandchat.adapter.PointListAdapter;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PointListActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##PointListActivity";
    /**
     * Application-wide state; this screen reads the action bar color, myUserId and myUserSex from
     * it.
     */
    private TopApplication superApp = null;
    private Context mContext;

    private PointListAdapter adapter = null;
    /**
     * The one list shared with the adapter. Only the handler appends to it and nothing clears it,
     * so it holds the rows from the single load done in onCreate.
     */
    private ArrayList<HashMap> pointList = null;

    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView rv;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.point_list);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = ((TopApplication) getApplicationContext());
        mContext = this;

        ////////////////////////////////////////////////////////////////
        /* 툴바 */

        Toolbar toolbar = (Toolbar)findViewById(R.id.point_list_toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        toolbar.setTitle("포인트 적립 소모 내력");
        toolbar.showOverflowMenu();

        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // above.
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow closes this screen instead of navigating to a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ////////////////////////////////////////////////////////////////
        pointList = new ArrayList<>();


        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv = (RecyclerView)findViewById(R.id.point_rv);
        rv.setHasFixedSize(true);

        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        rv.setLayoutManager(mLinearLayoutManager);

        // The adapter keeps this same list reference, so appending to pointList and notifying is
        // how rows appear.
        adapter = new PointListAdapter(mContext, pointList);
        rv.setAdapter(adapter);

        // Called only from onCreate, so the history is fetched once for each activity instance.
        getData();

    }

    /*******************************************/
    /* 포인트 적립 소모 내력 데이타 가져오기 */
    private void getData(){

        try {

            JSONObject send = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = TopApplication.SERVER_URL + "api/talk/getMyPList.json";

            // The request body has the shape {"clientPara":{"user_id":...}}.
            clientPara.put("user_id", superApp.myUserId);

            send.put("clientPara", clientPara);

            // 100 is the what code the handler checks for when the reply arrives.
            new NaoJson(handler, url, (Context) mContext, true, 100).execute(send);

        } catch (Exception e) {

        }
    }


    /*******************************************/
    @SuppressWarnings("unchecked")
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : " + msg);

            // Messages with any other what code are ignored.
            if (msg.what == 100) {
                JSONObject json = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject Result = (JSONObject) json.get("Result");

                // Only "01" counts as success; any other value shows the error toast and adds
                // nothing.
                String isSuccess = Result.get("isSuccess").toString();

                if ("01".equals(isSuccess)) {

                    int dataCount = Integer.parseInt(Result.get("dataCount").toString());

                    // The toast only informs the user; the loop below still runs over whatever
                    // result array came back.
                    if(dataCount <= 0){
                        Toast.makeText(mContext, "데이터가 없습니다.", Toast.LENGTH_SHORT).show();
                    }

                    JSONArray result = (JSONArray)Result.get("result");
                    for(int ii = 0; ii < result.size(); ii++){
                        JSONObject item = (JSONObject) result.get(ii);

                        DLog.d(DEBUG_TAG, "## name : "+item.get("user_name"));
                        DLog.d(DEBUG_TAG, "## user_id : "+item.get("user_id"));

                        String user_point_type = (String)item.get("user_point_type");

                        // Since && binds tighter than ||, a record is skipped when the user's sex
                        // is "여" and its type is one of the four listed types, or when its type is
                        // "쪽지" and to_user_id is the current user. Example: a "쪽지" record with
                        // to_user_id equal to myUserId is skipped for any user, while one sent to
                        // someone else is kept.
                        if("여".equals(superApp.myUserSex) &&
                                ("영상신청".equals(user_point_type) ||
                                        "영상시작기본".equals(user_point_type) ||
                                        "영상종료".equals(user_point_type) ||
                                        "별선물".equals(user_point_type)
                                )
                                || (("쪽지".equals(user_point_type)) && superApp.myUserId.equals(item.get("to_user_id")))
                        ) {

                            continue;
                        }

                        // Only these six fields are copied into the row map, so any other field in
                        // the reply is not available to the adapter.
                        HashMap map = new HashMap();
                        map.put("to_user_id", item.get("to_user_id"));
                        map.put("to_user_name", item.get("to_user_name"));

                        map.put("user_point_type", user_point_type);

                        map.put("user_memo", item.get("user_memo"));
                        map.put("user_point", item.get("user_point"));
                        map.put("reg_date", item.get("reg_date"));

                        pointList.add(map);
                        // The adapter is notified after each appended row, so N kept records
                        // trigger N full refreshes.
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

}
