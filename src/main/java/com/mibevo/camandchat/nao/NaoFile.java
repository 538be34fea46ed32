/*
 * Uploads one local file plus text fields as a multipart/form-data POST. It uses the same Handler
 * message protocol as Nao: TYPE_TARGET_WHAT with the body string on success, or TYPE_TARGET_ERROR
 * on any exception. The first HashMap argument must hold the file path under the key "user_file".
 * Every other entry becomes a text part. The client uses 120-second connect, write and read
 * timeouts for large uploads.
 */
package com.mibevo.camandchat.nao;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.util.DLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//http 통신
public class NaoFile extends AsyncTask<HashMap, Void, String> {
    private final static String DEBUG_TAG = "##NaoFile";

    /**
     * This is the success message code. It is 0 unless a constructor that takes it is used.
     */
    public int TYPE_TARGET_WHAT;
    public static final int TYPE_TARGET_ERROR = 9999;

    //성공 또는 실패여부
    private boolean SUCCESS = true;

    Handler mHandler;
    String target = "";
    Context context;

    //dialog 있거나 없거나
    Dialog dialog;
    private boolean isProgress = false;

    public NaoFile(Handler e_mHandler, String e_target, Context e_context) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
    }

    public NaoFile(Handler e_mHandler, String e_target, Context e_context, int e_TYPE_TARGET_WHAT) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
        TYPE_TARGET_WHAT = e_TYPE_TARGET_WHAT;
    }

    public NaoFile(Handler e_mHandler, String e_target, Context e_context, boolean e_isProgress) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
        isProgress = e_isProgress;
    }

    /**
     * Argument order here is boolean then int, the reverse of the matching Nao constructor, so
     * callers must not mix up the two.
     */
    public NaoFile(Handler e_mHandler, String e_target, Context e_context, boolean e_isProgress, int e_TYPE_TARGET_WHAT) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
        isProgress = e_isProgress;

        TYPE_TARGET_WHAT = e_TYPE_TARGET_WHAT;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(isProgress) {
            dialog = new Dialog(context, R.style.NewDialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.progress_circle, null);
            dialog.setContentView(layout);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(HashMap... params) {
        String strReturn = "";

        try {
            HashMap mapParams = params[0];
            // If "user_file" is missing, the path is null, and new File(null) below throws
            // NullPointerException. That case ends as TYPE_TARGET_ERROR.
            String user_file = (String)mapParams.get("user_file");

            String url = target;

            // All three timeouts are raised to 120 seconds, well above OkHttp's defaults, so slow
            // uploads are not cut off.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);

            for (Map.Entry<String, String> embeddedParam : ((HashMap<String, String>) mapParams).entrySet()) {
                // The path entry is skipped here so it is not sent as a text field; it is added
                // once below as the file part.
                if("user_file".equals(embeddedParam.getKey())) continue;
                multipartBuilder.addFormDataPart(embeddedParam.getKey(), embeddedParam.getValue());
            }

            File file = new File(user_file);
            // The part name is "user_file", and the filename is the last path segment, so
            // "/a/b/clip.mp4" becomes "clip.mp4". The file is only read when the body is written,
            // so a missing file fails during execute and takes the error path.
            multipartBuilder.addFormDataPart("user_file", file.getName(), RequestBody.create(MultipartBody.FORM, file));

            RequestBody postBody = multipartBuilder.build();

            Request request = new Request.Builder().url(url).post(postBody).build();

            Response response = client.newCall(request).execute();
            // A non-2xx status closes the response and is turned into an exception, so the caller
            // only sees TYPE_TARGET_ERROR.
            if (!response.isSuccessful()){
                response.close();
                throw new IOException("Unexpected code " + response.toString());
            }

            strReturn =  response.body().string();
        } catch (final Exception e) {
            DLog.e(DEBUG_TAG, e.toString());

            if(isProgress && dialog.isShowing())
                dialog.dismiss();

            // Stops onPostExecute, which still runs with "", from sending a success message after
            // the error message.
            SUCCESS = false;
            Message msg = Message.obtain();
            msg.what = TYPE_TARGET_ERROR;
            mHandler.sendMessage(msg);
        }
        return strReturn;
    }

    @Override
    protected void onPostExecute(String result) {
        if(isProgress && dialog.isShowing())
            dialog.dismiss();

        // Runs on both outcomes, so after a failure it logs an empty result.
        DLog.e(DEBUG_TAG, "result : " + result);

        if(SUCCESS) {
            Message msg = Message.obtain();
            msg.what = TYPE_TARGET_WHAT;
            // The handler receives the raw response text in obj.
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
