/*
 * Shows a non-cancelable dialog telling the user their remaining points and the minimum needed,
 * both taken from the launching intent's point and out_point extras. The charge button opens
 * PointActivity and closes this activity; the cancel button and the back key just close it.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.shreyaspatil.MaterialDialog.AbstractDialog;
import com.shreyaspatil.MaterialDialog.MaterialDialog;
import com.shreyaspatil.MaterialDialog.interfaces.DialogInterface;

/**
 * 포인트 부족 안내
 */
public class PointCheckActivity extends Activity {
    private static final String DEBUG_TAG = "##PointCheckActivity";

    private TopApplication superApp;
    private Context mContext;

    private MaterialDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.point_check);

        // Keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = (TopApplication) getApplicationContext();
        mContext = PointCheckActivity.this;

        // Both extras must be present as strings; a missing one appears as null in the text, and
        // an intent with no extras throws here. E.g. point 30 and out_point 100 put 30 on the
        // first line and 100 on the second.
        String MSG = getIntent().getExtras().getString("point") + " 포인트가 남아 있습니다.\n최소"
                + getIntent().getExtras().getString("out_point") + " 포인트가 필요 합니다.";


        //1. 포인트 부족 경고창 노출
        mDialog = new MaterialDialog.Builder(this)
                .setTitle("포인트가 부족 합니다.")
                .setMessage(MSG)
                .setCancelable(false)
                .setPositiveButton("충전", R.drawable.point_save, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // goto PointActivity
                        Intent intent = new Intent(mContext, PointActivity.class);
                        // PointActivity is started before this activity finishes, so the user
                        // lands on the charge screen.
                        startActivity(intent);

                        finish();
                    }
                })
                .setNegativeButton("취소", R.drawable.close, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        //finish
                        finish();
                    }
                })
                .build();

        // Show Dialog
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity window.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    //DeviceBack
    @Override
    public void onBackPressed() { mDialog.dismiss();
                        // Back closes the dialog and the activity without opening PointActivity,
                        // the same as the cancel button.
                        finish();
    }

    @Override
    public void finish() {
        super.finish();
        DLog.d(DEBUG_TAG, "finish");
    }
}
