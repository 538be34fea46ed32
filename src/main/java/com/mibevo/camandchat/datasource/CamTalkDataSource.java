/*
 * Pages cam talk list entries from a remote API for the AndroidX paging library, and closes a
 * dialog on the fragment showing that list once the first page has settled. loadInitial requests
 * page FIRST_PAGE and loadAfter requests the page keyed by the paging library. Each posts
 * clientPara with a fixed app_type, the current user id and sex, and the search_sex and
 * search_list filters, all read from TopApplication at call time. Replies are reparsed with
 * json-simple, and each row's fields are copied into a HashMap for the callback.
 * superApp.imSearchList selects both the list requested and, when it equals "text",
 * CamTalkTextFragment instead of CamTalkFragment as the owner of the dialog; loadBefore does
 * nothing.
 */
package com.mibevo.camandchat.datasource;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.fragment.CamTalkFragment;
import com.mibevo.camandchat.fragment.CamTalkTextFragment;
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
 * Keys are page numbers as Long; items are raw HashMaps keyed by the reply's field names.
 */
public class CamTalkDataSource extends PageKeyedDataSource<Long, HashMap> {
    private Context mContext;
    private static final String DEBUG_TAG = "##CamTalkDataSource";
    /**
     * Key of the first page; the initial load reports FIRST_PAGE + 1 as the next key.
     */
    public static long FIRST_PAGE = 1;
    public static int PAGE_SIZE = 20;
    private TopApplication superApp = null;

    public CamTalkDataSource(Application application) {
        mContext = application.getApplicationContext();
        // The cast requires the Application class to be TopApplication; otherwise a
        // ClassCastException is thrown here.
        superApp = (TopApplication) application.getApplicationContext();
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull LoadInitialCallback<Long, HashMap> callback) {
        // A new Retrofit client is built per load; scalars is registered before Gson, and Retrofit
        // uses the first converter that accepts a type.
        NaoService service = new Retrofit.Builder()
                .baseUrl("http://api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(NaoService.class);
        DLog.d(DEBUG_TAG, "@@@@@@loadAfter superApp.imSearchOrder: " + superApp.imSearchList);
        JSONObject clientPara = new JSONObject();
        clientPara.put("app_type", "CC");
        clientPara.put("user_id", superApp.myUserId);
        clientPara.put("pageNum", FIRST_PAGE);
        // When imSearchSex equals that fixed label, an empty search_sex is sent in its place; any
        // other value, null included, is sent as it is.
        if("전체".equals(superApp.imSearchSex)) clientPara.put("search_sex", "");
        else clientPara.put("search_sex", superApp.imSearchSex);
        // search_list carries imSearchList, the same value that later decides which fragment's
        // dialog is dismissed.
        clientPara.put("search_list", superApp.imSearchList);
        clientPara.put("my_sex", superApp.myUserSex);
        // Request body shape: {"clientPara": {app_type, user_id, pageNum, search_sex, search_list,
        // my_sex}}.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientPara", clientPara);

        Call<JsonObject> responseCall = service.camTalkNewList(jsonObject.toString());
        // Each outcome below, whether a reply or a failure, first calls callback.onResult and then
        // dismisses the dialog, so the list and the dialog both settle whatever comes back.
        responseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    if(jsonObject != null) {
                        // The Gson reply is turned back into text and parsed by json-simple, so
                        // fields can be read through Map-style get calls.
                        JSONObject jsonValue = (JSONObject) JSONValue.parse(String.valueOf(jsonObject));
                        JSONObject Result = (JSONObject) jsonValue.get("Result");
                        // Only the string "01" counts as success; since the value goes through
                        // toString, a numeric 1 would read "1" and take the empty-result branch.
                        if ("01".equals(Result.get("isSuccess").toString())){
                            List<HashMap> mList = new ArrayList<>();
                            JSONArray result = (JSONArray) Result.get("result");
                            // Fields are copied under their reply names, including the key
                            // viiew_no_image with that exact spelling; absent fields become null.
                            for (int i = 0; i < result.size(); i++) {
                                JSONObject object = (JSONObject) result.get(i);
                                HashMap hashMap = new HashMap();
                                hashMap.put("user_name",object.get("user_name"));
                                hashMap.put("contents"  ,object.get("contents"));
                                hashMap.put("user_id"   ,object.get("user_id"));
                                hashMap.put("user_sex"  ,object.get("user_sex"));
                                hashMap.put("user_age"  ,object.get("user_age"));
                                hashMap.put("file_name" ,object.get("file_name"));
                                hashMap.put("user_image",object.get("user_image"));
                                hashMap.put("img_view"  ,object.get("img_view"));
                                hashMap.put("viiew_no_image"  ,object.get("viiew_no_image"));
                                // good_cnt is stored as a String, so 7 becomes "7" and a missing
                                // value becomes "null".
                                hashMap.put("good_cnt","" + object.get("good_cnt"));
                                hashMap.put("status"    ,object.get("status"));
                                hashMap.put("locale" ,object.get("locale"));
                                hashMap.put("sms_auth" ,object.get("sms_auth"));
                                hashMap.put("days"  ,object.get("days"));
                                hashMap.put("times"  ,object.get("times"));
                                hashMap.put("inapp_cnt"  ,object.get("inapp_cnt"));
                                hashMap.put("all_user_cnt"  ,object.get("all_user_cnt"));
                                mList.add(hashMap);
                            }
                            // First page done: no previous key, and FIRST_PAGE + 1 (2 with the
                            // initial value) as the next key.
                            callback.onResult(mList, null, FIRST_PAGE + 1);
                        } else {
                            // An isSuccess other than "01" gives an empty first page with a null
                            // next key, which stops further loadAfter calls.
                            callback.onResult(new ArrayList<HashMap>(), null, null);
                        }
                        // The dialog is dismissed only after the result is handed over. mFragment
                        // is a static reference cast to the fragment type matching imSearchList,
                        // and dismiss is skipped when there is no dialog or it is not showing.
                        if("text".equals(superApp.imSearchList)) {
                            if (((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog != null) {
                                if (((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog.isShowing())
                                    ((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog.dismiss();
                            }
                        }else{
                            if(((CamTalkFragment) CamTalkFragment.mFragment).dialog != null ) {
                                if (((CamTalkFragment) CamTalkFragment.mFragment).dialog.isShowing())
                                    ((CamTalkFragment) CamTalkFragment.mFragment).dialog.dismiss();
                            }
                        }
                    } else {
                        // A successful HTTP reply without a body gives an empty page with no next
                        // key, followed by the same dialog dismissal.
                        callback.onResult(new ArrayList<HashMap>(), null, null);
                        if("text".equals(superApp.imSearchList)) {
                            if (((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog != null) {
                                if (((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog.isShowing())
                                    ((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog.dismiss();
                            }
                        }else{
                            if (((CamTalkFragment) CamTalkFragment.mFragment).dialog != null) {
                                if (((CamTalkFragment) CamTalkFragment.mFragment).dialog.isShowing())
                                    ((CamTalkFragment) CamTalkFragment.mFragment).dialog.dismiss();
                            }
                        }
                    }
                }else{
                    // A non-2xx HTTP reply is handled like an empty result.
                    callback.onResult(new ArrayList<HashMap>(), null, null);
                    if("text".equals(superApp.imSearchList)) {
                        if (((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog != null) {
                            if (((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog.isShowing())
                                ((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog.dismiss();
                        }
                    }else{
                        if (((CamTalkFragment) CamTalkFragment.mFragment).dialog != null) {
                            if (((CamTalkFragment) CamTalkFragment.mFragment).dialog.isShowing())
                                ((CamTalkFragment) CamTalkFragment.mFragment).dialog.dismiss();
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@loadInitial onFailure");
                // A network or conversion failure gives an empty page with no next key; the dialog
                // is then dismissed as on the other paths.
                callback.onResult(new ArrayList<HashMap>(), null, null);
                if("text".equals(superApp.imSearchList)) {
                    if (((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog != null) {
                        if (((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog.isShowing())
                            ((CamTalkTextFragment) CamTalkTextFragment.mFragment).dialog.dismiss();
                    }
                }else{
                    if (((CamTalkFragment) CamTalkFragment.mFragment).dialog != null) {
                        if (((CamTalkFragment) CamTalkFragment.mFragment).dialog.isShowing())
                            ((CamTalkFragment) CamTalkFragment.mFragment).dialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Not used: the list only loads forward from the first page.
     */
    @Override
    public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {

    }

    /**
     * Same request as loadInitial, with pageNum taken from params.key; unlike loadInitial, it
     * touches no dialog.
     */
    @Override
    public void loadAfter(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {
        NaoService service = new Retrofit.Builder()
                .baseUrl("http://api.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(NaoService.class);
        DLog.d(DEBUG_TAG, "@@@@@@loadAfter params.key : " + String.valueOf(params.key));
        JSONObject clientPara = new JSONObject();
        clientPara.put("app_type", "CC");
        clientPara.put("user_id", superApp.myUserId);
        clientPara.put("pageNum", params.key);
        if("전체".equals(superApp.imSearchSex)) clientPara.put("search_sex", "");
        else clientPara.put("search_sex", superApp.imSearchSex);
        clientPara.put("search_list", superApp.imSearchList);
        clientPara.put("my_sex", superApp.myUserSex);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientPara", clientPara);

        Call<JsonObject> responseCall = service.camTalkNewList(jsonObject.toString());
        responseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    if(jsonObject != null) {
                        JSONObject jsonValue = (JSONObject) JSONValue.parse(String.valueOf(jsonObject));
                        JSONObject Result = (JSONObject) jsonValue.get("Result");
                        // Only a reply whose isSuccess is "01" hands a page to the callback.
                        if ("01".equals(Result.get("isSuccess").toString())){
                            List<HashMap> mList = new ArrayList<>();
                            JSONArray result = (JSONArray) Result.get("result");
                            for (int i = 0; i < result.size(); i++) {
                                JSONObject object = (JSONObject) result.get(i);
                                HashMap hashMap = new HashMap();
                                hashMap.put("user_name",object.get("user_name"));
                                hashMap.put("contents"  ,object.get("contents"));
                                hashMap.put("user_id"   ,object.get("user_id"));
                                hashMap.put("user_sex"  ,object.get("user_sex"));
                                hashMap.put("user_age"  ,object.get("user_age"));
                                hashMap.put("file_name" ,object.get("file_name"));
                                hashMap.put("user_image",object.get("user_image"));
                                hashMap.put("img_view"  ,object.get("img_view"));
                                hashMap.put("viiew_no_image"  ,object.get("viiew_no_image"));
                                hashMap.put("good_cnt","" + object.get("good_cnt"));
                                hashMap.put("status"    ,object.get("status"));
                                hashMap.put("locale" ,object.get("locale"));
                                hashMap.put("sms_auth" ,object.get("sms_auth"));
                                hashMap.put("days"  ,object.get("days"));
                                hashMap.put("times"  ,object.get("times"));
                                hashMap.put("inapp_cnt"  ,object.get("inapp_cnt"));
                                hashMap.put("all_user_cnt"  ,object.get("all_user_cnt"));
                                mList.add(hashMap);
                            }
                            DLog.d(DEBUG_TAG, "@@@@@@params.key" + (params.key + 1));
                            // The next key is the current one plus one, e.g. loading key 2 gives 3
                            // for the next call.
                            callback.onResult(mList, params.key + 1);
                        }
                    } else {
                        // A successful HTTP reply with no body shows a short toast.
                        Toast.makeText(mContext,"오류!!",Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@loadAfter onFailure");
            }
        });
    }

}
