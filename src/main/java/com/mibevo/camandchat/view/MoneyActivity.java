/*
 * Shows the signed-in user's star refund requests as a vertical list that is fetched page by page
 * from the chat server. onCreate sets up the toolbar, the RecyclerView and an endless-scroll
 * listener, then asks for page 1 through getData. Each reply reaches the handler, which appends
 * rows to bankList, the same list the MoneyAdapter was built with, and sets isEnd once a page
 * comes back short. The scroll listener and the handler share mCurrentPage and isEnd: the page
 * number is raised before each extra request, and no request is sent once isEnd is true.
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
import com.mibevo.camandchat.adapter.MoneyAdapter;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MoneyActivity extends AppCompatActivity {
    private final static String DEBUG_TAG = "##MoneyActivity";

    private RecyclerView rv;
    private Context mContext; // 현재 context
    private TopApplication superApp = null; //전역변수
    private LinearLayoutManager mLinearLayoutManager; // 환급 목록 리사이클러뷰
    private MoneyAdapter adapter = null;
    /**
     * Created here but handed to MoneyAdapter by reference, so rows the handler appends show up
     * after notifyDataSetChanged; the list only ever grows.
     */
    private ArrayList<HashMap> bankList = null; // 환급 신청 리스트
    /**
     * 1-based page number sent as pageNum; it is raised before each follow-up request, so the
     * first call asks for 1 and later ones ask for 2, 3 and so on.
     */
    private int mCurrentPage = 1; //현재 페이지
    /**
     * Page size this code expects from the server; it is not sent with the request, only compared
     * with the size of each reply to detect the last page.
     */
    private int serverItemMax = 20; //한번에 로딩하는 항목 수
    private boolean isEnd = false; //페이지 끝 체킹
    private EndlessRecyclerViewScrollListener scrollListener = null; //리스트 아래 늘려가면서 로딩

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.money_list);

        superApp = (TopApplication) getApplicationContext();
        mContext = this;

        //캡쳐방지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        //Toolbar 설정
        Toolbar toolbar = (Toolbar) findViewById(R.id.money_list_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("별 환급 목록");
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

        // Created before the adapter is built so that the adapter and the handler share this one
        // instance.
        bankList = new ArrayList<HashMap>();

        // 리사이클러뷰 레이아웃 설정
        mLinearLayoutManager = new LinearLayoutManager(MoneyActivity.this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv = (RecyclerView) findViewById(R.id.bank_rv);
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);

        //스크롤 넘어가면 동적으로 늘어남
        scrollListener = new EndlessRecyclerViewScrollListener(mLinearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                // The listener's page argument is not used; mCurrentPage is the only page counter,
                // and once a short page has set isEnd, scrolling to the bottom sends nothing.
                if (!isEnd) {
                    mCurrentPage = mCurrentPage + 1;
                    DLog.d(DEBUG_TAG, "mCurrentPage2 : " + mCurrentPage);
                    getData();
                }
            }
        };

        rv.addOnScrollListener(scrollListener);

        adapter = new MoneyAdapter(mContext, bankList);
        rv.setAdapter(adapter);

        // First load, page 1; later pages come only from the scroll listener.
        getData();
    }

    /***
     * 환급 목록 가져오기
     */
    private void getData() {
        // Request body is {clientPara: {pageNum, user_id}}; any exception while building or
        // starting it is swallowed with no message to the user, and the list stays as it was.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObject2 = new JSONObject();
            String url = superApp.SERVER_CHAT_URL + "api/talk/myMoneyList.json";

            //page
            jsonObject2.put("pageNum", mCurrentPage);
            jsonObject2.put("user_id", superApp.myUserId);

            jsonObject.put("clientPara", jsonObject2);
            // The 100 passed here is the same code the handler tests msg.what against, which
            // routes this reply into its parsing branch.
            NaoJson task = new NaoJson(handler, url, mContext, true, 100);
            task.execute(jsonObject);

        } catch (Exception e) {
        }
    }


    /**
     * 핸들러
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);

            //리스트 가져오기
            if (msg.what == 100) {
                // Reply is read as JSON with a Result object that holds isSuccess, myMoneyCount
                // and the result array of rows.
                JSONObject jsonObject = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject resultObject = (JSONObject) jsonObject.get("Result");

                String isSuccess = resultObject.get("isSuccess").toString();

                // Only 01 counts as success; any other value shows an error toast and adds no
                // rows.
                if ("01".equals(isSuccess)) {
                    int myMoneyCount = Integer.parseInt(resultObject.get("myMoneyCount").toString());
                    // An empty history only shows this toast and still goes on to read the result
                    // array, so an empty array adds nothing and, being shorter than 20, sets
                    // isEnd.
                    if (myMoneyCount <= 0) {
                        Toast.makeText(mContext, "환급 신청이 없습니다.", Toast.LENGTH_SHORT).show();
                    }

                    JSONArray resultJson = (JSONArray) resultObject.get("result");

                    // Example: a reply with 13 rows is below 20, so isEnd turns true and no more
                    // pages are asked for; a full 20-row reply lets the next scroll to the bottom
                    // request the following page.
                    if (resultJson.size() < serverItemMax) { //request한 parameter보다 적으면 바닥신호
                        isEnd = true;
                    }

                    for (int i = 0; i < resultJson.size(); i++) {
                        JSONObject jsonObject1 = (JSONObject) resultJson.get(i);

                        DLog.d(DEBUG_TAG, "## name : " + jsonObject1.get("user_name"));
                        DLog.d(DEBUG_TAG, "## user_id : " + jsonObject1.get("user_id"));

                        //환급 항목
                        HashMap mapTemp = new HashMap();
                        // Only these seven fields are kept for the row; user_name and user_id are
                        // read above just for logging.
                        mapTemp.put("bank_name", jsonObject1.get("bank_name"));
                        mapTemp.put("bank", jsonObject1.get("bank"));
                        mapTemp.put("bank_num", jsonObject1.get("bank_num"));
                        mapTemp.put("out_point", jsonObject1.get("out_point"));
                        mapTemp.put("stat", jsonObject1.get("stat"));
                        mapTemp.put("reg_date", jsonObject1.get("reg_date"));
                        mapTemp.put("end_date", jsonObject1.get("end_date"));
                        bankList.add(mapTemp);
                        // Called once per appended row, so the adapter is refreshed for every row
                        // of the page.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }


                // Running total of rows held across all pages loaded so far.
                DLog.e(DEBUG_TAG, "onCreate[moneyList] : " + bankList.size());
            }
        }
    };

}
