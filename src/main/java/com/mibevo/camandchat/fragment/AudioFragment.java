/*
 * Shows a paged list of audio items and lets the user change the sex and order filters kept in the
 * shared TopApplication fields. onCreateView sets default filter values, creates the
 * AudioViewModel and pushes each new PagedList into the AudioAdapter. Both switches and
 * swipe-to-refresh change or keep the filters and then call refresh on the view model. The
 * fragment registers on the EventBus while its view exists and handles forwarded activity results
 * the same way as its own onActivityResult. When the view is destroyed it puts the filters back to
 * their defaults.
 */
package com.mibevo.camandchat.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.AudioAdapter;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.MyViewAudioActivity;
import com.mibevo.camandchat.viewmodel.AudioViewModel;
import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.github.angads25.toggle.model.ToggleableView;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

/**
 * 10초 음성 목록 (VideoFragment 와 같은 구성). 검색 조건은 TopApplication.searchSex, searchOrder 에 있다.
 */
public class AudioFragment extends Fragment implements View.OnClickListener {
    private final static String DEBUG_TAG = "##AudioFragment";
    private TopApplication superApp = null;
    private Context mContext;

    private RecyclerView rv;
    private AudioAdapter adapter = null;

    private AudioViewModel itemViewModel;

    private LabeledSwitch spinner_sex;
    private LabeledSwitch spinner_order;

    private BootstrapButton my_view_list_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_list, container, false);
        DLog.d(DEBUG_TAG, "## onCreateView");

        EventBus.getInstance().register(this);

        mContext = getActivity();

        // The host application must be a TopApplication, or this cast throws.
        superApp = ((TopApplication)getActivity().getApplication());

        rv = (RecyclerView)view.findViewById(R.id.audio_rv);

        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(manager);
        // No item animator, so swapping in a new page list does not animate rows.
        rv.setItemAnimator(null);

        // 성별 필터 : 기본값은 상대 성별, 정렬은 new
        superApp.searchOrder = "new";
        // Set before the sex switch below reads searchSex, so the switch starts in the matching
        // position.
        if("여".equals(superApp.myUserSex)) {
            superApp.searchSex = "남";
        } else {
            superApp.searchSex = "여";
        }

        // The view model is scoped to this fragment and built by its factory with the Application.
        itemViewModel = ViewModelProviders.of(this, new AudioViewModel.ViewModelFactory(getActivity().getApplication())).get(AudioViewModel.class);

        adapter = new AudioAdapter(mContext, this);

        // Observing with the view's lifecycle owner removes the observer when the view is
        // destroyed, so a recreated view does not add a second one.
        itemViewModel.pagedList.observe(getViewLifecycleOwner(), new Observer<PagedList<HashMap>>() {
            @Override
            public void onChanged(PagedList<HashMap> items) {
                DLog.d(DEBUG_TAG, "## pagedList : "+items.size());
                adapter.submitList(items);
            }
        });

        rv.setAdapter(adapter);

        my_view_list_btn = (BootstrapButton)view.findViewById(R.id.my_view_audio_btn);
        my_view_list_btn.setOnClickListener(this);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshAudio);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared as soon as refresh is requested, not when the new page
                // arrives.
                if (refreshLayout.isRefreshing()) {
                    dataRefresh();
                    refreshLayout.setRefreshing(false);
                    DLog.d(DEBUG_TAG, "## refreshLayout : 1");
                }
            }
        });

        //sex listener
        spinner_sex = (LabeledSwitch) view.findViewById(R.id.audio_search_sex);
        // Example: if myUserSex is "여", searchSex is "남" and the switch starts off.
        spinner_sex.setOn("여".equals(superApp.searchSex));
        spinner_sex.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(ToggleableView toggleableView, boolean isOn) {
                DLog.d(DEBUG_TAG, "#######isOn : " + isOn);
                if(isOn) superApp.searchSex = "여";
                else     superApp.searchSex = "남";

                dataRefresh();
            }
        });

        spinner_order = (LabeledSwitch) view.findViewById(R.id.audio_search_order);
        // This switch is not set from searchOrder, so it starts in its layout's default position
        // while the order is "new".
        spinner_order.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(ToggleableView toggleableView, boolean isOn) {
                DLog.d(DEBUG_TAG, "#######isOn : " + isOn);
                if(isOn) superApp.searchOrder = "hot";
                else     superApp.searchOrder = "new";

                dataRefresh();
            }
        });

        // 여성은 무료로 듣기 때문에 들은 목록 버튼을 숨긴다
        if("여".equals(superApp.myUserSex)) {
            my_view_list_btn.setVisibility(View.GONE);
        } else {
            my_view_list_btn.setVisibility(View.VISIBLE);
        }

        ((HomeActivity)mContext).fab.attachToRecyclerView(rv);

        return view;
    }

    public void dataRefresh() {
        itemViewModel.refresh();
    }

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        // Results delivered through the bus go through the same request-code check as direct
        // results.
        this.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## AudioFragment onActivityResult() : " + requestCode + " / " + resultCode);
        // 음성 등록 (AudioWriteActivity, 2000) 후 새로고침
        if(requestCode == 2000) {
            // A cancelled registration leaves the list as it is.
            if(resultCode == Activity.RESULT_OK) {
                dataRefresh();
            }
        }
    }

    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        // Paired with the register call in onCreateView, so the bus holds this fragment only while
        // its view exists.
        EventBus.getInstance().unregister(this);

        // Restores the same defaults that onCreateView sets, so the shared fields do not keep this
        // screen's last choice.
        if("여".equals(superApp.myUserSex)) {
            superApp.searchSex = "남";
        } else {
            superApp.searchSex = "여";
        }
        superApp.searchOrder = "new";

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.my_view_audio_btn) {
            DLog.d(DEBUG_TAG, "#######my_view_audio_btn");

            Intent intent = new Intent(mContext, MyViewAudioActivity.class);
            // Started without a request code, so no result comes back to this fragment.
            mContext.startActivity(intent);
        }
    }
}
