/*
 * Pages the current user's message list from a remote service into the Paging library as one
 * HashMap per row. loadInitial asks for page FIRST_PAGE and loadAfter for each later key; both
 * build the same JSON request from superApp.myUserId, send it asynchronously through
 * NaoService.getMsg, and turn every object in the reply's Result.result array into a map with a
 * locally looked-up msg_cnt added. The key is a Long that grows by one per page, and loadBefore
 * adds nothing, so the list only grows forward.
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

public class MessageDataSource extends PageKeyedDataSource<Long, HashMap> {
    private final static String DEBUG_TAG = "##MessageDataSource";
    /**
     * Application context, used for the Toast calls in the response handlers so that no activity
     * is kept alive by this source.
     */
    private Context mContext;
    /**
     * The same Application cast to TopApplication, read for myUserId when a request is built and
     * for mDbManager while rows are mapped; the constructor's cast throws ClassCastException for
     * any other application class.
     */
    private TopApplication superApp = null;

    public static int PAGE_SIZE = 20;
    /**
     * Key of the first request: loadInitial sends it as pageNum and hands FIRST_PAGE + 1 (2 with
     * this value) on as the next key. It is static and not final, so a change affects every
     * instance.
     */
    public static long FIRST_PAGE = 1;

    /**
     * Must receive the running Application, which has to be a TopApplication for the cast below.
     */
    public MessageDataSource(Application application) {
        mContext = application.getApplicationContext();
        superApp = (TopApplication) application;
    }

    /**
     * Only starts the request and returns; the first page reaches Paging later, through
     * loadInitialCallback inside the enqueued callback.
     */
    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> loadInitialParams, @NonNull LoadInitialCallback<Long, HashMap> loadInitialCallback) {
        //remote data retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // A new Retrofit client and service proxy are built on every load. The scalars converter
        // is registered first so a plain String argument passes through unchanged, while Gson
        // turns the reply into a JsonObject.
        NaoService service = retrofit.create(NaoService.class);

        // Request shape: {"clientPara": {"user_id": <myUserId>, "pageNum": 1}}; getMsg receives
        // the whole thing as one JSON string.
        JSONObject obj2 = new JSONObject();
        obj2.put("user_id", superApp.myUserId);
        obj2.put("pageNum", FIRST_PAGE);

        JSONObject object = new JSONObject();
        object.put("clientPara", obj2);

        Call<JsonObject> jo = service.getMsg(object.toString());

        // Retrofit runs this callback on Android's main thread, which is what lets the handlers
        // show a Toast.
        jo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // Only a 2xx response is read any further.
                if (response.isSuccessful()) {
                    JsonObject ja = response.body();
                    if(ja != null) {
                        // The Gson tree is printed back to text and parsed again with json-simple,
                        // so the fields below come out as json-simple maps, lists, Strings and
                        // Longs.
                        JSONObject json = (JSONObject) JSONValue.parse(String.valueOf(ja));
                        JSONObject res = (JSONObject) json.get("Result");

                        // Rows are delivered only when Result.isSuccess prints as exactly "01".
                        if("01".equals(res.get("isSuccess").toString())) {
                            List<HashMap> dataMap = new ArrayList<>();

                            // Result.result holds one JSON object per row; an empty array yields
                            // an empty page.
                            JSONArray infoArray = (JSONArray)res.get("result");
                            for (int i = 0; i < infoArray.size(); i++) {
                                JSONObject line2 = (JSONObject) infoArray.get(i);
                                // Each listed field is copied by name, and a field missing from
                                // the row is stored as a null value under its key rather than left
                                // out.
                                HashMap map = new HashMap();
                                map.put("user_name", line2.get("user_name"));
                                map.put("user_id", line2.get("user_id"));
                                map.put("user_sex",line2.get("user_sex"));
                                map.put("user_age",line2.get("user_age"));
                                map.put("seq", line2.get("seq"));
                                map.put("confirm", line2.get("confirm"));
                                map.put("memo", line2.get("memo"));
                                map.put("chat_point", line2.get("chat_point"));
                                map.put("point_user_id", line2.get("point_user_id"));
                                map.put("mode", line2.get("mode"));
                                map.put("user_img", line2.get("user_img"));
                                map.put("talk_img", line2.get("talk_img"));
                                map.put("cam_img", line2.get("cam_img"));
                                map.put("user_bbs_point", line2.get("user_bbs_point"));
                                map.put("days", line2.get("days"));
                                map.put("times", line2.get("times"));
                                // seq is joined with "" before the lookup, so a seq of 42 is
                                // passed as "42" and a missing seq as "null".
                                map.put("msg_cnt", superApp.mDbManager.getMessageCnt(line2.get("seq") +""));

                                DLog.d(DEBUG_TAG, "## dataMap : "+map);
                                dataMap.add(map);

                            }
                            //previousPageKey ==null : we're loading the first page
                            loadInitialCallback.onResult(dataMap, null, FIRST_PAGE + 1);

                        }
                    }else {
                        // Reached only for a 2xx reply whose body is null.
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // On a network or conversion failure the first page is delivered empty with null keys
            // on both sides, so Paging shows an empty list and asks for nothing further.
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                DLog.d(DEBUG_TAG, "@@@@@@loadInitial onFailure");
                loadInitialCallback.onResult(new ArrayList<HashMap>(), null, null);
            }
        });

    }

    /**
     * The first page reports a null previous key, so Paging never asks for earlier pages and this
     * stays empty.
     */
    @Override
    public void loadBefore(@NonNull LoadParams<Long> loadParams, @NonNull LoadCallback<Long, HashMap> loadCallback) {
    }

    /**
     * Paging passes the next key it was last given: 2 after the first page, then 3, and so on.
     */
    @Override
    public void loadAfter(@NonNull LoadParams<Long> loadParams, @NonNull LoadCallback<Long, HashMap> loadCallback) {
         DLog.d(DEBUG_TAG, "@@@@@@loadAfter params.key : "+loadParams.key );

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        NaoService service = retrofit.create(NaoService.class);

        JSONObject obj2 = new JSONObject();
        obj2.put("user_id", superApp.myUserId);
        // The key is sent unchanged as pageNum, so key 2 requests page 2.
        obj2.put("pageNum", loadParams.key);

        JSONObject object = new JSONObject();
        object.put("clientPara", obj2);

        Call<JsonObject> jo = service.getMsg(object.toString());

        jo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject ja = response.body();
                    if(ja != null) {
                        JSONObject json = (JSONObject) JSONValue.parse(String.valueOf(ja));
                        JSONObject res = (JSONObject) json.get("Result");

                        if("01".equals(res.get("isSuccess").toString())) {
                            List<HashMap> dataMap = new ArrayList<>();

                            JSONArray infoArray = (JSONArray)res.get("result");
                            for (int i = 0; i < infoArray.size(); i++) {
                                JSONObject line2 = (JSONObject) infoArray.get(i);
                                HashMap map = new HashMap();
                                map.put("user_name", line2.get("user_name"));
                                map.put("user_id", line2.get("user_id"));
                                map.put("user_sex",line2.get("user_sex"));
                                map.put("user_age",line2.get("user_age"));
                                map.put("seq", line2.get("seq"));
                                map.put("confirm", line2.get("confirm"));
                                map.put("memo", line2.get("memo"));
                                map.put("chat_point", line2.get("chat_point"));
                                map.put("point_user_id", line2.get("point_user_id"));
                                map.put("mode", line2.get("mode"));
                                map.put("user_img", line2.get("user_img"));
                                map.put("talk_img", line2.get("talk_img"));
                                map.put("cam_img", line2.get("cam_img"));
                                map.put("user_bbs_point", line2.get("user_bbs_point"));
                                map.put("days", line2.get("days"));
                                map.put("times", line2.get("times"));
                                map.put("msg_cnt", superApp.mDbManager.getMessageCnt(line2.get("seq") +""));

                                DLog.d(DEBUG_TAG, "## dataMap : "+map);
                                dataMap.add(map);

                            }

                            // With key 2 this gives 3; the same sum is recomputed in the callback
                            // below.
                            long nextKey = (loadParams.key) + 1;
                            DLog.d(DEBUG_TAG, "@@@@@@params.key"+nextKey);

                            // Handing back key + 1 makes the next loadAfter request the following
                            // page.
                            loadCallback.onResult(dataMap, loadParams.key + 1);
                        }
                    }else {
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                DLog.d(DEBUG_TAG, "@@@@@@loadAfter onFailure");
            }
        });

    }
}
