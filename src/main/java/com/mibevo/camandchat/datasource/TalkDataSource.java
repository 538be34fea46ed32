/*
 * Supplies the paging library with pages of talk posts from the app server, filtered by the sex
 * and area choices held in the shared TopApplication. loadInitial requests page FIRST_PAGE and
 * hands on FIRST_PAGE+1. loadAfter requests the key it gets and passes key+1. Both loads build the
 * same request from TopApplication's filter fields at the moment they run. Each reply is reparsed
 * with json-simple into one HashMap per post. On failure both loads show an error toast; loadAfter
 * also passes back the key it was given.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Keys are page numbers sent as pageNum. Each item is a HashMap copied from one post.
 */
public class TalkDataSource extends PageKeyedDataSource<Long, HashMap> {

    private static final String DEBUG_TAG = "##TalkDataSource";

    private TopApplication superApp = null;
    /**
     * Application context, used only for Toasts.
     */
    private Context mContext;

    /**
     * Page number of the first request; the first next key derived from it is 2.
     */
    public static long FIRST_PAGE = 1;
    public static int PAGE_SIZE = 20;

    /**
     * The application itself is cast to TopApplication, so any other Application type throws
     * ClassCastException here.
     */
    public TalkDataSource(@NonNull Application application) {
        super();
        this.mContext = application.getApplicationContext();
        superApp = (TopApplication) application;
    }

    /**
     * Called once for the first page. It returns at once, and results arrive through callback when
     * the queued request ends.
     */
    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull LoadInitialCallback<Long, HashMap> callback) {

        // Scalars comes before Gson; Retrofit uses the first converter that accepts a type, so
        // Strings go through Scalars and JsonObject replies through Gson.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl("http://app-server.example:8080/")
                                                         .addConverterFactory(ScalarsConverterFactory.create())
                                                         .addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        NaoService naoService = retrofit.create(NaoService.class);
        JSONObject jsobj = new JSONObject();
        // If the shared area filter holds "전체", it is overwritten with "" in TopApplication
        // itself. Every later load and any other reader of searchTalkArea then sees the empty
        // string.
        if("전체".equals(superApp.searchTalkArea)) superApp.searchTalkArea = "";
        // app_type is fixed to "CC" and search_age is always sent empty. Sex and area are read
        // from TopApplication at each load, so a change to them affects only pages loaded
        // afterwards.
        jsobj.put("app_type","CC");
        jsobj.put("user_id",superApp.myUserId);
        jsobj.put("pageNum",FIRST_PAGE);
        jsobj.put("search_sex",superApp.searchTalkSex);
        jsobj.put("search_age","");
        jsobj.put("search_area",superApp.searchTalkArea);

        // The request takes the form {"clientPara":{...}}, sent as JSON text to talkAreaList.
        JSONObject jsobjSend = new JSONObject();
        jsobjSend.put("clientPara",jsobj);

        Call<JsonObject> NaoLogin = naoService.talkAreaList(jsobjSend.toString());
        // Retrofit on Android runs enqueue callbacks on the main thread, so the Toasts below can
        // be shown directly.
        NaoLogin.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();
                    if (responseBody != null) {
                        // Reparses the Gson body's JSON text with json-simple. A missing "Result"
                        // or "isSuccess" throws inside the callback.
                        Object json = JSONValue.parse(String.valueOf(responseBody));
                        JSONObject jsonObject = (JSONObject) json;
                        JSONObject jsonObjectResult = (JSONObject) jsonObject.get("Result");

                        String strCheckSuccess = jsonObjectResult.get("isSuccess").toString();
                        // Only "01" is success. bbsCount and topString must then be present, since
                        // calling toString on a missing value throws.
                        if ("01".equals(strCheckSuccess)) {
                            // 페이징 정보
                            String pageing = jsonObjectResult.get("bbsCount").toString();
                            String pages = jsonObjectResult.get("topString").toString();
                            // bbsCount is only logged; the next key does not depend on it.
                            DLog.d(DEBUG_TAG,"## bbsCount : "+pageing);

                            List<HashMap> result = new ArrayList<>();
                            JSONArray jsonArray = (JSONArray) jsonObjectResult.get("result");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject listdata = (JSONObject) jsonArray.get(i);

                                // Copies a fixed set of post fields, and absent ones are stored as
                                // null. Unlike the count fields in other sources, nothing here is
                                // converted to a string.
                                HashMap jData = new HashMap();
                                jData.put("user_name",listdata.get("user_name"));
                                jData.put("title",listdata.get("title"));
                                jData.put("user_id",listdata.get("user_id"));
                                jData.put("user_sex",listdata.get("user_sex"));
                                jData.put("user_area",listdata.get("user_area"));
                                jData.put("user_age",listdata.get("user_age"));
                                jData.put("days",listdata.get("days"));
                                jData.put("times",listdata.get("times"));
                                jData.put("user_bbs_point",listdata.get("user_bbs_point"));
                                jData.put("talk_img",listdata.get("talk_img"));
                                jData.put("user_img",listdata.get("user_img"));
                                jData.put("si",listdata.get("si"));
                                result.add(jData);
                            }
                            // A null previous key rules out loadBefore; FIRST_PAGE+1, that is 2,
                            // becomes the first key for loadAfter.
                            callback.onResult(result, null, FIRST_PAGE+1);
                        }
                    }else{
                        Toast.makeText(mContext,"오류!!",Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@"+"loadInitial onFailure");
                // On failure a toast is shown and the initial load ends with an empty list and
                // null keys, which ends paging.
                Toast.makeText(mContext,"오류!!",Toast.LENGTH_SHORT).show();
                callback.onResult(new ArrayList<HashMap>(), null, null);
            }
        });
    }

    /**
     * Called as the list nears its end, with the key from the previous load.
     */
    @Override
    public void loadAfter(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {

        DLog.d(DEBUG_TAG, "@@@@@@"+"loadAfter params.key : "+String.valueOf(params.key));

        Retrofit.Builder builder = new Retrofit.Builder().baseUrl("http://app-server.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        // 각 api에 맞는 interface를 통해서 retrofit 객체를 생성한다.
        NaoService naoService = retrofit.create(NaoService.class);

        JSONObject jsobj = new JSONObject();
        // Applies the same "전체" reset as loadInitial, since the shared value may have been set
        // back since then.
        if("전체".equals(superApp.searchTalkArea)) superApp.searchTalkArea = "";
        jsobj.put("app_type","CC");
        jsobj.put("user_id",superApp.myUserId);
        // The received key is sent unchanged as the page number.
        jsobj.put("pageNum",params.key);
        jsobj.put("search_sex",superApp.searchTalkSex);
        jsobj.put("search_age","");
        jsobj.put("search_area",superApp.searchTalkArea);

        JSONObject jsobjSend = new JSONObject();
        jsobjSend.put("clientPara",jsobj);

        Call<JsonObject> NaoLogin = naoService.talkAreaList(jsobjSend.toString());
        NaoLogin.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();
                    if (responseBody != null) {
                        Object json = JSONValue.parse(String.valueOf(responseBody));
                        JSONObject jsonObject = (JSONObject) json;
                        JSONObject jsonObjectResult = (JSONObject) jsonObject.get("Result");

                        String strCheckSuccess = jsonObjectResult.get("isSuccess").toString();
                        if ("01".equals(strCheckSuccess)) {
                            // 페이징 정보
                            String pageing = jsonObjectResult.get("bbsCount").toString();
                            // The count is logged only and has no effect on the keys.
                            DLog.d(DEBUG_TAG,"## bbsCount : "+pageing);

                            List<HashMap> result = new ArrayList<>();
                            JSONArray jsonArray = (JSONArray) jsonObjectResult.get("result");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject listdata = (JSONObject) jsonArray.get(i);

                                HashMap jData = new HashMap();
                                jData.put("user_name",listdata.get("user_name"));
                                jData.put("title",listdata.get("title"));
                                jData.put("user_id",listdata.get("user_id"));
                                jData.put("user_sex",listdata.get("user_sex"));
                                jData.put("user_area",listdata.get("user_area"));
                                jData.put("user_age",listdata.get("user_age"));
                                jData.put("days",listdata.get("days"));
                                jData.put("times",listdata.get("times"));
                                jData.put("user_bbs_point",listdata.get("user_bbs_point"));
                                jData.put("talk_img",listdata.get("talk_img"));
                                jData.put("user_img",listdata.get("user_img"));
                                jData.put("si",listdata.get("si"));
                                result.add(jData);
                            }
                            DLog.d(DEBUG_TAG, "@@@@@@"+"params.key" + (params.key+1));
                            // Hands on key+1, so after page 2 the next request is for page 3.
                            callback.onResult(result, params.key + 1);
                        }
                    }else{
                        Toast.makeText(mContext,"오류!!",Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@"+"loadAfter onFailure");
                Toast.makeText(mContext,"오류!!",Toast.LENGTH_SHORT).show();
                // On failure an empty page is returned with the same key, so any further loadAfter
                // asks for that page number again instead of skipping it.
                callback.onResult(new ArrayList<HashMap>(), params.key);
            }
        });
    }

    /**
     * Empty because loadInitial only ever reports a null previous key, so the library never loads
     * backwards.
     */
    @Override
    public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {
    }
}
