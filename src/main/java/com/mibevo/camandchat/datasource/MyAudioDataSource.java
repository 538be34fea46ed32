/*
 * Pages the current user's audio list from a remote service into the Paging library, one HashMap
 * per row. loadInitial requests page FIRST_PAGE and loadAfter each following key through
 * NaoService.myAudioList, with the same JSON request built from superApp.myUserId. Rows are copied
 * into maps with good_cnt and view_cnt turned into strings. On a request failure both load methods
 * deliver an empty page with no next key.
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

public class MyAudioDataSource extends PageKeyedDataSource<Long, HashMap> {
    private final static String DEBUG_TAG = "##MyAudioDataSource";
    private Context mContext;
    /**
     * Taken from the application context in the constructor and read for myUserId on every
     * request; the cast fails unless that context is a TopApplication.
     */
    private TopApplication superApp = null;

    public static int PAGE_SIZE = 20;
    /**
     * Sent as pageNum for the first request; FIRST_PAGE + 1, 2 by default, becomes the key of the
     * first loadAfter.
     */
    public static long FIRST_PAGE = 1;

    public MyAudioDataSource(Application application) {
        mContext = application.getApplicationContext();
        superApp = (TopApplication) application.getApplicationContext();
    }

    /**
     * Starts an asynchronous request for the first page; rows reach Paging later through
     * loadInitialCallback.
     */
    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> loadInitialParams, @NonNull LoadInitialCallback<Long, HashMap> loadInitialCallback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Client and proxy are rebuilt per load; scalars is listed before Gson so the String
        // argument is sent unchanged and the reply is read as a JsonObject.
        NaoService service = retrofit.create(NaoService.class);
        DLog.d(DEBUG_TAG, "@@@@@@loadAfter  FIRST_PAGE: "+FIRST_PAGE );

        JSONObject obj2 = new JSONObject();
        // Request shape: {"clientPara": {"pageNum": 1, "user_id": <myUserId>}}.
        obj2.put("pageNum", FIRST_PAGE);
        obj2.put("user_id", superApp.myUserId);

        JSONObject object = new JSONObject();
        object.put("clientPara", obj2);

        Call<JsonObject> jo = service.myAudioList(object.toString());

        jo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // Only a 2xx response is read any further.
                if (response.isSuccessful()) {
                    JsonObject ja = response.body();
                    if(ja != null) {
                        // Converting through text lets the rest of the handler work with
                        // json-simple types instead of Gson's.
                        JSONObject json = (JSONObject) JSONValue.parse(String.valueOf(ja));
                        JSONObject res = (JSONObject) json.get("Result");
                        // Rows are mapped only when Result.isSuccess prints as exactly "01".
                        if("01".equals(res.get("isSuccess").toString())) {
                            List<HashMap> dataMap = new ArrayList<>();

                            JSONArray jsonArray = (JSONArray)res.get("result");

                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject line2 = (JSONObject) jsonArray.get(i);

                                // Each listed field is copied under its own key; a missing field
                                // is stored as null.
                                HashMap map = new HashMap();
                                map.put("seq", line2.get("seq"));
                                map.put("user_id", line2.get("user_id"));
                                map.put("audio_title", line2.get("audio_title"));
                                map.put("user_name", line2.get("user_name"));
                                map.put("audio_price", line2.get("audio_price"));
                                map.put("reg_date", line2.get("reg_date"));
                                // Joining with "" stores counts as text: a Long 7 becomes "7", and
                                // a missing count becomes "null".
                                map.put("good_cnt", "" + line2.get("good_cnt"));
                                map.put("view_cnt", "" +line2.get("view_cnt"));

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

            // On failure the error Toast is shown and an empty first page with null keys is
            // delivered, so Paging stops with an empty list.
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                DLog.d(DEBUG_TAG, "@@@@@@loadInitial onFailure");
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                loadInitialCallback.onResult(new ArrayList<HashMap>(), null, null);
            }
        });
    }

    /**
     * The initial page reports a null previous key, so this is never asked to load anything.
     */
    @Override
    public void loadBefore(@NonNull LoadParams<Long> loadParams, @NonNull LoadCallback<Long, HashMap> loadCallback) {
    }

    /**
     * Receives the key handed back by the previous load: 2 after the first page, then 3, and so
     * on.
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
        // The key goes out unchanged as pageNum.
        obj2.put("pageNum", loadParams.key);
        obj2.put("user_id", superApp.myUserId);

        JSONObject object = new JSONObject();
        object.put("clientPara", obj2);

        Call<JsonObject> jo = service.myAudioList(object.toString());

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

                            JSONArray jsonArray = (JSONArray)res.get("result");

                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject line2 = (JSONObject) jsonArray.get(i);

                                HashMap map = new HashMap();
                                map.put("seq", line2.get("seq"));
                                map.put("user_id", line2.get("user_id"));
                                map.put("audio_title", line2.get("audio_title"));
                                map.put("user_name", line2.get("user_name"));
                                map.put("audio_price", line2.get("audio_price"));
                                map.put("reg_date", line2.get("reg_date"));
                                map.put("good_cnt", "" +line2.get("good_cnt"));
                                map.put("view_cnt", "" +line2.get("view_cnt"));

                                dataMap.add(map);
                            }

                            // Key 2 gives 3 here, and the callback below computes the same value
                            // again.
                            long nextKey = (loadParams.key) + 1;
                            DLog.d(DEBUG_TAG, "@@@@@@params.key"+nextKey);

                            // Returning key + 1 makes the next call request the page after this
                            // one.
                            loadCallback.onResult(dataMap, loadParams.key + 1);
                        }
                    }else {
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // An empty page with a null next key tells Paging to stop appending after a failed
            // request.
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                DLog.d(DEBUG_TAG, "@@@@@@loadAfter onFailure");
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                loadCallback.onResult(new ArrayList<HashMap>(), null);
            }
        });
    }
}
