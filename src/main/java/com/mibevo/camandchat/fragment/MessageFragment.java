/*
 * Shows the user's conversation list as a paged RecyclerView fed by MessageViewModel, and lets the
 * user refresh it, delete every conversation, or open the friend and block lists. onCreateView
 * wires everything together. It registers on the app EventBus, builds the view model and
 * MessageAdapter, and observes the view model's paged list so each new list goes to the adapter.
 * Server replies come back as Messages on one Handler that is also handed to the adapter. A
 * successful deletion triggers dataRefresh, and a successful delete-all also empties the local
 * message database first. Activity results arrive through EventBus events until onDestroyView
 * unregisters the fragment.
 */
package com.mibevo.camandchat.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.MessageAdapter;
import com.mibevo.camandchat.nao.Nao;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.BlockListActivity;
import com.mibevo.camandchat.view.FriendListActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.viewmodel.MessageViewModel;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class MessageFragment extends Fragment implements View.OnClickListener {

    /** 디버그 로그용. */
    private static final String DEBUG_TAG = "##MessageFragment";

    /**
     * Host activity, set in onCreateView. The handler casts it to HomeActivity and the friend-list
     * click casts it to Activity, so this fragment must be hosted by a HomeActivity.
     */
    private Context mContext;

    /**
     * Application object that supplies myUserId and the local database manager (mDbManager). It
     * stays null until onCreateView runs.
     */
    private TopApplication superApp = null;

    private RecyclerView rv;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * A new adapter is built on every onCreateView and bound to the RecyclerView created in that
     * call.
     */
    private MessageAdapter adapter = null;

    //viewmodel
    private MessageViewModel itemViewModel;

    // for handler use
    private Handler handler = new Handler() {
        // Each branch parses msg.obj as JSON and reads Result.isSuccess. Only the exact string
        // "01" counts as success. The badge refresh runs whether or not the delete succeeded, so
        // the new-message badge is re-evaluated after every reply.
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            // Code 200 is not produced anywhere in this class. The same handler is given to
            // MessageAdapter, so any Message sent to it with that code is handled here.
            if (msg.what==200) {
                String strT = Util.jsonParser(msg.obj.toString(),"Result","isSuccess");
                if("01".equals(strT)) {
                    Toast.makeText(mContext, "선택한 대화가 삭제됨!!", Toast.LENGTH_SHORT).show();
                    dataRefresh();
                }
                //Bagde 새메시지 여부 갱신
                ((HomeActivity)mContext).setBadge();
            } else if (msg.what==300) {
                // Code 300 is the value createMessage passes to Nao for the delete-all request.
                String strT = Util.jsonParser(msg.obj.toString(),"Result","isSuccess");
                if("01".equals(strT)) {
                    Toast.makeText(mContext, "전체 대화가 삭제됨!!", Toast.LENGTH_SHORT).show();
                    //db에서도 삭제
                    superApp.mDbManager.updateAllMsg();
                    superApp.mDbManager.deleteAllMsg();

                    dataRefresh();
                }
                //Bagde 새메시지 여부 갱신
                ((HomeActivity)mContext).setBadge();
            }
        }
    };


    /**
     * The framework recreates fragments through a public no-argument constructor on restore, so
     * all setup lives in onCreateView instead.
     */
    public MessageFragment() {
        // 생성은 반드시 기본생성자
    }


    /**
     * fragment class 생명주기 : onAttach() > onCreate() > onCreateView() > onActivityCreated() > ..
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.message_list, container, false);

        DLog.d(DEBUG_TAG, "## onCreateView");

        // Paired with the unregister in onDestroyView, so bus events reach this fragment only
        // while its view exists.
        EventBus.getInstance().register(this);

        this.mContext = getActivity();

        superApp = (TopApplication) getActivity().getApplication();

        rv = (RecyclerView) rootView.findViewById(R.id.message_rv);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setHasFixedSize(true);
        // Keeps up to 20 off-screen rows bound, so scrolling back to them does not rebind them.
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);


        // The factory passes the Application into MessageViewModel. Because the provider is scoped
        // to this fragment, the same view model is reused if the view is recreated while the
        // fragment lives.
        ViewModelProvider.Factory factory = new MessageViewModel.MessageViewModelFactory(getActivity().getApplication());
        itemViewModel = ViewModelProviders.of(this, factory).get(MessageViewModel.class);

        // create the adapter
        DLog.d(DEBUG_TAG, "## adapter : " + adapter);
        // The adapter receives this fragment's handler, so any Message it sends there is processed
        // by handleMessage above.
        adapter = new MessageAdapter(mContext, handler);


        // observe the itemPagedList from the viewmodel
        itemViewModel.messagePagedList.observe(getViewLifecycleOwner(), new Observer<PagedList<HashMap>>() {
            // Observing with the view lifecycle owner stops delivery once the view is destroyed.
            // Every emission, including those caused by refresh(), is handed to the adapter whole.
            @Override
            public void onChanged(@Nullable PagedList<HashMap> pagedList) {
                // in case of any changes
                // submitting the items to adapter
                DLog.d(DEBUG_TAG, "## pagedList : " + pagedList.size());
                adapter.submitList(pagedList);
            }
        });


        // set the same adapter to the recyclerview
        rv.setAdapter(adapter);


        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshMsg);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // setRefreshing(false) runs as soon as dataRefresh returns, so the
                        // indicator does not wait for the reloaded page.
                        if (refreshLayout.isRefreshing()) {
                            dataRefresh();
                            refreshLayout.setRefreshing(false);
                            DLog.d(DEBUG_TAG, "## refreshLayout : 1");
                        }
                    }
                }
        );


        BootstrapButton btn_my_friend_list = (BootstrapButton) rootView.findViewById(R.id.btn_my_friend_list);
        btn_my_friend_list.setOnClickListener(this);

        BootstrapButton btn_all_delete = (BootstrapButton) rootView.findViewById(R.id.btn_msg_all_delete);
        btn_all_delete.setOnClickListener(this);

        BootstrapButton btn_block_list = (BootstrapButton) rootView.findViewById(R.id.btn_block_list);
        btn_block_list.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    // 새로고침
    public void dataRefresh() {
        // The null check covers calls that arrive before onCreateView has created the view model.
        if (itemViewModel!=null) {
            itemViewModel.refresh();
        }
    }



    @Override
    public void onClick(View v) {

        int getId = v.getId();

        switch (getId) {

            case R.id.btn_block_list : {
                DLog.d(DEBUG_TAG, "#######btn_block_list");

                Intent intent = new Intent(mContext, BlockListActivity.class);
                // Started without a result, so nothing comes back to this fragment when that
                // screen closes.
                mContext.startActivity(intent);

                break;
            }

            case R.id.btn_msg_all_delete : {
                DLog.d(DEBUG_TAG, "#######btn_msg_all_delete");

                // Only opens a confirmation dialog. The delete request is sent from the dialog's
                // positive button.
                createMessage(superApp.myUserId);
                break;
            }

            // Started for a result with request code 1 on the host activity. onActivityResult
            // below acts only on 5000, so this result changes nothing here.
            case R.id.btn_my_friend_list : {
                DLog.d(DEBUG_TAG, "#######btn_my_friend_list");
                //즐겨찾기
                Intent intent = new Intent(mContext, FriendListActivity.class);
                ((Activity)mContext).startActivityForResult(intent, 1);
                break;
            }

            default:
                // Nothing
                break;
        }
    }


    // 모든대화 삭제
    private void createMessage(final String del_user_id) {

        // 단순한 '예' '아니요' 메시지 박스
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("대화삭제");
        builder.setMessage("모든 대화가 삭제 됩니다");
        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The request body holds only user_id, taken from superApp.myUserId at the moment
                // the button is pressed.
                String serverUrl = "http://chat-api.example:8080/" + "api/talk/messageAllDelete.do";

                HashMap reqHashMap = new HashMap();
                reqHashMap.put("user_id", superApp.myUserId);

                Context mmContext = MessageFragment.this.mContext;

                // Code 300 routes the reply to the delete-all branch of handleMessage. The result
                // arrives through the handler, not as a return value.
                Nao nao = new Nao(handler, serverUrl, mmContext, 300, true);
                // 파라미터 설정
                nao.execute(reqHashMap);
            }
        });
        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder.create();
        builder.show();

    }


    // EVENT 처리 부분
    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        // 전체화면과 연결되어 있는 Activity 에서 ActivityResult 실행후 이곳으로 Event 넘어오게 됨
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    /**
     * Reached both from the framework and from the bus event above. Only request code 5000 with
     * RESULT_OK is handled: a "chat_out" or "msg_delete" result reloads the list, and any other
     * string is ignored. data is read without a null check, so a RESULT_OK result for 5000 must
     * carry an Intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## MessageFragment onActivityResult() : " + requestCode + " / " + resultCode);
        String resultStr;
        if (requestCode == 5000) {
            if (resultCode == Activity.RESULT_OK) {
                resultStr = data.getStringExtra("result");
                DLog.d(DEBUG_TAG, "#### onActivityResult : " + resultStr);
                if ("chat_out".equals(resultStr)) {
                   dataRefresh();
                } else if ("msg_delete".equals(resultStr)) {
                    dataRefresh();
                }
            }
        }
    }



    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        // Unregistering before super ensures no event is delivered to this fragment after its view
        // and adapter are gone.
        EventBus.getInstance().unregister(this);

        super.onDestroyView();
    }
}
