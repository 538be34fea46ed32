/*
 * Shows the signed-in user's own audio items in a paged list and lets the user refresh it or
 * delete items on the server. onCreate wires a RecyclerView to a view model whose PagedList is
 * observed and handed to the adapter. Both delete buttons lead to a confirmation dialog, and that
 * dialog posts a JSON request through NaoJson with a request code. The shared handler reads the
 * reply by that code. On success it reloads the list through dataRefresh, which makes the view
 * model produce a new PagedList for the observer.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.MyAudioAdapter;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.viewmodel.MyAudioViewModel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MyAudioActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = "##MyAudioActivity";

    private Context mContext;
    private TopApplication superApp = null;
    private MyAudioAdapter adapter = null;
    private RecyclerView rv;
    private LinearLayoutManager mLinearLayoutManager;
    private MyAudioViewModel itemViewModel;
    /**
     * Items the adapter reports as checked, read when the check-delete button is clicked. It is
     * emptied and set to null after a successful selective delete.
     */
    private ArrayList checkList = null;
    /**
     * Checked items joined with a trailing comma, for example two items "3" and "7" give "3,7,".
     * It is sent as the deleteSeq parameter.
     */
    private String deleteSeq = "";
    private BootstrapButton btn_my_audio_all_delete, btn_audio_my_check_delete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_audio_list);

        superApp = (TopApplication) getApplicationContext();
        mContext = MyAudioActivity.this;

        // FLAG_SECURE stops the system from taking screenshots of this window and from showing it
        // on non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        final Toolbar mytoolbar = (Toolbar) findViewById(R.id.my_audio_toolbar);
        mytoolbar.setTitleTextColor(superApp.textColor);
        mytoolbar.setTitle("나의 10초 음성 목록");
        mytoolbar.showOverflowMenu();
        setSupportActionBar(mytoolbar);
        // getSupportActionBar only returns the toolbar once setSupportActionBar has been called on
        // the line above.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mytoolbar.setNavigationOnClickListener(
                new Toolbar.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        rv = (RecyclerView) findViewById(R.id.my_audio_rv);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        rv.setLayoutManager(mLinearLayoutManager);
        // The view model is scoped to this activity, so it keeps its paged data across
        // configuration changes. The factory is needed because the view model takes the
        // Application.
        itemViewModel = ViewModelProviders.of(this, new MyAudioViewModel.ViewModelFactory(this.getApplication())).get(MyAudioViewModel.class);
        adapter = new MyAudioAdapter((Context)mContext);
        // Each new PagedList, including the one created by refresh, is passed to submitList, and
        // the adapter updates its rows from it.
        itemViewModel.pagedList.observe(this, new Observer<PagedList<HashMap>>() {
            @Override
            public void onChanged(PagedList<HashMap> pagedList) {
                DLog.d(DEBUG_TAG, "## pagedList : " + pagedList.size());
                adapter.submitList(pagedList);
            }
        });

        rv.setAdapter(adapter);

        // SwipeRefreshLayout
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshMyAudio);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is switched off as soon as the refresh is requested, not
                        // when the new data arrives.
                        if(refreshLayout.isRefreshing()) {
                            dataRefresh();
                            refreshLayout.setRefreshing(false);
                            DLog.d(DEBUG_TAG, "## refreshLayout : 1");
                        }
                    }
                }
        );

        btn_my_audio_all_delete = (BootstrapButton) findViewById(R.id.btn_my_audio_all_delete);
        btn_my_audio_all_delete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                DLog.d(DEBUG_TAG, "##OnClick btn_my_audio_all_delete");
                createMessage(superApp.myUserId);
            }
        });

        btn_audio_my_check_delete = (BootstrapButton) findViewById(R.id.btn_audio_my_check_delete);
        btn_audio_my_check_delete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                DLog.d(DEBUG_TAG, "##OnClick btn_audio_my_check_delete");
                checkList = adapter.getCheckList();
                deleteSeq = "";
                // 체크된 항목의 seq를 쉼표로 연결
                String getStr = "";
                // Builds deleteSeq from the checked items, and each item is cast to String. An
                // empty checked list leaves deleteSeq as "", so the toast below shows and no
                // request is sent.
                for (int i=0;i<checkList.size();i++) {
                    getStr = (String) checkList.get(i);
                    deleteSeq = deleteSeq + getStr + ",";
                }
                DLog.d(DEBUG_TAG, "#######btn_audio_my_check_delete deleteSeq : " + deleteSeq);
                if ("".equals(deleteSeq)) {
                    Toast.makeText(mContext, "선택하세요!!", Toast.LENGTH_SHORT).show();

                } else {
                    createMessage(superApp.myUserId, deleteSeq);
                }
            }
        });

    }

    /**
     * Confirms deleting every audio item of user_id. On "yes" it sends
     * {"clientPara":{"user_id":...}} to the delete-all endpoint with code 200, which matches the
     * handler's branch for this reply.
     */
    private void createMessage(String user_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("10초음성 전체 삭제");
        builder.setMessage("모든 10초음성이 삭제 됩니다");
        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before the request starts. Any exception while building or
                // starting the request is only printed, so the user gets no feedback.
                dialog.cancel();
                try {
                    JSONObject clientPara = new JSONObject();
                    JSONObject sendmessage = new JSONObject();
                    String url = new StringBuilder().append("http://api-server.example:8080/").append("api/talk/deleteMyAllAudio.json").toString();

                    clientPara.put("user_id", user_id);
                    sendmessage.put("clientPara", clientPara);

                    NaoJson aTaks = new NaoJson(handler, url, mContext, false, 200);
                    aTaks.execute(sendmessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Confirms deleting only the items in deleteSeq. The request body carries both user_id and
     * deleteSeq, and it uses code 100 so the handler can tell this reply apart from delete-all.
     */
    private void createMessage(String user_id, String deleteSeq) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("10초음성 삭제");
        builder.setMessage("선택된 10초음성이 삭제 됩니다");
        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                try {
                    JSONObject clientPara = new JSONObject();
                    JSONObject sendmessage = new JSONObject();
                    String url = new StringBuilder().append("http://api-server.example:8080/").append("api/talk/deleteMyAudio.json").toString();

                    clientPara.put("user_id", user_id);
                    clientPara.put("deleteSeq", deleteSeq);
                    sendmessage.put("clientPara", clientPara);

                    NaoJson aTaks = new NaoJson(handler, url, mContext, false, 100);
                    aTaks.execute(sendmessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * A Handler built without a Looper binds to the creating thread's Looper, which here is the
     * main thread, so the toasts and refresh below run on the UI thread. Each reply is parsed as
     * JSON. The value of Result.isSuccess is then compared with "01", and any other value shows
     * the error toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : " + msg);
            String result = "0";
            if (msg.what == 100) {
                // A reply without a Result object, or without isSuccess, makes this cast or lookup
                // throw inside the handler.
                JSONObject obj = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject result_obj = (JSONObject) obj.get("Result");
                result = result_obj.get("isSuccess").toString();
                if("01".equals(result)) {
                    Toast.makeText(mContext, "선택한 10초음성 삭제!!", Toast.LENGTH_SHORT).show();
                    // Resets the selection state before reloading, so the next check-delete click
                    // reads the checked items from the adapter again.
                    checkList.clear();
                    checkList = null;
                    deleteSeq = "";
                    dataRefresh();
                } else {
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 200) {
                JSONObject obj = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject result_obj = (JSONObject) obj.get("Result");
                result = result_obj.get("isSuccess").toString();
                if("01".equals(result)) {
                    Toast.makeText(mContext, "전체삭제!!", Toast.LENGTH_SHORT).show();
                    dataRefresh();
                } else {
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }

            } else {
                // Any other message code is treated as a failure.
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Asks the view model to rebuild its data. The new PagedList reaches the adapter through the
     * observer registered in onCreate.
     */
    public void dataRefresh() {
        itemViewModel.refresh();
    }

    @Override
    public void onBackPressed() {
        // Going back calls the same finish override, so leaving the screen uses the fade animation
        // whether it is triggered by back or by the toolbar arrow.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must follow finish so that it replaces the default exit
        // animation with the fade pair.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
