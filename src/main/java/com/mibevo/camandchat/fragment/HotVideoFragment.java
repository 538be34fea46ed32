/*
 * Shows videos from VideoViewModel in a two-column paged grid, with pull-to-refresh and a reload
 * after a relayed activity result with code 1000 and RESULT_OK. On view creation it sets the
 * app-wide search filters to hot ordering and to the sex opposite the user's. On view destruction
 * it sets them to those same values again, so screens that read superApp afterwards start from the
 * defaults. The fragment stays on the shared EventBus for the lifetime of its view.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.HotVideoAdapter;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.viewmodel.VideoViewModel;
import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.github.angads25.toggle.model.ToggleableView;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class HotVideoFragment extends Fragment {
    private static final String DEBUG_TAG = "##HotVideoFragment";
    private Context mContext;

    private RecyclerView rv;

    /**
     * Sex filter switch; its listener only logs the new state and changes no filter.
     */
    public LabeledSwitch spinner_sex;

    private TopApplication superApp = null;

    private HotVideoAdapter adapter = null;

    private VideoViewModel itemViewModel;


    public HotVideoFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.video_list, container, false);
        DLog.d(DEBUG_TAG, "## onCreateView");
        EventBus.getInstance().register(this);
        mContext = getActivity();
        superApp = (TopApplication) getActivity().getApplication();
        //성별 필터 : 기본값은 상대 성별
        superApp.searchOrder = "hot";
        // E.g. a user whose sex is 여 searches 남, and any other value, including an unset one,
        // searches 여.
        if ("여".equals(superApp.myUserSex)) {
            superApp.searchSex = "남";
        } else {
            superApp.searchSex = "여";
        }
        rv = (RecyclerView) rootView.findViewById(R.id.new_video_rv);
        GridLayoutManager manager = new GridLayoutManager(mContext, 2);
        rv.setLayoutManager(manager);
        // With no item animator, cells are not animated when a new paged list is swapped in.
        rv.setItemAnimator(null);
        // The factory passes the Application into VideoViewModel; scoping it to this fragment
        // keeps the same view model when the view is recreated, for as long as the fragment lives.
        itemViewModel = ViewModelProviders.of(this, new VideoViewModel.ViewModelFactory(getActivity().getApplication())).get(VideoViewModel.class);
        adapter = new HotVideoAdapter(mContext, this);

        // Observed with the view lifecycle owner, so the observer goes away with the view; each
        // new PagedList is handed to the adapter through submitList.
        itemViewModel.pagedList.observe(getViewLifecycleOwner(), new Observer<PagedList<HashMap>>() {
            @Override
            public void onChanged(PagedList<HashMap> item) {
                DLog.d(DEBUG_TAG, "## pagedList : " + item.size());
                adapter.submitList(item);
            }
        });
        rv.setAdapter(adapter);

        //SwipeRefreshLayout
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshNewVideo);
        //Setup refresh listener which triggers new data loading
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped right after the reload is requested, not when the new
                // data arrives.
                if (refreshLayout.isRefreshing()) {
                    //데이터를 초기화 하고 다시받는다.
                    dataRefresh();
                    refreshLayout.setRefreshing(false);
                    DLog.d(DEBUG_TAG, "## refreshLayout : " + 1);
                }
            }
        });

        spinner_sex = (LabeledSwitch) rootView.findViewById(R.id.new_search_sex);
        spinner_sex.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(ToggleableView toggleableView, boolean isOn) {
                DLog.d(DEBUG_TAG, "#######isOn : " + isOn);
            }
        });
        ((HomeActivity) mContext).fab.attachToRecyclerView(rv);
        return rootView;
    }

    /**
     * Asks the view model to reload; the new list reaches the adapter through the pagedList
     * observer.
     */
    public void dataRefresh() {
        itemViewModel.refresh();
    }

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## ImgTalkFragment onActivityResult() : " + requestCode + " / " + resultCode);
        // 1000 is the only request code acted on, and only when the result is RESULT_OK.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                dataRefresh();
            }
        }
    }

    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        EventBus.getInstance().unregister(this);
        // Restores the defaults that onCreateView set, undoing any filter change made while this
        // view was shown.
        if ("여".equals(superApp.myUserSex)) {
            superApp.searchSex = "남";
        } else {
            superApp.searchSex = "여";
        }
        superApp.searchOrder = "hot";
        super.onDestroyView();
    }
}
