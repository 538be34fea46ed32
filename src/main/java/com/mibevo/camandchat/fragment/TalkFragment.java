/*
 * Shows a paged, filterable list of talk posts fed by TalkViewModel, with two dropdowns that
 * choose sex and area. The filter values live on the application object as superApp.searchTalkSex
 * and searchTalkArea. Each spinner writes its value there and calls refresh on the view model,
 * whose paged list is observed and submitted to TalkAdapter. onCreateView presets the sex filter
 * to the opposite of the user's sex, and onDestroyView resets both filters and closes any open
 * dropdown. Activity results arrive through the EventBus and reload the list only for request code
 * 2000 with RESULT_OK.
 */
package com.mibevo.camandchat.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.TalkAdapter;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.viewmodel.TalkViewModel;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class TalkFragment extends Fragment {

    /** 디버그 로그용. */
    private static final String DEBUG_TAG = "##TalkFragment";

    private TopApplication superApp = null;

    private Context mContext;
    /**
     * Both dropdowns are public fields. Each one's click handler also closes the other, so at most
     * one is open at a time.
     */
    public PowerSpinnerView spinner_sex;
    public PowerSpinnerView spinner_area;

    //viewmodel
    private TalkViewModel itemViewModel;

    private RecyclerView rv;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * A new adapter is built on every onCreateView and given this fragment.
     */
    private TalkAdapter adapter = null;

    /**
     * The framework recreates fragments through a public no-argument constructor, so all setup
     * happens in onCreateView.
     */
    public TalkFragment() {
        // 생성은 반드시 기본생성자
    }


    /**
     * fragment class 생명주기 : onAttach() > onCreate() > onCreateView() > onActivityCreated() > ..
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.talk_list, container, false);

        // Paired with the unregister in onDestroyView, so bus events reach this fragment only
        // while its view exists.
        EventBus.getInstance().register(this);

        this.mContext = getActivity();

        superApp = (TopApplication) getActivity().getApplication();

        DLog.d(DEBUG_TAG, "## ===============================");

        //대화 필요한 변수 초기화
        if ("여".equals(superApp.myUserSex)) {
            // The default sex filter is the opposite sex. A "여" user gets "남", and every other
            // value, including null, gets "여". searchTalkArea is not touched here, so it keeps
            // whatever was last stored.
            superApp.searchTalkSex = "남";
        } else {
            superApp.searchTalkSex = "여";
        }

        // recycler view
        rv = (RecyclerView) rootView.findViewById(R.id.rv);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);


        // Because the provider is scoped to this fragment, the same view model survives view
        // recreation while the fragment lives.
        ViewModelProvider.Factory factory = new TalkViewModel.TalkViewModelFactory(getActivity().getApplication());
        itemViewModel = ViewModelProviders.of(this, factory).get(TalkViewModel.class);


        // create the adapter
        adapter = new TalkAdapter(mContext, this);
        // set the same adapter to the recyclerview
        rv.setAdapter(adapter);

        // observe the itemPagedList from the viewmodel

        itemViewModel.talkPagedList.observe(getViewLifecycleOwner(), new Observer<PagedList<HashMap>>() {
            // Observing with the view lifecycle owner stops delivery once the view is destroyed.
            // Each emission, including those caused by refresh(), replaces the adapter's list.
            @Override
            public void onChanged(@Nullable PagedList<HashMap> pagedList) {
                // in case of any changes
                // submitting the items to adapter
                DLog.d(DEBUG_TAG, "## pagedList : " + pagedList.size());
                adapter.submitList(pagedList);
            }
        });


        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshTalk);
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


        TextView tv = (TextView) rootView.findViewById(R.id.talk_top_text);
        tv.setText("성매매 조장 및 알선은 불법입니다. 발견 시 신고 바랍니다.");


        // sex spinner
        spinner_sex = (PowerSpinnerView) rootView.findViewById(R.id.search_sex);
        spinner_sex.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int previousIndex, String previousText, int oldIndex, String text) {
                // The chosen text is stored in the shared filter before refresh() is called, and
                // the spinner label is set to match it.
                superApp.searchTalkSex = text;
                spinner_sex.setText(text);
                itemViewModel.refresh();
            }
        });

        spinner_sex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking toggles this dropdown open or closed.
                if (!spinner_sex.isShowing()) {
                    spinner_sex.show();
                } else {
                    spinner_sex.dismiss();
                }
                // spinner_area is assigned later in onCreateView, but this click can only happen
                // after onCreateView has finished, so it is set by then.
                if (spinner_area.isShowing()) {
                    spinner_area.dismiss();
                }
            }
        });


        // area spinner
        spinner_area = (PowerSpinnerView) rootView.findViewById(R.id.search_area);
        spinner_area.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int previousIndex, String previousText, int oldIndex, String text) {
                // Same pattern as the sex spinner: store the area, update the label, then reload.
                superApp.searchTalkArea = text;
                spinner_area.setText(text);
                itemViewModel.refresh();
            }
        });

        spinner_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!spinner_area.isShowing()) {
                    spinner_area.show();
                } else {
                    spinner_area.dismiss();
                }
                // Closing the sex dropdown keeps at most one popup open.
                if (spinner_sex.isShowing()) {
                    spinner_sex.dismiss();
                }
            }
        });

        // Labels are set from the shared filters after both spinners exist, so the first display
        // matches the values chosen above, for example "남" for a "여" user.
        spinner_sex.setText(superApp.searchTalkSex);

        spinner_area.setText(superApp.searchTalkArea);

        ((HomeActivity)mContext).fab.attachToRecyclerView(rv);

        return rootView;

    }


    // 새로고침
    public void dataRefresh() {
        // Uses itemViewModel without a check, so it may only be called after onCreateView has run.
        itemViewModel.refresh();
    }


    // EVENT 처리 부분
    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        // 전체화면과 연결되어 있는 Activity 에서 ActivityResult 실행후 이곳으로 Event 넘어오게 됨
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    /**
     * Reached both from the framework and from the bus event above. Only request code 2000 with
     * RESULT_OK reloads the list; data is not read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## TalkFragment onActivityResult() : " + requestCode + " / " + resultCode);

        if (requestCode == 2000) {
            if (resultCode == Activity.RESULT_OK) {
                dataRefresh();
            }
        }
    }


    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        // Paired with the register in onCreateView, so no event reaches this fragment after its
        // view is gone.
        EventBus.getInstance().unregister(this);

        // sex 변경되어 있을 수 있음
        if ("여".equals(superApp.myUserSex)) {
            // Both filters go back to their defaults, the opposite sex and "전체", so the next view
            // does not inherit a selection made in this one.
            superApp.searchTalkSex = "남";
        } else {
            superApp.searchTalkSex = "여";
        }
        superApp.searchTalkArea = "전체";
        // Dismissing both spinners ensures no dropdown popup stays open after the view is
        // destroyed.
        spinner_sex.dismiss();
        spinner_area.dismiss();
        super.onDestroyView();
    }
}
