/*
 * Posts a json-simple JSONObject, serialized with toString, as an application/json body. It
 * reports the reply to the caller's Handler with the same protocol as Nao: the body string under
 * TYPE_TARGET_WHAT, or TYPE_TARGET_ERROR on any exception. A progress dialog can be shown on the
 * UI thread while the request runs, and onPostExecute or the error path dismisses it.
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

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONObject;

//http 통신
public class NaoJson extends AsyncTask<JSONObject, Void, String> {
    private final static String DEBUG_TAG = "##NaoJson";

    /**
     * The success message code defaults to 0 when the constructor does not set it.
     */
    public int TYPE_TARGET_WHAT = 0;
    /**
     * This is an instance field here rather than static as in Nao and NaoFile, though the value is
     * the same 9999.
     */
    public final int TYPE_TARGET_ERROR = 9999;

    //성공 또는 실패여부
    private boolean SUCCESS = true;

    Handler mHandler;
    String target = "";
    Context context;

    //dialog 있거나 없거나
    Dialog dialog;
    private boolean isProgress = false;

    public NaoJson(Handler e_mHandler, String e_target, Context e_context) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
    }

    public NaoJson(Handler e_mHandler, String e_target, Context e_context, int e_TYPE_TARGET_WHAT) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
        TYPE_TARGET_WHAT = e_TYPE_TARGET_WHAT;
    }

    public NaoJson(Handler e_mHandler, String e_target, Context e_context, boolean e_isProgress) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
        isProgress = e_isProgress;
    }

    /**
     * Argument order is boolean then int, matching NaoFile but not Nao.
     */
    public NaoJson(Handler e_mHandler, String e_target, Context e_context, boolean e_isProgress, int e_TYPE_TARGET_WHAT) {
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
    protected String doInBackground(JSONObject... params) {
        String strReturn = "";

        // This media type becomes the body's content type; the same value is also set as a header
        // below.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        try {
            JSONObject jsonObject = new JSONObject();
            // Only the first argument is sent. A null first argument makes toString throw, which
            // ends as TYPE_TARGET_ERROR.
            jsonObject = (JSONObject) params[0];

            // json-simple's toString yields the JSON text of the object's entries.
            String json = jsonObject.toString();
            String url = target;

            OkHttpClient client = new OkHttpClient();

            RequestBody postBody = RequestBody.create(JSON, json);
            Request request = new Request.Builder().url(url).post(postBody)
                    .addHeader("content-type", "application/json; charset=utf-8").build();

            // This call blocks the background thread, on a new client with default timeouts.
            Response response = client.newCall(request).execute();
            // A non-2xx status counts as failure, and the response body is closed unread.
            if (!response.isSuccessful()){
                response.body().close();
                throw new IOException("Unexpected code " + response.toString());
            }

            strReturn =  response.body().string();
        } catch (final Exception e) {
            DLog.e(DEBUG_TAG, e.toString());

            if(isProgress && dialog.isShowing())
                dialog.dismiss();

            // onPostExecute still runs afterwards with "", and this flag keeps it from sending a
            // success message.
            SUCCESS = false;
            Message msg = Message.obtain();
            msg.what = TYPE_TARGET_ERROR;
            mHandler.sendMessage(msg);
        }
        return strReturn;
    }

    @Override
    protected void onPostExecute(String result) {
        // The error path may have already dismissed the dialog, so isShowing is checked again
        // here.
        if(isProgress && dialog.isShowing())
            dialog.dismiss();

        if(SUCCESS) {
            Message msg = Message.obtain();
            msg.what = TYPE_TARGET_WHAT;
            // The raw response string is handed over unparsed; the receiving handler decodes it.
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
