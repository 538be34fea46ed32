/*
 * Loads a sex-filtered ranking from the server once per view creation and shows it twice. The
 * first three entries go into an auto-cycling image slider, and every entry goes into a vertical
 * RecyclerView. onCreateView first sets superApp.rankingSex to the opposite of the user's sex. It
 * then builds both adapters over their own ArrayLists and calls getData, which posts a JSON
 * request whose reply arrives on the handler with code 100. The handler copies each result row
 * into a HashMap and appends it to the lists the adapters already hold, or shows the empty-state
 * layout when there are no rows. onDestroyView unregisters from the EventBus and clears
 * rankingSex.
 */
package com.mibevo.camandchat.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.RankingAdapter;
import com.mibevo.camandchat.adapter.RankingTopAdapter;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.ActivityResultEvent;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.EventBus;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RankingFragment extends Fragment {

    /** 디버그 로그용. */
    private static final String DEBUG_TAG = "##RankingFragment";

    /**
     * Shared application state. myUserId and myUserSex are read here, and rankingSex is written
     * here and then sent as the search filter.
     */
    private TopApplication superApp = null;

    private Context mContext;

    private SliderView sliderView;
    private RankingTopAdapter topAdapter = null;

    private RecyclerView rv;
    private LinearLayoutManager mLinearLayoutManager;
    private RankingAdapter adapter = null;
    /**
     * Both lists are created in onCreateView and handed to their adapters. The handler changes
     * them in place and never reassigns them, so each adapter always sees the same instance.
     */
    private ArrayList<HashMap> rankingTopList = null;
    private ArrayList<HashMap> rankingList = null;

    /**
     * After a successful reply exactly one of these two areas is visible: the none area when the
     * result is empty, the view area otherwise.
     */
    private LinearLayout ranking_area_none;
    private LinearLayout ranking_area_view;

    // for handler use
    private Handler handler = new Handler() {
        // Only code 100, the value getData passes to NaoJson, is handled. The reply must be a JSON
        // object whose Result object holds isSuccess. "01" means success; any other value shows an
        // error toast and leaves both lists untouched.
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);

            if(msg.what==100){

                JSONObject myObject = ((JSONObject) JSONValue.parse(msg.obj.toString()));
                JSONObject pObject = (JSONObject) myObject.get("Result");
                String isSuccess = pObject.get("isSuccess").toString();
                if("01".equals(isSuccess)) {
                    JSONArray arrayResult = (JSONArray) pObject.get("result");
                    DLog.d(DEBUG_TAG, "#########arrayResult : " + arrayResult.size());
                    // An empty result empties both lists and switches to the none area.
                    if (arrayResult.size() <= 0) {
                        // 데이타 없음
                        rankingTopList.clear();
                        rankingList.clear();
                        adapter.notifyDataSetChanged();
                        ranking_area_none.setVisibility(View.VISIBLE);
                        ranking_area_view.setVisibility(View.GONE);
                    } else {
                        ranking_area_none.setVisibility(View.GONE);
                        ranking_area_view.setVisibility(View.VISIBLE);
                        JSONObject a;
                        // Rows are appended, not swapped in. getData runs once per onCreateView
                        // and the lists are new each time, so each view shows a single reply.
                        for (int i=0; i < arrayResult.size(); i++) {
                            a = (JSONObject) arrayResult.get(i);
                            // Each row becomes a raw HashMap with the same ten keys as the JSON
                            // row. A field missing from the row is stored as a null value, because
                            // the JSON object's get returns null for absent keys.
                            HashMap mapGrid = new HashMap();
                            mapGrid.put("user_id", a.get("user_id"));
                            mapGrid.put("user_name", a.get("user_name"));
                            mapGrid.put("user_status", a.get("user_status"));
                            mapGrid.put("user_sex", a.get("user_sex"));
                            mapGrid.put("user_age", a.get("user_age"));
                            mapGrid.put("user_img", a.get("user_img"));
                            mapGrid.put("talk_user_img", a.get("talk_user_img"));
                            mapGrid.put("cam_user_img", a.get("cam_user_img"));
                            mapGrid.put("user_score", a.get("user_score"));
                            mapGrid.put("good_cnt", a.get("good_cnt"));
                            // Indices 0, 1 and 2 also go to the slider. For example, a reply of
                            // five rows gives the slider three entries and the list five, with the
                            // top three appearing in both.
                            if (i <= 2) {
                                rankingTopList.add(mapGrid);
                                topAdapter.notifyDataSetChanged();
                            }
                            rankingList.add(mapGrid);
                            // notifyDataSetChanged runs after every append, so a reply of n rows
                            // triggers n full rebinds of the list.
                            adapter.notifyDataSetChanged();
                        }

                    }
                } else {
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            }

        }
    };


    /**
     * The framework recreates fragments through a public no-argument constructor, so all setup
     * happens in onCreateView.
     */
    public RankingFragment() {
        // 생성은 반드시 기본생성자
    }


    /**
     * fragment class 생명주기 : onAttach() > onCreate() > onCreateView() > onActivityCreated() > ..
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ranking_list, container, false);

        DLog.d(DEBUG_TAG, "## onCreateView");

        // Paired with the unregister in onDestroyView, so bus events reach this fragment only
        // while its view exists.
        EventBus.getInstance().register(this);

        this.mContext = getActivity();

        superApp = (TopApplication) getActivity().getApplication();

        // The ranking searches the opposite sex. A myUserSex of "여" searches "남", and every other
        // value, including null, searches "여".
        if ("여".equals(superApp.myUserSex))
            superApp.rankingSex = "남";
        else
            superApp.rankingSex = "여";

        TextView useRankingNotice = (TextView) rootView.findViewById(R.id.ranking_notice);

        // The notice is shown only when myUserSex is "여"; for any other value it is removed from
        // the layout.
        if ("여".equals(superApp.myUserSex)){
            useRankingNotice.setVisibility(View.VISIBLE);
            useRankingNotice.setText("여성 유저에게는 매월말 좋아요, 매너 점수를 합산 랭킹 3위까지 별을 적립해 드립니다.");
        } else {
            useRankingNotice.setVisibility(View.GONE);
        }


        // The slider list must exist before RankingTopAdapter is built, because the adapter is
        // given this exact instance and the handler fills it later.
        rankingTopList = new ArrayList<>();
        sliderView = (SliderView) rootView.findViewById(R.id.ranking_image_slider);
        topAdapter = new RankingTopAdapter(mContext, rankingTopList);
        sliderView.setSliderAdapter(topAdapter);
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM); //set indicator animation by using IndicatorAnimationType. :WORM or THIN_WORM or COLOR or DROP or FILL or NONE or SCALE or SCALE_DOWN or SLIDE and SWAP!!
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(2);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        sliderView.setScrollTimeInSec(3); //set scroll delay in seconds :
        sliderView.setAutoCycle(true);
        // Cycling starts while the slider is still empty. Entries appear once the reply fills
        // rankingTopList.
        sliderView.startAutoCycle();

        // data
        rankingList = new ArrayList<>();

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv = (RecyclerView) rootView.findViewById(R.id.ranking_rv);
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);

        // create the adapter
        adapter = new RankingAdapter(mContext, rankingList);
        // set the same adapter to the recyclerview
        rv.setAdapter(adapter);


        // Looked up before getData runs, so the handler can toggle them when the reply arrives.
        ranking_area_none = (LinearLayout) rootView.findViewById(R.id.ranking_area_none);
        ranking_area_view = (LinearLayout) rootView.findViewById(R.id.ranking_area_view);


        // 뷰 표시
        getData();

        return rootView;

    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    // 데이타
    public void getData() {

        // The request body is {"clientPara": {"app_type": "CC", "user_id": ..., "search_sex":
        // ...}}. search_sex comes from rankingSex, so onCreateView must set that value before
        // calling here. Any exception while building or sending the request is caught and dropped,
        // leaving the view as it was.
        try {
            JSONObject sendData = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String serverUrl = "http://chat-api.example:8080/" + "api/talk/getRanking.json";

            clientPara.put("app_type", "CC");
            clientPara.put("user_id", superApp.myUserId);
            clientPara.put("search_sex", superApp.rankingSex);
            sendData.put("clientPara", clientPara);

            Context mmContext = RankingFragment.this.mContext;

            // Code 100 is the value handleMessage matches to recognise this reply.
            NaoJson nao = new NaoJson(handler, serverUrl, mmContext, true, 100);
            nao.execute(sendData);

        } catch (Exception e) {
        }
    }




    // EVENT 처리 부분
    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        // 전체화면과 연결되어 있는 Activity 에서 ActivityResult 실행후 이곳으로 Event 넘어오게 됨
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    /**
     * Only logs the codes. No request code changes the ranking view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## MessageFragment onActivityResult() : " + requestCode + " / " + resultCode);
    }



    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        EventBus.getInstance().unregister(this);
        // rankingSex is cleared so that it holds a value only while this view exists; the next
        // onCreateView sets it again from myUserSex.
        superApp.rankingSex = "";
        super.onDestroyView();
    }
}
