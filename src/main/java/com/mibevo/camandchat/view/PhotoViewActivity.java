/*
 * Full-screen viewer for the image URL passed in the "file_name" extra; the exit button and back
 * key only finish it. Removing "thum/thum_" turns a thumbnail URL into the original, e.g.
 * ".../upload/talk/u1/thum/thum_a.jpg" becomes ".../upload/talk/u1/a.jpg", and a failed load shows
 * the woman drawable.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;

public class PhotoViewActivity extends Activity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##PhotoViewActivity";
    private TopApplication superApp;
    private Context mContext;

    private ImageView img_view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view);

        // Keeps the shown image out of screenshots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        superApp = (TopApplication) getApplicationContext();
        mContext = this;

        String user_id = (getIntent().getExtras()).getString("user_id");
        // Must be present, because a null file_name makes the replace call below throw.
        String file_name = (getIntent().getExtras()).getString("file_name");
        DLog.d(DEBUG_TAG, "user_id : " + user_id);
        DLog.d(DEBUG_TAG, "file_name : " + file_name);

        img_view = (ImageView) findViewById(R.id.viewFile);

        ImageView btn_view_out = (ImageView) findViewById(R.id.btn_view_out);
        btn_view_out.setOnClickListener(this);

        // 네비게이션 바 숨기기
        hideSoftkey();

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.woman);

        // Only the errorOf options are applied.
        Glide.with(mContext).load(file_name.replace("thum/thum_", ""))
                .apply(RequestOptions.errorOf(R.drawable.woman))
                .into(img_view);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_view_out:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 호출하면 navigation hide mode를 toggle한다.
    private void hideSoftkey() {
        // Each call flips the navigation, fullscreen and sticky-immersive flags, so from a window
        // with none of them set, the single call in onCreate hides the bars.
        int newUiOption = getWindow().getDecorView().getSystemUiVisibility();

        // The OR leaves the value unchanged only when the sticky bit is already set, as it is
        // after one earlier call.
        boolean isImmersiveModeEnabled = ((newUiOption | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == newUiOption);
        if (isImmersiveModeEnabled) {
            DLog.d(DEBUG_TAG, "###Turning immersive mode mode off................ ");
        } else {
            DLog.d(DEBUG_TAG, "###Turning immersive mode mode on................");
        }

        // 네비게이션 바, 상태 바, sticky immersive 플래그를 함께 토글한다.
        newUiOption ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOption ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOption ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOption);

    }


}
