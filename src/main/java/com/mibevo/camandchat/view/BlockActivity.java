/*
 * Shows an admin message passed in the "message" intent extra under a titled toolbar, with
 * screenshots blocked by FLAG_SECURE. Leaving by any route ends the app: the toolbar navigation
 * and the back key both call finish, which closes every activity in the task and then exits the
 * process.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;

public class BlockActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##BlockActivity";
    private TopApplication app = null;
    private Context mContext;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.block);

        app = (TopApplication) getApplicationContext();
        mContext = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);


        Toolbar chatRoomToolbar = findViewById(R.id.block_toolbar);
        chatRoomToolbar.setTitleTextColor(app.textColor);
        chatRoomToolbar.setTitle("관리자 전달 사항");
        chatRoomToolbar.showOverflowMenu();
        setSupportActionBar(chatRoomToolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(app.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        chatRoomToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // The starting intent must carry extras, because getExtras returns null when none were
        // put.
        String message = bundle.getString("message");
        textView = findViewById(R.id.block_text);
        textView.setText(message);
    }
    @Override
    public  void  finish(){
        super.finish();
        // Finishing the whole affinity, not just this screen, keeps the user from returning to any
        // earlier activity.
        ActivityCompat.finishAffinity((Activity)mContext);
        System.runFinalization();
        // Exiting the VM means this call does not return, so any code after finish in the same
        // path does not run.
        System.exit(0);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
