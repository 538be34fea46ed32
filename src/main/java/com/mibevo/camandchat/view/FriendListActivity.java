/*
 * Shows a paged list of the user's saved friends ("찜목록") in a RecyclerView. getData posts the
 * current page number and user id through NaoJson (what 100), and the handler turns each returned
 * row into a HashMap and appends it to friendList, which the FriendAdapter was built with. The
 * endless scroll listener raises mCurrentPage and fetches again until a page comes back shorter
 * than serverItemMax. getDelete posts a seq through Nao (what 200); on success the list is
 * cleared, paging is reset and page 1 is reloaded.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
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
import com.mibevo.camandchat.adapter.FriendAdapter;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EndlessRecyclerViewScrollListener;
import com.mibevo.camandchat.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class FriendListActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##FriendListActivity";
    private TopApplication superApp;
    private RecyclerView rv;
    private FriendAdapter adapter = null;
    private Context mContext;
    private ArrayList<HashMap> friendList = null;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * One-based page number sent as pageNum. The scroll listener raises it and a successful delete
     * resets it to 1.
     */
    private int mCurrentPage = 1;
    /**
     * Expected page size: a page with fewer rows marks the end of the list.
     */
    private int serverItemMax = 20;
    /**
     * Once true, scrolling stops requesting pages; only a successful delete clears it.
     */
    private boolean isEnd = false;
    private EndlessRecyclerViewScrollListener scrollListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friend_list);
        superApp = ((TopApplication) getApplicationContext());
        mContext = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.friend_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("찜목록");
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

        friendList = new ArrayList<>();

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv = (RecyclerView)findViewById(R.id.friend_rv);
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);

        // The listener's own page argument is ignored, and paging follows mCurrentPage instead.
        scrollListener = new EndlessRecyclerViewScrollListener(mLinearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if(!isEnd){
                    mCurrentPage = mCurrentPage + 1;
                    DLog.d(DEBUG_TAG, "mCurrentPage2 : "+mCurrentPage);
                    getData();
                }
            }
        };
        rv.addOnScrollListener(scrollListener);

        // The adapter gets friendList, which the handler fills and then signals with
        // notifyDataSetChanged.
        adapter = new FriendAdapter(mContext, friendList);
        rv.setAdapter(adapter);
        getData();
    }

    public void getData(){
        try {
            JSONObject json = new JSONObject();
            JSONObject clientPara = new JSONObject();
            String SERVER_URL = superApp.TESTURL + "api/talk/myFriendList.do";

            // Request body is {"clientPara":{"pageNum":…,"user_id":…}}.
            clientPara.put("pageNum", mCurrentPage);
            clientPara.put("user_id", superApp.myUserId);
            json.put("clientPara", clientPara);

            NaoJson task = new NaoJson(handler, SERVER_URL, mContext, true, 100);
            task.execute(json);

        } catch (Exception e) {

        }
    }

    /**
     * Posts the given seq to myFriendDelete.do. The result reaches the handler with what 200.
     */
    public void getDelete(String seq){
        try {
            String SERVER_URL = superApp.TESTURL + "api/talk/myFriendDelete.do";
            HashMap<String, String> inHash = new HashMap<String, String>();
            inHash.put("seq", seq);
            Nao task = new Nao(handler, SERVER_URL, mContext, 200, true);
            task.execute(inHash);

        } catch (Exception e) {

        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if(msg.what == 100){
                // Reply must hold a "Result" object with "isSuccess" and a "result" array of rows.
                JSONObject json = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject json2 = (JSONObject) json.get("Result");
                if("01".equals(json2.get("isSuccess").toString())){
                    JSONArray array = (JSONArray)json2.get("result");

                    // With serverItemMax 20, a page of 20 rows keeps paging open; a page of 13
                    // sets isEnd, so no further page is requested.
                    if(array.size() < serverItemMax){
                        isEnd = true;
                    }

                    // An empty first page clears any rows still shown, so the screen becomes an
                    // empty list.
                    if(array.size() <= 0 && mCurrentPage == 1){
                        friendList.clear();
                        adapter.notifyDataSetChanged();
                    }

                    for(int i=0;i<array.size();i++){
                        JSONObject dObj = (JSONObject) array.get(i);
                        HashMap<String, Object> map = new HashMap<>();
                        // The to_user_* fields are stored under user_* keys, while seq, my_id and
                        // the image fields keep their names.
                        map.put("seq", dObj.get("seq"));
                        map.put("my_id", dObj.get("my_id"));
                        map.put("user_name", dObj.get("to_user_name"));
                        map.put("user_id", dObj.get("to_user_id"));
                        map.put("user_sex", dObj.get("to_user_sex"));
                        map.put("user_age", dObj.get("to_user_age"));
                        map.put("user_file", dObj.get("user_file"));
                        map.put("talk_img", dObj.get("talk_img"));
                        map.put("cam_img", dObj.get("cam_img"));
                        friendList.add(map);
                        // Called once per appended row, inside the loop.
                        adapter.notifyDataSetChanged();
                    }

                }else{
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            }else if(msg.what == 200){
                if("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))){
                    Toast.makeText(mContext, "삭제 했습니다", Toast.LENGTH_SHORT).show();
                    // After a delete the whole list is rebuilt from page 1 instead of removing a
                    // single row, so paging state is reset too.
                    friendList.clear();
                    adapter.notifyDataSetChanged();
                    mCurrentPage = 1;
                    isEnd = false;
                    getData();
                }else{
                    Toast.makeText(mContext, "삭제오류!!", Toast.LENGTH_SHORT).show();
                }
            }else{
                // Any other request code is treated as an error.
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Routes back presses through finish so the fade transition is applied.
        finish();
    }

    @Override
    public void finish() {
        // Clears friendList after finishing and replaces the exit animation with fadein/fadeout.
        super.finish();
        friendList.clear();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
