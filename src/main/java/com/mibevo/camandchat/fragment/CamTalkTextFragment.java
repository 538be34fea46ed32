/*
 * Shows a swipe-refreshable, paged vertical list of rows from CamTalkViewModel and offers a quick
 * random video chat. Gender filter buttons and the list-mode switch write their choice into the
 * shared TopApplication object, then refresh the view model or ask HomeActivity to swap fragments.
 * The quick-chat button opens a confirmation dialog; for a male user it first checks points
 * against TopApplication.OUT_RD_POINT before starting RandomCamStartActivity. Activity results
 * reach the fragment through the event bus, which it joins in onCreateView and leaves in
 * onDestroyView.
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.CamTalkTextAdapter;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.CamAnswerActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.PhoneAnswerActivity;
import com.mibevo.camandchat.view.PointCheckActivity;
import com.mibevo.camandchat.view.RandomCamStartActivity;
import com.mibevo.camandchat.viewmodel.CamTalkViewModel;
import com.squareup.otto.Subscribe;

import io.ghyeok.stickyswitch.widget.StickySwitch;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CamTalkTextFragment extends Fragment {
    private final static String DEBUG_TAG = "##CamTalkTextFragment";

    private Context mContext;
    /**
     * Static handle set to the fragment whose view was created most recently, so other code can
     * reach it without a fragment transaction lookup.
     */
    public static Fragment mFragment;
    private CamTalkViewModel itemViewModel;
    private RecyclerView rv_image;
    private BootstrapButton search_all;
    private BootstrapButton search_man;
    private BootstrapButton search_woman;
    /**
     * Application object that holds state shared across screens: the user's sex, the current sex
     * filter, the list mode and the point balance.
     */
    private TopApplication superApp = null;
    private StickySwitch switch_list;
    private LinearLayout quick_btn;
    public  BootstrapButton quick_cnt;
    private CamTalkTextAdapter adapter = null;
    /**
     * Progress dialog built once per view and shown by the list observer while the paged list is
     * empty; onDestroyView dismisses it and sets it to null.
     */
    public Dialog dialog;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cam_talk_text_list,container,false);

        DLog.d(DEBUG_TAG, "## onCreateView");

        // Registered here and unregistered in onDestroyView, so onActivityResultEvent only
        // receives events while a view exists.
        EventBus.getInstance().register(this);

        mContext = getContext();

        mFragment = this;

        superApp = (TopApplication) getActivity().getApplication();

        // Marks text mode as the current list mode; the check further down reads this value back,
        // so the switch always starts on the left here.
        superApp.imSearchList = "text";

        dialog = new Dialog(mContext, R.style.NewDialog);

        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflate.inflate(R.layout.progress_circle, null);

        dialog.setContentView(dialogView);

        TextView topText = (TextView)view.findViewById(R.id.image_talk_top_text);
        // The notice about earning stars for video chats of ten seconds or more is shown only when
        // the stored user sex is the female value.
        if("여".equals(superApp.myUserSex)) {
            topText.setVisibility(View.VISIBLE);
            topText.setText("10초이상 영상 채팅시 별이 적립됩니다.");
        } else {
            topText.setVisibility(View.GONE);
        }
        /**
         *  성별 검색 버튼
         */
        search_all = (BootstrapButton)view.findViewById(R.id.search_all);
        search_man = (BootstrapButton)view.findViewById(R.id.search_man);
        search_woman = (BootstrapButton)view.findViewById(R.id.search_woman);
        switch_list = (StickySwitch)view.findViewById(R.id.switch_text_list);

        // Highlights the button that matches the filter saved in the application object; any value
        // other than the male or female one, including null, highlights the all button.
        if("남".equals(superApp.imSearchSex)) {
            search_all.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
            search_man.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
            search_woman.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
        } else if("여".equals(superApp.imSearchSex)) {
            search_all.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
            search_man.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
            search_woman.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
        } else {
            search_all.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
            search_man.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
            search_woman.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
        }

        rv_image = (RecyclerView)view.findViewById(R.id.img_text_rv);
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());

        manager.setOrientation(LinearLayoutManager.VERTICAL);
        // The list keeps the same size when its contents change, and up to 20 off-screen row views
        // are cached to save rebinding while scrolling.
        rv_image.setHasFixedSize(true);
        rv_image.setItemViewCacheSize(20);
        rv_image.setDrawingCacheEnabled(true);
        rv_image.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
        rv_image.setLayoutManager(manager);

        // The view model is scoped to this fragment, so a configuration change gets the same
        // instance and its existing paged list back.
        itemViewModel = ViewModelProviders.of(this, new CamTalkViewModel.CamTalkViewModelFactory(this.getActivity().getApplication())).get(CamTalkViewModel.class);

        adapter = new CamTalkTextAdapter(mContext,this);

        itemViewModel.talkPagedList.observe(getViewLifecycleOwner(), new Observer<PagedList<HashMap>>() {
            @Override
            public void onChanged(PagedList<HashMap> pagedList) {

                DLog.d(DEBUG_TAG, "## pagedList : " + pagedList.size());

                // The progress dialog appears only when HomeActivity still holds a text-fragment
                // reference and the new list has no rows; it is not dismissed here when rows
                // arrive later.
                if(((HomeActivity)getActivity()).camTalkTextFragment != null) {
                    if(pagedList.size() <= 0) {
                        if (dialog != null) {
                            if(!dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                    }
                }

                // Every new page list is handed to the adapter, which diffs it against the one
                // shown before.
                adapter.submitList(pagedList);
            }
        });

        rv_image.setAdapter(adapter);

        ((HomeActivity)mContext).fab.attachToRecyclerView(rv_image);

        /**
         *  리프리쉬
         */
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshCamTalk);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
            public void onRefresh() {
                // Requests the reload, then hides the spinner at once rather than waiting for the
                // data to arrive.
                if (refreshLayout.isRefreshing()) {
                    dataRefresh();
                    refreshLayout.setRefreshing(false);
                    DLog.d(DEBUG_TAG,"## refreshLayout : 1");
                }
            }
        });

        /**
         *  전체, 남성, 여성 검색
         */
        search_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## Click search_all");

                // Storing the filter in the application object both drives this refresh and lets
                // onCreateView highlight the same button next time.
                superApp.imSearchSex = "전체";

                search_all.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                search_man.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                search_woman.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);

                dataRefresh();
            }
        });

        search_man.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## Click search_all");

                superApp.imSearchSex = "남";

                search_all.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                search_man.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);
                search_woman.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);

                dataRefresh();
            }
        });

        search_woman.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## Click search_all");

                superApp.imSearchSex = "여";

                search_all.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                search_man.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
                search_woman.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);

                dataRefresh();
            }
        });

        /**
         *  이미지 채팅 위치로
         */
        if("text".equals(superApp.imSearchList)) {
            switch_list.setDirection(StickySwitch.Direction.LEFT, true);
        } else {
            switch_list.setDirection(StickySwitch.Direction.RIGHT, true);
        }
        switch_list.setOnSelectedChangeListener(new StickySwitch.OnSelectedChangeListener() {
            @Override
            public void onSelectedChange(StickySwitch.Direction direction, String text) {
                // Only a move to the right is handled; moving left keeps the user on this text
                // list, so it needs no action.
                switch (direction) {
                    case RIGHT :
                        DLog.d(DEBUG_TAG, "## setCheckedChangeListener switch_list : image");

                        switch_list.setDirection(StickySwitch.Direction.RIGHT, true);

                        // The mode is recorded before the swap so the next screen sees image mode
                        // as current.
                        superApp.imSearchList = "image";
                        ((HomeActivity)getActivity()).goFragment("cam_imge");
                        break;
                }
            }
        });

        /**
         *  빠른 영상 채팅
         */
        quick_btn = (LinearLayout)view.findViewById(R.id.quick_text_send);
        quick_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## Click quick_btn");

                // A male user is warned about the point cost; every other user gets a plain
                // confirmation.
                if("남".equals(superApp.myUserSex)) {
                    createMessage("빠른 영상채팅 신청","" + TopApplication.OUT_RD_POINT + "포인트가 소모됩니다.");
                } else {
                    createMessage("빠른 영상채팅 신청","빠른 영상채팅 신청을 합니다.");
                }

            }
        });

        quick_cnt = (BootstrapButton)view.findViewById(R.id.quick_text_cnt);

        DLog.d(DEBUG_TAG,"#######superApp.imSearchSex : " + superApp.imSearchSex);

        return view;
    }

    /**
     * Builds and shows a yes/no confirmation with the given title and message; only the yes button
     * leads to starting a random video chat.
     */
    private void createMessage(String tmp,String message) {

        AlertDialog.Builder mMsg = new AlertDialog.Builder(mContext);

        mMsg.setTitle(tmp);
        mMsg.setMessage(message);
        mMsg.setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This dialog is the click parameter, the confirmation itself, not the progress
                // dialog field.
                dialog.cancel();

                if("남".equals(superApp.myUserSex)) {

                    // For a male user the chat starts only if checkPoint passes; otherwise
                    // checkPoint has already opened the point screen.
                    if(checkPoint()) {
                        Intent intent = new Intent(mContext, RandomCamStartActivity.class);
                        // The target gender is always the opposite of the user's own; a user whose
                        // sex is neither value starts nothing.
                        intent.putExtra("to_user_gender", "여");
                        ((Activity) mContext).startActivityForResult(intent,1);
                    }

                } else if("여".equals(superApp.myUserSex)) {

                    Intent intent = new Intent(mContext, RandomCamStartActivity.class);
                    intent.putExtra("to_user_gender","남");
                    ((Activity) mContext).startActivityForResult(intent,1);
                }
            }
        });

        mMsg.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // 다이얼로그 생성
        mMsg.create();
        mMsg.show();
    }

    /**
     * Parses a JSON string holding from_user_id and room_key and opens the video answer screen for
     * that room; the sender's id is passed on as the callee.
     */
    public void openAnswer(Context context,String aArgument){

        DLog.d(DEBUG_TAG,"#######openAnswer : " + aArgument);

        JSONObject jsonObject = (JSONObject) JSONValue.parse(aArgument);

        String fromUserId = jsonObject.get("from_user_id").toString();
        String roomKey = jsonObject.get("room_key").toString();

        DLog.d(DEBUG_TAG,"#######openList room_key : " + roomKey);

        Intent intent = new Intent(context,CamAnswerActivity.class);
        intent.putExtra("to_user_id", fromUserId);
        intent.putExtra("room_key",roomKey);
        context.startActivity(intent);

    }

    public void openPhoneAnswer(Context context,String aArgument) {

        DLog.d(DEBUG_TAG,"#######openAnswer : " + aArgument);

        // Same parsing as openAnswer, but the room is opened in PhoneAnswerActivity instead.
        JSONObject jsonObject = (JSONObject) JSONValue.parse(aArgument);

        String fromUserId = jsonObject.get("from_user_id").toString();
        String roomKey = jsonObject.get("room_key").toString();

        DLog.d(DEBUG_TAG,"#######openList room_key : " + roomKey);

        Intent intent = new Intent(context,PhoneAnswerActivity.class);
        intent.putExtra("to_user_id", fromUserId);
        intent.putExtra("room_key",roomKey);
        context.startActivity(intent);
    }

    /**
     * Single entry point for reloading the list; the filter buttons, swipe refresh and a
     * successful result all use it.
     */
    public void dataRefresh() {

        itemViewModel.refresh();
    }

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent aEvent) {
        // Results delivered through the event bus are passed to onActivityResult, so they are
        // handled exactly like ones the system delivers to the fragment.
        onActivityResult(aEvent.getRequestCode(), aEvent.getResultCode(), aEvent.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## ImgTalkFragment onActivityResult() : "+ requestCode+" / "+resultCode);

        // Only request code 1000 with RESULT_OK triggers a reload; the code 1 used when starting a
        // quick chat matches no case and is ignored here.
        switch (requestCode) {
            case 1000 :
                if(resultCode == Activity.RESULT_OK) {

                    dataRefresh();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG,"####onDestroyView");

        EventBus.getInstance().unregister(this);

        // The observer is bound to the view lifecycle, so it stops firing after this; nulling
        // dialog releases the progress dialog of the destroyed view.
        if(dialog != null) {
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Returns true when the stored balance covers the quick-chat cost; otherwise it opens
     * PointCheckActivity with both numbers and returns false.
     */
    public boolean checkPoint() {

        boolean sendOK = true;

        int outPoint = Integer.parseInt(TopApplication.OUT_RD_POINT);

        // A blank or whitespace-only balance is saved back as "0" so the number parse below has
        // digits to read.
        if("".equals(Util.trim(superApp.MY_POINT))) {
            superApp.MY_POINT = "0";
        }

        DLog.e(DEBUG_TAG,"outPoint : " + outPoint);
        DLog.e(DEBUG_TAG,"point : " + superApp.MY_POINT);

        // For example, a balance of "30" against a cost of "50" gives 30 < 50, so the point screen
        // opens with point=30 and out_point=50 and sendOK becomes false.
        if (Integer.parseInt(superApp.MY_POINT) < outPoint) {
            // 보내기 실패 - 포인트 부족

            Intent intent = new Intent(mContext, PointCheckActivity.class);

            intent.putExtra("point", superApp.MY_POINT);
            intent.putExtra("out_point", outPoint + "");
            startActivity(intent);

            sendOK = false;
        }

        return sendOK;
    }



}
