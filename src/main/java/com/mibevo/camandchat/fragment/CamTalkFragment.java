/*
 * Shows a three-column paged grid of cam-talk entries from CamTalkViewModel and lets the user
 * filter it by gender, switch to the text list, or send a quick random video-chat request. Filter
 * and list-mode choices are kept on shared TopApplication fields, such as imSearchSex and
 * imSearchList, rather than in the fragment, and each filter click calls dataRefresh so the view
 * model rebuilds its list. The fragment registers on the EventBus in onCreateView and unregisters
 * in onDestroyView; while registered, activity results posted to the bus reach onActivityResult.
 * The host activity must be HomeActivity, because several calls cast to it.
 */
package com.mibevo.camandchat.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.CamTalkAdapter;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.CamAnswerActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.PointCheckActivity;
import com.mibevo.camandchat.view.RandomCamStartActivity;
import com.mibevo.camandchat.viewmodel.CamTalkViewModel;
import com.squareup.otto.Subscribe;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CamTalkFragment extends Fragment {
    private static final String DEBUG_TAG = "##CamTalkFragment";

    /**
     * Set to this instance on every onCreateView, so code elsewhere can reach the fragment that
     * most recently built its view.
     */
    public static Fragment mFragment;

    private Context mContext;
    private TopApplication superApp = null;
    private CamTalkAdapter adapter = null;
    private CamTalkViewModel itemViewModel;
    private RecyclerView rv_image;
    private BootstrapButton search_all, search_man, search_woman;
    public BootstrapButton quick_cnt;

    private LinearLayout quick_btn;
    private StickySwitch switch_list;

    /**
     * Progress spinner that the paged-list observer shows when a list arrives empty; onDestroyView
     * sets it to null.
     */
    public Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cam_talk_list, container, false);
        DLog.d(DEBUG_TAG, "## onCreateView");

        // Must stay paired with the unregister in onDestroyView; otherwise a destroyed view would
        // keep receiving bus events.
        EventBus.getInstance().register(this);

        mContext = getContext();
        mFragment = this;

        superApp = (TopApplication) getActivity().getApplication();
        // Because this is set to "image" before the switch check further down, the switch always
        // starts on RIGHT when this view is built.
        superApp.imSearchList = "image";

        // Built here but not shown; the observer shows it only when an empty page list arrives.
        dialog = new Dialog(mContext, R.style.NewDialog);
        LayoutInflater inflater1 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater1.inflate(R.layout.progress_circle, null);

        dialog.setContentView(layout);


        final TextView tv1 = (TextView) view.findViewById(R.id.image_talk_top_text);
        // The top notice is visible only for female users and hidden for everyone else.
        if ("여".equals(superApp.myUserSex))
        {
            tv1.setVisibility(View.VISIBLE);
            tv1.setText("10초이상 영상 채팅시 별이 적립됩니다.");
        } else {
            tv1.setVisibility(View.GONE);
        }

        search_all = (BootstrapButton) view.findViewById(R.id.search_all);
        search_man = (BootstrapButton) view.findViewById(R.id.search_man);
        search_woman = (BootstrapButton) view.findViewById(R.id.search_woman);

        switch_list = (StickySwitch) view.findViewById(R.id.switch_image_list);

        // Highlights the button that matches the saved filter; any other value, including null or
        // "전체", highlights the all button.
        if ("남".equals(superApp.imSearchSex))
        {
            search_all.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 전체
            search_man.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY); // 남
            search_woman.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 여
        } else if ("여".equals(superApp.imSearchSex)) {
            search_all.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 전체
            search_man.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 남
            search_woman.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY); // 여
        } else {
            search_all.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY); // 전체
            search_man.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 남
            search_woman.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 여
        }

        rv_image = (RecyclerView) view.findViewById(R.id.img_image_rv);

        GridLayoutManager layoutManager = new GridLayoutManager(mContext , 3);
        rv_image.setLayoutManager(layoutManager);
        // With no item animator, resubmitted lists replace the cells without change animations.
        rv_image.setItemAnimator(null);

        // Scoped to this fragment, so the same view model survives view recreation while the
        // fragment lives.
        itemViewModel = ViewModelProviders.of(this, new CamTalkViewModel.CamTalkViewModelFactory(
                getActivity().getApplication())).get(CamTalkViewModel.class);

        adapter = new CamTalkAdapter(mContext, this);

        // Tied to the view lifecycle owner, so the observer stops when the view is destroyed and a
        // new one is added on the next onCreateView.
        itemViewModel.talkPagedList.observe(getViewLifecycleOwner(), new Observer<PagedList<HashMap>>() {
            @Override
            public void onChanged(PagedList<HashMap> pagedList) {
                DLog.d(DEBUG_TAG, "## pagedList : " + pagedList.size());
                if (((HomeActivity)getActivity()).camTalkFragment != null) {
                    // An empty list shows the spinner only while HomeActivity holds a
                    // camTalkFragment reference, and only if it is not already showing, so
                    // repeated empty lists do not show it twice.
                    if (pagedList.size() <= 0){
                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }

                    }
                }
                // Submitted even when empty, so the grid clears instead of keeping stale cells.
                adapter.submitList(pagedList);
            }
        });
        rv_image.setAdapter(adapter);
        ((HomeActivity)mContext).fab.attachToRecyclerView(rv_image);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshCamTalk);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Acts only when the swipe really started a refresh; the spinner is cleared right
                // after the request instead of waiting for new data.
                if(swipeRefreshLayout.isRefreshing())
                {
                    dataRefresh();
                    swipeRefreshLayout.setRefreshing(false);
                    DLog.d(DEBUG_TAG, "## refreshLayout : 1");
                }
            }
        });

        // Each filter button writes the shared imSearchSex value, moves the PRIMARY highlight to
        // itself and reloads, so the choice outlives this view.
        search_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.d(DEBUG_TAG, "## Click search_all");
                superApp.imSearchSex = "전체";

                search_all.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY); // 전체
                search_man.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 남
                search_woman.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 여
                dataRefresh();
            }
        });
        search_man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.d(DEBUG_TAG, "## Click search_all");
                superApp.imSearchSex = "남";

                search_all.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 전체
                search_man.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY); // 남
                search_woman.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 여
                dataRefresh();
            }
        });
        search_woman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.d(DEBUG_TAG, "## Click search_all");
                superApp.imSearchSex = "여";

                search_all.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 전체
                search_man.setBootstrapBrand(DefaultBootstrapBrand.REGULAR); // 남
                search_woman.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY); // 여
                dataRefresh();
            }
        });

        if ("text".equals(superApp.imSearchList)) {
            switch_list.setDirection(StickySwitch.Direction.LEFT, true);
        } else {
            switch_list.setDirection(StickySwitch.Direction.RIGHT, false);
        }
        // Only a LEFT selection navigates: it records "text" as the list mode and asks
        // HomeActivity to show the "cam_text" fragment, while RIGHT does nothing.
        switch_list.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange( StickySwitch.Direction direction, String text) {
                switch_list.setDirection(StickySwitch.Direction.LEFT, true, false);
                DLog.d(DEBUG_TAG, "########Now Selected : " + direction.name() + ", Current Text : " + text);
                switch (direction) {
                    case RIGHT:
                        break;
                    case LEFT:
                        // goTextFragment
                        DLog.d(DEBUG_TAG, "## setCheckedChangeListener switch_list : text");
                        superApp.imSearchList = "text";
                        ((HomeActivity)getActivity()).goFragment("cam_text");
                        break;
                }
            }
        });

        quick_btn = (LinearLayout) view.findViewById(R.id.quick_send);
        quick_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## Click quick_btn");

                // Male users are warned that OUT_RD_POINT points will be spent; all other users
                // get a plain confirmation.
                if ("남".equals(superApp.myUserSex))
                {
                    createMessage("빠른 영상채팅 신청", superApp.OUT_RD_POINT + "포인트가 소모됩니다.");
                } else {
                    createMessage("빠른 영상채팅 신청", "빠른 영상채팅 신청을 합니다.");
                }
            }
        });

        quick_cnt = (BootstrapButton) view.findViewById(R.id.quick_cnt);

        DLog.d(DEBUG_TAG, "#######superApp.imSearchSex : " + superApp.imSearchSex);
        return view;
    }

    /**
     * On "예", a male user must pass checkPoint before RandomCamStartActivity opens, targeting the
     * opposite gender. A female user skips the point check, and a user with any other or unset
     * gender starts nothing. The activity is started through the host activity with request code
     * 1, so its result goes to the activity, and code 1 does not match the 1000 case handled
     * below.
     */
    private void createMessage(String title, String content) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton("예", (dialog, id) -> {
            dialog.cancel();

            // 남 -> 여
            if ("남".equals(superApp.myUserSex)) {
                if (checkPoint()) {
                    Intent intent = new Intent(mContext, RandomCamStartActivity.class);
                    intent.putExtra("to_user_gender", "여");
                    ((Activity)mContext).startActivityForResult(intent, 1);
                }
                // 여 -> 남
            } else if ("여".equals(superApp.myUserSex)) {
                Intent intent = new Intent(mContext, RandomCamStartActivity.class);
                intent.putExtra("to_user_gender", "남");
                ((Activity)mContext).startActivityForResult(intent, 1);
            }
        });
        builder.setNegativeButton("아니오", (dialog, id) -> {
            dialog.cancel();

        });
        builder.create();
        builder.show();
    }

    /**
     * Expects a JSON object with both from_user_id and room_key; a missing key makes get return
     * null, and toString then throws. For {"from_user_id":"u1","room_key":"r9"}, CamAnswerActivity
     * opens with to_user_id "u1" and room_key "r9".
     */
    public void openAnswer(Context context, String json)
    {
        DLog.d(DEBUG_TAG, "#######openAnswer : " + json);
        JSONObject jsonObj = (JSONObject) JSONValue.parse(json);
        String to_user_id = jsonObj.get("from_user_id").toString();
        String room_key = jsonObj.get("room_key").toString();
        DLog.d(DEBUG_TAG, "#######openList room_key : " + room_key);

        Intent in = new Intent(context, CamAnswerActivity.class);
        in.putExtra("to_user_id", to_user_id);
        in.putExtra("room_key", room_key);
        context.startActivity(in);
    }

    /**
     * Only asks the view model to refresh; the new list reaches the grid later through the
     * talkPagedList observer.
     */
    public void dataRefresh()
    {
        itemViewModel.refresh();
    }

    /**
     * Otto calls this on the bus's thread with results posted by other code and forwards them to
     * onActivityResult.
     */
    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## ImgTalkFragment onActivityResult() : "+requestCode + " / " + resultCode);

        // Only request code 1000 with RESULT_OK reloads the list; every other code or result is
        // ignored.
        switch(requestCode) {
            case 1000:
                switch(resultCode) {
                    case Activity.RESULT_OK:
                        dataRefresh();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    /**
     * Dismisses a spinner that is still showing before the view goes away, then clears the field
     * so later dialog checks see null.
     */
    @Override
    public void onDestroyView(){
        DLog.d(DEBUG_TAG, "####onDestroyView1");
        EventBus.getInstance().unregister(this);
        if(dialog != null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            dialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Compares the user's points with the cost and returns true when the user can pay. A blank
     * MY_POINT is saved back as "0", and a non-numeric value in either field throws
     * NumberFormatException. For example, with OUT_RD_POINT "50" and MY_POINT "30", 30 < 50, so
     * PointCheckActivity opens with point "30" and out_point "50", and the method returns false.
     * With MY_POINT "50", it returns true.
     */
    public boolean checkPoint() {
        int outPoint = Integer.parseInt(superApp.OUT_RD_POINT);

        if ("".equals(Util.trim(superApp.MY_POINT))){
            superApp.MY_POINT = "0";
        }

        DLog.e(DEBUG_TAG, "outPoint : " + outPoint);
        DLog.e(DEBUG_TAG, "point : " + superApp.MY_POINT);

        if (Integer.parseInt(superApp.MY_POINT) < outPoint) {
            Intent intent = new Intent(mContext, PointCheckActivity.class);
            intent.putExtra("point", superApp.MY_POINT);
            intent.putExtra("out_point", outPoint+"");
            startActivity(intent);
            return false;
        }
        return true;
    }
}
