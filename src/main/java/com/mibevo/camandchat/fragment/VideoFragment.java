/*
 * Shows a three-column grid of video items taken from the paged list in VideoViewModel, and lets
 * the user change the search filters before reloading. The sex and order switches, the
 * swipe-to-refresh gesture and a successful activity result all end in dataRefresh. dataRefresh
 * asks the view model to reload, and the new PagedList comes back through the observer and is
 * passed to the adapter. The filter values live on the shared TopApplication object rather than in
 * this fragment. onDestroyView resets them, and it also undoes the event-bus registration made in
 * onCreateView.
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

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.VideoAdapter;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.MyViewVideoActivity;
import com.mibevo.camandchat.viewmodel.VideoViewModel;
import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.github.angads25.toggle.model.ToggleableView;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class VideoFragment extends Fragment implements View.OnClickListener {
    private final static String DEBUG_TAG = "##VideoFragment";
    private TopApplication superApp = null;
    private Context mContext;

    private RecyclerView rv;
    private VideoAdapter adapter = null;

    private VideoViewModel itemViewModel;

    private LabeledSwitch spinner_sex;
    private LabeledSwitch spinner_order;

    private BootstrapButton my_view_list_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_list, container, false);
        DLog.d(DEBUG_TAG, "## onCreateView");

        // Registration happens on every view creation and is paired with the unregister in
        // onDestroyView, so the fragment only receives bus events while its view exists.
        EventBus.getInstance().register(this);

        mContext = getActivity();

        // searchSex and searchOrder are written to fields of this application object, so they
        // outlive this fragment's view.
        superApp = ((TopApplication)getActivity().getApplication());

        rv = (RecyclerView)view.findViewById(R.id.new_video_rv);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
        rv.setLayoutManager(gridLayoutManager);
        // With no item animator, list updates from submitList replace cells without change
        // animations.
        rv.setItemAnimator(null);

        // The view model is scoped to this fragment and built through a factory that is given the
        // Application.
        itemViewModel = ViewModelProviders.of(this, new VideoViewModel.ViewModelFactory(getActivity().getApplication())).get(VideoViewModel.class);

        adapter = new VideoAdapter(mContext, this);

        // Observing with the view lifecycle owner drops this observer when the view is destroyed,
        // so a recreated view does not add a second observer.
        itemViewModel.pagedList.observe(getViewLifecycleOwner(), new Observer<PagedList<HashMap>>() {
                    @Override
                    public void onChanged(PagedList<HashMap> items) {
                        DLog.d(DEBUG_TAG, "## pagedList : "+items.size());
                        adapter.submitList(items);
                    }
                });

        rv.setAdapter(adapter);

        my_view_list_btn = (BootstrapButton)view.findViewById(R.id.my_view_list_btn);
        my_view_list_btn.setOnClickListener(this);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshNewVideo);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared right after dataRefresh returns, so it does not wait for
                // the reload to finish.
                if (refreshLayout.isRefreshing()) {
                    dataRefresh();
                    refreshLayout.setRefreshing(false);
                    DLog.d(DEBUG_TAG, "## refreshLayout : 1");
                }
            }
        });


        //sex listener
        spinner_sex = (LabeledSwitch) view.findViewById(R.id.new_search_sex);

        spinner_sex.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(ToggleableView toggleableView, boolean isOn) {
                DLog.d(DEBUG_TAG, "#######isOn : " + isOn);
                if(isOn) superApp.searchSex = "여";
                else     superApp.searchSex = "남";

                dataRefresh();
            }
        });

        // The order always restarts at "new" when the view is built, and each switch change
        // overwrites it with "hot" or "new" before reloading.
        superApp.searchOrder = "new";
        spinner_order = (LabeledSwitch) view.findViewById(R.id.new_search_order);
        spinner_order.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(ToggleableView toggleableView, boolean isOn) {
                DLog.d(DEBUG_TAG, "#######isOn : " + isOn);
                if(isOn) superApp.searchOrder = "hot";
                else     superApp.searchOrder = "new";

                dataRefresh();
            }
        });


        // The searched sex is the opposite of the user's own. For example, myUserSex "여" gives
        // searchSex "남", the switch off and the button hidden. Any other value, including null,
        // gives "여", the switch on and the button shown.
        if("여".equals(superApp.myUserSex)) {
            my_view_list_btn.setVisibility(View.GONE);

            superApp.searchSex = "남";
            spinner_sex.setOn(false);
        } else {
            my_view_list_btn.setVisibility(View.VISIBLE);

            superApp.searchSex = "여";
            spinner_sex.setOn(true);
        }

        ((HomeActivity)mContext).fab.attachToRecyclerView(rv);

        return view;
    }

    /**
     * The only refresh path: every trigger in this fragment reloads through the view model.
     */
    public void dataRefresh() {
        itemViewModel.refresh();
    }

    /**
     * Otto calls this for ActivityResultEvent posts while the fragment is registered, which routes
     * results delivered elsewhere into onActivityResult.
     */
    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        this.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## ImgTalkFragment onActivityResult() : " + requestCode + " / " + resultCode);
        // Only request code 2000 with RESULT_OK reloads the list; all other results are ignored.
        if(requestCode == 2000) {
            if(resultCode == Activity.RESULT_OK) {
                dataRefresh();
            }
        }
    }

    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        EventBus.getInstance().unregister(this);

        // Restores the same opposite-of-own sex default and "new" order that onCreateView sets, so
        // filters chosen here do not carry over to the next view.
        if("여".equals(superApp.myUserSex)) {
            superApp.searchSex = "남";
        } else {
            superApp.searchSex = "여";
        }
        superApp.searchOrder = "new";

        super.onDestroyView();
    }

    //동영상 리스트화면이동
    @Override
    public void onClick(View v) {
        // Only the my-view-list button is handled here; it is visible only when myUserSex is not
        // "여".
        if(v.getId() == R.id.my_view_list_btn) {
            DLog.d(DEBUG_TAG, "#######my_view_list_btn");

            Intent intent = new Intent(mContext, MyViewVideoActivity.class);
            mContext.startActivity(intent);
        }
    }
}
