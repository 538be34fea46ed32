/*
 * Supplies the paging library with pages of the current user's video entries from the app server.
 * loadInitial requests page FIRST_PAGE and hands on FIRST_PAGE+1. loadAfter requests the key it
 * receives and passes key+1 onward, so pages go 1, 2, 3 and so on. Each request puts pageNum and
 * TopApplication's user id under clientPara. Each response is reparsed with json-simple into one
 * HashMap per entry holding title, thumbnail, owner, end date and like count.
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
 * Keys are the page numbers sent as pageNum. Items are raw HashMaps with one server entry each.
 */
public class MyViewVideoDataSource extends PageKeyedDataSource<Long, HashMap> {

    private static final String DEBUG_TAG = "##MyViewVideoDataSource";

    private TopApplication superApp = null;
    private Context mContext;

    /**
     * Page number of the first request; loadInitial derives its next key, 2, from this value.
     */
    public static long FIRST_PAGE = 1;
    public static int PAGE_SIZE = 20;

    /**
     * The application context is cast to TopApplication, so construction throws ClassCastException
     * for any other Application.
     */
    public MyViewVideoDataSource(@NonNull Application application) {
        super();
        this.mContext = application.getApplicationContext();
        superApp = (TopApplication) application.getApplicationContext();
    }

    /**
     * Called once for the first page. The method returns immediately, and the callback is invoked
     * from the Retrofit response.
     */
    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull LoadInitialCallback<Long, HashMap> callback) {

        // Scalars is added before Gson, and Retrofit tries converters in order of registration, so
        // String and primitive values use Scalars while JsonObject bodies go to Gson.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl("http://app-server.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        NaoService naoService = retrofit.create(NaoService.class);

        DLog.d(DEBUG_TAG, "@@@@@@"+"loadAfter  FIRST_PAGE: "+FIRST_PAGE);
        // Sends {"clientPara":{"pageNum":1,"user_id":<myUserId>}} as JSON text to myViewVideoList.
        JSONObject jsobj = new JSONObject();
        jsobj.put("pageNum",FIRST_PAGE);
        jsobj.put("user_id",superApp.myUserId);

        JSONObject jsobjSend = new JSONObject();
        jsobjSend.put("clientPara",jsobj);

        Call<JsonObject> NaoLogin = naoService.myViewVideoList(jsobjSend.toString());
        NaoLogin.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();
                    if (responseBody != null) {
                        // The Gson body is serialised to text and parsed again by json-simple. A
                        // missing "Result" or "isSuccess" throws inside the callback.
                        Object json = JSONValue.parse(String.valueOf(responseBody));
                        JSONObject jsonObject = (JSONObject) json;
                        JSONObject jsonObjectResult = (JSONObject) jsonObject.get("Result");

                        String strCheckSuccess = jsonObjectResult.get("isSuccess").toString();
                        // "01" is the only code treated as success.
                        if ("01".equals(strCheckSuccess)) {
                            List<HashMap> result = new ArrayList<>();
                            JSONArray jsonArray = (JSONArray) jsonObjectResult.get("result");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject listdata = (JSONObject) jsonArray.get(i);

                                // Copies a fixed set of fields; keys missing from the element are
                                // stored as null.
                                HashMap jData = new HashMap();
                                jData.put("seq",listdata.get("seq"));
                                jData.put("user_id",listdata.get("user_id"));
                                jData.put("video_title",listdata.get("video_title"));
                                jData.put("thumbnail",listdata.get("thumbnail"));
                                jData.put("user_name",listdata.get("user_name"));
                                jData.put("end_date",listdata.get("end_date"));
                                // Concatenating with "" turns the like count into a string; a
                                // missing value becomes "null".
                                jData.put("good_cnt",""+listdata.get("good_cnt"));
                                result.add(jData);
                            }
                            // The previous key is null, so only forward loads follow; the next key
                            // is FIRST_PAGE+1, that is 2.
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
                // On a network or conversion failure, the initial load completes empty with no
                // keys, which ends paging.
                callback.onResult(new ArrayList<HashMap>(), null, null);
            }
        });
    }

    /**
     * Receives the key passed on by the previous load, starting at 2.
     */
    @Override
    public void loadAfter(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {

        DLog.d(DEBUG_TAG, "@@@@@@"+"loadAfter params.key : "+String.valueOf(params.key));

        Retrofit.Builder builder = new Retrofit.Builder().baseUrl("http://app-server.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        NaoService naoService = retrofit.create(NaoService.class);

        JSONObject jsobj = new JSONObject();
        // The key is sent unchanged as pageNum, and the user id is read fresh from TopApplication.
        jsobj.put("pageNum",params.key);
        jsobj.put("user_id",superApp.myUserId);

        JSONObject jsobjSend = new JSONObject();
        jsobjSend.put("clientPara",jsobj);

        Call<JsonObject> NaoLogin = naoService.myViewVideoList(jsobjSend.toString());
        NaoLogin.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();
                    if (responseBody != null) {
                        JSONObject jsonObject = (JSONObject) JSONValue.parse(String.valueOf(responseBody));
                        JSONObject jsonObjectResult = (JSONObject) jsonObject.get("Result");

                        String strCheckSuccess = jsonObjectResult.get("isSuccess").toString();
                        if ("01".equals(strCheckSuccess)) {
                            List<HashMap> result = new ArrayList<>();
                            JSONArray jsonArray = (JSONArray) jsonObjectResult.get("result");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject listdata = (JSONObject) jsonArray.get(i);

                                HashMap jData = new HashMap();
                                jData.put("seq",listdata.get("seq"));
                                jData.put("user_id",listdata.get("user_id"));
                                jData.put("video_title",listdata.get("video_title"));
                                jData.put("thumbnail",listdata.get("thumbnail"));
                                jData.put("user_name",listdata.get("user_name"));
                                jData.put("end_date",listdata.get("end_date"));
                                jData.put("good_cnt",""+listdata.get("good_cnt"));
                                result.add(jData);
                            }
                            DLog.d(DEBUG_TAG, "@@@@@@"+"params.key" + (params.key+1));
                            // Hands on key+1, so key 2 leads to a request for page 3 next.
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
            }
        });
    }

    /**
     * Empty because every previous key this source reports is null, so the library never asks for
     * earlier pages.
     */
    @Override
    public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {
    }
}
