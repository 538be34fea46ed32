/*
 * Sends one form-encoded POST to the URL given at construction and reports the outcome to the
 * caller's Handler as a Message. onPreExecute can show a progress dialog on the UI thread, and
 * doInBackground turns the first HashMap argument into form fields and runs the call
 * synchronously. On success, onPostExecute closes the dialog and sends the response body with what
 * = TYPE_TARGET_WHAT. On any exception, a TYPE_TARGET_ERROR message is sent instead, and SUCCESS
 * is set to false so no success message follows.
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
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//http 통신
public class Nao extends AsyncTask<HashMap, Void, String> {
    private final static String DEBUG_TAG = "##Nao";

    /**
     * This is the message code for a successful reply. It stays 0 when a constructor without this
     * argument is used.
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
    /**
     * The dialog is created only when this is true, so every dialog access below is guarded by
     * isProgress.
     */
    private boolean isProgress = false;

    public Nao(Handler e_mHandler, String e_target, Context e_context) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
    }

    public Nao(Handler e_mHandler, String e_target, Context e_context, int e_TYPE_TARGET_WHAT) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
        TYPE_TARGET_WHAT = e_TYPE_TARGET_WHAT;
    }

    public Nao(Handler e_mHandler, String e_target, Context e_context, boolean e_isProgress) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
        isProgress = e_isProgress;
    }

    public Nao(Handler e_mHandler, String e_target, Context e_context, int e_TYPE_TARGET_WHAT, boolean e_isProgress) {
        mHandler = e_mHandler;
        target = e_target;
        context = e_context;
        TYPE_TARGET_WHAT = e_TYPE_TARGET_WHAT;
        isProgress = e_isProgress;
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
            // Only the first map is read, and any further arguments are ignored. Calling execute
            // with no argument throws inside the try and takes the error path.
            HashMap mapParams = params[0];
            String url = target;

            OkHttpClient client = new OkHttpClient();

            FormBody.Builder formBody = new FormBody.Builder();
            // Keys and values are cast to String, so a non-String value throws ClassCastException
            // and is reported as TYPE_TARGET_ERROR.
            for (Map.Entry<String, String> embeddedParam : ((HashMap<String, String>) mapParams).entrySet()) {
                formBody.add(embeddedParam.getKey(), embeddedParam.getValue());
            }

            FormBody postBody = formBody.build();

            Request request = new Request.Builder().url(url).post(postBody).build();

            // This blocks the background thread. A new OkHttpClient is created for each call, with
            // default timeouts.
            Response response = client.newCall(request).execute();
            // A non-2xx reply is closed and turned into an IOException, so it takes the same error
            // path as a network failure.
            if (!response.isSuccessful()){
                response.close();
                throw new IOException("Unexpected code " + response.toString());
            }

            strReturn =  response.body().string();
        } catch (final Exception e) {
            DLog.e(DEBUG_TAG, e.toString());

            if(isProgress && dialog.isShowing())
                dialog.dismiss();

            // onPostExecute still runs afterwards with the empty string, and this flag stops it
            // from also sending a success message.
            SUCCESS = false;
            Message msg = Message.obtain();
            msg.what = TYPE_TARGET_ERROR;
            mHandler.sendMessage(msg);
        }
        return strReturn;
    }

    @Override
    protected void onPostExecute(String result) {
        // On the error path the dialog may already be dismissed, so the isShowing check is needed.
        if(isProgress && dialog.isShowing())
            dialog.dismiss();

        if(SUCCESS) {
            Message msg = Message.obtain();
            msg.what = TYPE_TARGET_WHAT;
            // The raw body string is passed on unparsed; the handler is left to interpret it.
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
