/*
 * Pages a list of videos from a remote service for the Android Paging library. Each load builds a
 * Retrofit client and sends a JSON object named clientPara, holding the page number and the
 * application's current search_sex and search_order values, read at request time. Each entry of
 * the response's Result.result array becomes a HashMap with a fixed set of keys. loadInitial asks
 * for FIRST_PAGE and hands back FIRST_PAGE + 1 as the next key, and loadAfter asks for params.key
 * and hands back params.key + 1, so pages count upward. Only forward paging is done.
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
 * Keys are page numbers and items are untyped maps of one video row each, so readers must use the
 * same string keys put in below.
 */
public class VideoDataSource extends PageKeyedDataSource<Long, HashMap> {
	private static final String DEBUG_TAG = "##VideoDataSource";
	private Context mContext;

	/**
	 * Page number sent by loadInitial; loadAfter keys continue from it (2, 3, ...).
	 */
	public static long FIRST_PAGE = 1;
	public static int PAGE_SIZE = 20;

	private TopApplication superApp = null;

	/**
	 * The application context must be a TopApplication, or the cast throws ClassCastException at
	 * construction.
	 */
	public VideoDataSource(Application context) {
		this.mContext = context.getApplicationContext();
		superApp = (TopApplication) context.getApplicationContext();
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull final LoadInitialCallback<Long, HashMap>
			callback) {
		// Retrofit asks converter factories in the order added; the scalar one only handles
		// strings and primitives, so the JsonObject response falls through to Gson.
		Retrofit retrofit = new Retrofit.Builder().baseUrl("http://videoapi.example:8080/")
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		NaoService service = retrofit.create(NaoService.class);

		DLog.d(DEBUG_TAG, "@@@@@@loadAfter  FIRST_PAGE: " + FIRST_PAGE);

		// With FIRST_PAGE 1 the request text is
		// {"clientPara":{"pageNum":1,"search_sex":...,"search_order":...}}, with key order left to
		// the JSON map.
		JSONObject clientObj = new JSONObject();
		clientObj.put("pageNum", FIRST_PAGE);
		clientObj.put("search_sex", superApp.searchSex);
		clientObj.put("search_order", superApp.searchOrder);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("clientPara", clientObj);
		String headParam = jsonObject.toString();

		Call<JsonObject> call = service.videoList(headParam);
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response.isSuccessful()) {
					JsonObject responseObject = response.body();
					if (responseObject != null) {
						// The Gson tree is written back to text and parsed again with json-simple,
						// so the rest of the handler reads plain json-simple maps and lists.
						JSONObject jObject = (JSONObject) JSONValue.parse(String.valueOf(responseObject));

						JSONObject Result = (JSONObject) jObject.get("Result");
						// Compared as text, so only an isSuccess of exactly "01" counts; a numeric
						// 1 would read as "1" and fail.
						if ("01".equals(Result.get("isSuccess").toString())) {
							ArrayList<HashMap> resultList = new ArrayList();
							JSONArray jsonArray = (JSONArray) Result.get("result");
							for (int i = 0; i < jsonArray.size(); i++) {
								JSONObject jObject_data = (JSONObject) jsonArray.get(i);
								HashMap tempMap = new HashMap();
								tempMap.put("seq", jObject_data.get("seq"));
								tempMap.put("user_id", jObject_data.get("user_id"));
								tempMap.put("user_sex", jObject_data.get("user_sex"));
								tempMap.put("user_name", jObject_data.get("user_name"));
								tempMap.put("video_title", jObject_data.get("video_title"));
								tempMap.put("thumbnail", jObject_data.get("thumbnail"));
								tempMap.put("video_price", jObject_data.get("video_price"));
								tempMap.put("view_yn", jObject_data.get("view_yn"));
								// Stored as a String by concatenation, so a count of 5 becomes "5"
								// and a missing field becomes the text "null".
								tempMap.put("good_cnt", "" + jObject_data.get("good_cnt"));
								resultList.add(tempMap);
							}

							// A null previous key tells the pager there is nothing before this
							// page; the next key is 2 when FIRST_PAGE is 1.
							callback.onResult(resultList, null, FIRST_PAGE + 1);
						}
					} else {
						Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// A failed call is logged, shown to the user and delivers an empty page.
				DLog.d(DEBUG_TAG, "@@@@@@loadInitial onFailure");
				Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				// With both keys null the pager treats the list as finished, so no loadAfter
				// follows.
				callback.onResult(new ArrayList<HashMap>(), null, null);
			}
		});
	}

	/**
	 * Never calls back, so no earlier pages are loaded; this matches the null previous key from
	 * loadInitial.
	 */
	@Override
	public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {

	}

	@Override
	public void loadAfter(@NonNull LoadParams<Long> params, @NonNull final LoadCallback<Long, HashMap> callback) {
		DLog.d(DEBUG_TAG, "@@@@@@loadAfter params.key : " + String.valueOf(params.key));
		Retrofit retrofit = new Retrofit.Builder().baseUrl("http://videoapi.example:8080/")
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		NaoService service = retrofit.create(NaoService.class);

		JSONObject clientObj = new JSONObject();
		// params.key is the next key from the previous load, e.g. 2 after the initial page, then
		// 3.
		clientObj.put("pageNum", params.key);
		clientObj.put("search_sex", superApp.searchSex);
		clientObj.put("search_order", superApp.searchOrder);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("clientPara", clientObj);
		String headParam = jsonObject.toString();

		Call<JsonObject> call = service.videoList(headParam);
		call.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response.isSuccessful()) {
					JsonObject responseObject = response.body();
					if (responseObject != null) {
						JSONObject jObject = (JSONObject) JSONValue.parse(String.valueOf(responseObject));

						JSONObject Result = (JSONObject) jObject.get("Result");
						if ("01".equals(Result.get("isSuccess").toString())) {
							ArrayList<HashMap> resultList = new ArrayList();
							JSONArray jsonArray = (JSONArray) Result.get("result");
							for (int i = 0; i < jsonArray.size(); i++) {
								JSONObject jObject_data = (JSONObject) jsonArray.get(i);
								HashMap tempMap = new HashMap();
								tempMap.put("seq", jObject_data.get("seq"));
								tempMap.put("user_id", jObject_data.get("user_id"));
								tempMap.put("user_sex", jObject_data.get("user_sex"));
								tempMap.put("user_name", jObject_data.get("user_name"));
								tempMap.put("video_title", jObject_data.get("video_title"));
								tempMap.put("thumbnail", jObject_data.get("thumbnail"));
								tempMap.put("video_price", jObject_data.get("video_price"));
								tempMap.put("view_yn", jObject_data.get("view_yn"));
								tempMap.put("good_cnt", "" + jObject_data.get("good_cnt"));
								resultList.add(tempMap);
							}

							DLog.d(DEBUG_TAG, "@@@@@@params.key" + ((long) params.key + 1));
							// The cast unboxes the Long key; returning key + 1 makes the next
							// loadAfter request the following page.
							callback.onResult(resultList, (long) params.key + 1);
						}
					} else {
						Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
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
