/*
 * Shows one image in its own window, loaded with Glide from the URL in the "fileName" extra. A
 * fixed drawable is shown if loading fails.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.util.DLog;

/**
 * 대화방 사진 보기 (extra "fileName" = 이미지 URL)
 */
public class ChatPhotoViewActivity extends Activity {
    private static final String DEBUG_TAG = "##ChatPhotoViewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_photo_view);
        // FLAG_SECURE stops screenshots of this window and keeps its content out of the
        // recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        String fileName = getIntent().getStringExtra("fileName");
        DLog.d(DEBUG_TAG, "fileName : " + fileName);

        ImageView chat_photo_view = (ImageView) findViewById(R.id.chat_photo_view);
        // Glide ties the request to this activity's lifecycle. If the image cannot be loaded, the
        // error drawable is shown instead.
        Glide.with(this).load(fileName)
                .apply(RequestOptions.errorOf(R.drawable.woman))
                .into(chat_photo_view);
    }
}
