/*
 * Shows the signed-in user's blocked users in a paged list and lets entries be unblocked. onCreate
 * builds the toolbar and RecyclerView, wires an endless-scroll listener and requests page 1.
 * getData posts the current page number and user id to the block-list endpoint. The single handler
 * receives each reply and appends the rows to blockList, which the adapter also holds. An unblock
 * reply clears the list, resets paging and fetches page 1 again. mCurrentPage and isEnd are shared
 * by the scroll listener, getData and the handler, so paging only advances while isEnd is false.
 */
package com.mibevo.camandchat.view;

import android.annotation.SuppressLint;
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
import com.mibevo.camandchat.adapter.BlockAdapter;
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

public class BlockListActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##BlockListActivity";
    private TopApplication superApp;
    private BlockAdapter adapter = null;
    private ArrayList<HashMap> blockList = null;
    private RecyclerView rv;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * One-based page number sent as pageNum. The scroll listener increments it, and a successful
     * unblock sets it back to 1.
     */
    private int mCurrentPage = 1;
    private Context mContext;
    /**
     * Expected page size from the server. Any page holding fewer rows than this is treated as the
     * last page.
     */
    private int serverItemMax = 20;
    /**
     * Set by the handler when a short page arrives. While true, onLoadMore sends no request. Only
     * a successful unblock clears it.
     */
    private boolean isEnd = false;
    private EndlessRecyclerViewScrollListener scrollListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.block_list);
        superApp = ((TopApplication) getApplicationContext());
        mContext = this;
        // FLAG_SECURE stops the window content from showing in screenshots and in the recent-apps
        // preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.block_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("차단목록");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//액션버튼 뒤로가기 표시 auto 처리.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        blockList = new ArrayList<>();
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv = (RecyclerView) findViewById(R.id.block_rv);
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);

        // The pageNumber argument is ignored. Paging follows mCurrentPage instead, so the unblock
        // reset and the listener stay in step.
        scrollListener = new EndlessRecyclerViewScrollListener(mLinearLayoutManager) {
            @Override
            public void onLoadMore(int pageNumber, int totalItemsCount, RecyclerView recyclerView) {
                if (!isEnd) {
                    mCurrentPage++;
                    DLog.d(DEBUG_TAG, "mCurrentPage2 : " + mCurrentPage);
                    getData();
                }
            }
        };

        rv.addOnScrollListener(scrollListener);

        // The adapter is given the same list instance that the handler fills and clears. That is
        // why every change is followed by notifyDataSetChanged rather than a new adapter.
        adapter = new BlockAdapter(mContext, blockList);

        rv.setAdapter(adapter);

        // Page 1 is requested only after the adapter is attached, so the first reply already has
        // an adapter to notify.
        getData();
    }

    /**
     * Sends {"clientPara":{"pageNum":mCurrentPage,"user_id":myUserId}} to myBlackList.do. The 100
     * passed to NaoJson matches the m.what == 100 branch that parses the page.
     */
    public void getData() {
        try {
            JSONObject jParam = new JSONObject();
            JSONObject cParam = new JSONObject();

            String url = superApp.SERVER_ADDRESS + "api/talk/myBlackList.do";

            cParam.put("pageNum", mCurrentPage);
            cParam.put("user_id", superApp.myUserId);

            jParam.put("clientPara", cParam);

            new NaoJson(handler, url, mContext, true, 100).execute(jParam);
        } catch (Exception e) {

        }
    }

    /**
     * Asks the server to remove blackId from the block list of the user given as idx. The 200
     * passed to Nao matches the handler's m.what == 200 branch, which reloads the list on success.
     */
    public void getDelete(String idx, String blackId) {
        HashMap<String, String> hParam = new HashMap<String, String>();
        try {

            String url = superApp.SERVER_ADDRESS + "api/talk/deleteBlackList.do";

            hParam.put("user_id", idx);
            hParam.put("black_user_id", blackId);

            new Nao(handler, url, mContext, 200, true).execute(hParam);
        } catch (Exception e) {

        }
    }

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread. Its messages are therefore handled on that thread, where touching blockList and the
     * adapter is allowed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            DLog.d(DEBUG_TAG, "handler : " + m);
            if (m.what == 100) {
                JSONObject ja1 = (JSONObject) JSONValue.parse(m.obj.toString());
                JSONObject ja2 = (JSONObject) ja1.get("Result");

                String isSuccess = ja2.get("isSuccess").toString();
                if ("01".equals(isSuccess)) {
                    JSONArray ja = (JSONArray) ja2.get("result");

                    // Example: a page of 20 rows leaves isEnd false and the next scroll loads
                    // more, while a page of 7 rows sets isEnd and stops further requests.
                    if (ja.size() < serverItemMax) {
                        isEnd = true;
                    }

                    // An empty first page clears the list and shows the no-blocked-users toast.
                    if (ja.size() <= 0 && mCurrentPage == 1) {
                        Toast.makeText(mContext, "차단한 유저가 없습니다!!", Toast.LENGTH_SHORT).show();
                        blockList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // Each row is copied into a map under the keys the adapter reads. The server's
                    // user_img value is stored under user_file.
                    for (int i = 0; i < ja.size(); i++) {
                        JSONObject jo = (JSONObject) ja.get(i);

                        HashMap<String, Object> hc = new HashMap<String, Object>();

                        Object s_seq = jo.get("seq");
                        Object s_user_id = jo.get("user_id");
                        Object s_back_id = jo.get("black_user_id");
                        Object s_user_name = jo.get("user_name");
                        Object s_user_sex = jo.get("user_sex");
                        Object s_user_age = jo.get("user_age");
                        Object s_user_img = jo.get("user_img");

                        hc.put("seq", s_seq);
                        hc.put("user_id", s_user_id);
                        hc.put("black_user_id", s_back_id);
                        hc.put("user_name", s_user_name);
                        hc.put("user_sex", s_user_sex);
                        hc.put("user_age", s_user_age);
                        hc.put("user_file", s_user_img);

                        blockList.add(hc);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            } else if (m.what == 200) {
                //차단해제 응답
                String result = Util.jsonParser(m.obj.toString(), "Result", "isSuccess");

                if ("01".equals(result)) {
                    Toast.makeText(mContext, "차단을 해제 했습니다", Toast.LENGTH_SHORT).show();
                    // The list is emptied and page 1 is fetched again, so the removed user
                    // disappears and paging starts over.
                    blockList.clear();
                    adapter.notifyDataSetChanged();
                    // 목록을 처음 페이지부터 다시 불러온다
                    mCurrentPage = 1;
                    isEnd = false;
                    getData();
                } else {
                    Toast.makeText(mContext, "해제오류!!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The list is cleared after super.finish, and the fade animation is applied here. Because
     * onBackPressed and the toolbar's up button both call finish, every exit fades the same way.
     */
    @Override
    public void finish() {
        super.finish();
        blockList.clear();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
