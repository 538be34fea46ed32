/*
 * Lets the user attach a short video with a caption and, for some users, a price, then either
 * record one or pick one from the gallery and upload it. Both action buttons first require the
 * terms checkbox to be ticked; the terms text itself opens in Yk. The recording path hands the
 * caption and price to RecordingActivity and closes. The gallery path returns through
 * onActivityResult, which checks type and size before posting the file with NaoFile. The server
 * reply arrives in the handler, which deletes the local file and returns RESULT_OK on success.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoFile;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.alhazmy13.mediapicker.Video.VideoPicker;

public class VideoWriteActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String DEBUG_TAG = "##VideoWriteActivity";
    private Context mContext;
    private TopApplication superApp;

    private CheckBox check_video;
    private TextView btn_video_txt;
    private LinearLayout video_point_area;
    private PowerSpinnerView video_write_str;
    /**
     * Holds the caption shown first and then the last one picked, but the recording and upload
     * paths read the spinner's text instead.
     */
    private String video_memo = "";
    private PowerSpinnerView video_point;
    /**
     * Set only when an MP4 is picked, and deleted by the handler after a successful upload.
     */
    private File video_file;

    /**
     * Price string sent as video_price. onCreate resets it to "0" or "100" by the user's sex, and
     * the price spinner then overwrites it.
     */
    private String new_video_point = "0";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = VideoWriteActivity.this.getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE); //안드로이드 타이틀바 제거
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The content is set after requestWindowFeature because Android rejects window feature
        // requests once content has been added.
        setContentView(R.layout.video_write);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        superApp = (TopApplication) getApplicationContext();
        this.mContext = this;

        Toolbar toolbar = findViewById(R.id.video_view_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("10초 영상 등록");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        video_point_area = findViewById(R.id.video_point_area);
        btn_video_txt = findViewById(R.id.btn_video_txt);

        video_write_str = findViewById(R.id.video_write_str);
        // Arrays.asList wraps the resource array in a fixed-size list that shuffle reorders in
        // place. The first item becomes the initial caption, so [a, b, c] shuffled to [c, a, b]
        // shows c.
        List<String> listR = Arrays.asList(getResources().getStringArray(R.array.video_memo));
        Collections.shuffle(listR); //랜덤으로 순서 바꾸기
        video_memo = listR.get(0);
        video_write_str.setText(video_memo);
        video_write_str.setItems(listR);
        video_write_str.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldPosition, String oldItem, int position, String newItem) {
                video_memo = newItem;
            }
        });

        // The selected position indexes this array, so the video_point spinner's items must line
        // up with R.array.video_point; picking position 2 sends video_str[2].
        final String[] video_str = getResources().getStringArray(R.array.video_point);
        video_point = findViewById(R.id.video_point);
        video_point.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldPosition, String oldItem, int position, String newItem) {
                new_video_point = video_str[position];
            }
        });


        // When myUserSex equals "남", the price area is hidden and the price stays "0". Otherwise
        // the area shows and the price starts at "100" until the spinner changes it.
        if ("남".equals(superApp.myUserSex)) {//여자만 가격을 받을수 있다.
            video_point_area.setVisibility(View.GONE);
            btn_video_txt.setVisibility(View.GONE);
            new_video_point = "0";
        } else {
            video_point_area.setVisibility(View.VISIBLE);
            btn_video_txt.setVisibility(View.VISIBLE);
            new_video_point = "100";
        }

        BootstrapButton btn_video_recoding = findViewById(R.id.btn_video_recoding);
        btn_video_recoding.setOnClickListener(this);
        BootstrapButton btn_video_write = findViewById(R.id.btn_video_write);
        btn_video_write.setOnClickListener(this);
        TextView check_video_yk = findViewById(R.id.check_video_yk);
        check_video_yk.setOnClickListener(this);
        check_video = findViewById(R.id.check_video);


    }

    @Override
    public void onClick(View v) {
        // check_video_yk opens Yk in mode "yk8" to show the terms. The two other buttons do
        // nothing but show a toast until check_video is ticked.
        switch (v.getId()) {
            case R.id.check_video_yk: {
                Intent ii = new Intent(mContext, Yk.class);
                ii.putExtra("mode", "yk8");
                startActivity(ii);
                overridePendingTransition(R.anim.fade, R.anim.hold);
                break;
            }
            case R.id.btn_video_recoding: {
                if (!check_video.isChecked()) {//약관 미동의
                    Toast.makeText(mContext, "사용자 제작 콘텐츠(UGC) 등록 약관에 동의 하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    if (video_write_str.getText().length() < 0) {
                        Toast.makeText(mContext, "내용을 선택 하세요", Toast.LENGTH_SHORT).show();
                    } else {
                        DLog.d(DEBUG_TAG, "## OnClick itemView");
                        // The caption and price travel as extras, and finish() removes this screen
                        // so back returns past it.
                        Intent ii = new Intent(mContext, RecordingActivity.class);
                        ii.putExtra("video_title", video_write_str.getText() + "");
                        ii.putExtra("video_price", new_video_point);
                        startActivity(ii);
                        overridePendingTransition(com.mibevo.camandchat.R.anim.fade,
                                com.mibevo.camandchat.R.anim.hold);
                        finish();
                    }
                }
                break;
            }
            case R.id.btn_video_write: {
                if (!check_video.isChecked()) {//약관 미동의
                    Toast.makeText(mContext, "사용자 제작 콘텐츠(UGC) 등록 약관에 동의 하세요.", Toast.LENGTH_SHORT).show();
                } else {
                    if (video_write_str.getText().length() < 0) {
                        Toast.makeText(mContext, "내용을 선택 하세요", Toast.LENGTH_SHORT).show();
                    } else {
                        // The picker's result comes back to onActivityResult under
                        // VIDEO_PICKER_REQUEST_CODE.
                        new VideoPicker.Builder(VideoWriteActivity.this)
                                .mode(VideoPicker.Mode.GALLERY)
                                .directory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/TenSecTalk")
                                .extension(VideoPicker.Extension.MP4)
                                .enableDebuggingMode(true)
                                .build();
                    }
                }
                break;
            }
        }
    }


    /**
     * Receives the NaoFile reply under what 100, the code passed when it was created. msg.obj is
     * read as JSON, and success means Result.isSuccess equals "01".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            switch (msg.what) {
                case 100:
                    if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {
                        Toast.makeText(mContext, "저장완료", Toast.LENGTH_SHORT).show();
                        deleteFiles(video_file);

                        // The launching intent is returned unchanged with RESULT_OK so the caller
                        // can refresh.
                        Intent resultIntent = getIntent();
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case VideoPicker.VIDEO_PICKER_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Only the first returned path is used. The MIME type comes from the file
                    // name's extension, not its contents, so "clip.mp4" maps to video/mp4.
                    ArrayList<String> mPaths = data.getStringArrayListExtra("EXTRA_VIDEO_PATH");
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mPaths.get(0)));
                    DLog.d(DEBUG_TAG, "#### mimeType: " + mimeType);
                    if ("video/mp4".equals(mimeType)) {
                        video_file = new File(mPaths.get(0));
                        DLog.d(DEBUG_TAG, "#### mPaths: " + video_file.length());
                        DLog.d(DEBUG_TAG, "#### mPaths2: " + Formatter.formatFileSize(mContext, video_file.length()));
                        // Files over 2097257 bytes are refused, and the picked file is deleted.
                        // formatFileSize turns the byte count into readable text for the toast.
                        if(video_file.length() > 2097257L){ //2M 이하만 등록이 가능
                            String size = Formatter.formatFileSize(mContext, video_file.length());
                            Toast.makeText(mContext, size + "등록 2M 이하만 등록 가능합니다!", Toast.LENGTH_SHORT).show();
                            deleteFiles(video_file);
                        }else{
                            // The upload sends the user id, the spinner's caption text, the
                            // current price and the file path. The handler gets the reply as
                            // message 100.
                            String mUrl = "http://talk.example:8080/" + "api/talk/videoWrite.do";
                            HashMap<String, String> params = new HashMap<>();
                            params.put("user_id", superApp.myUserId);
                            params.put("video_title", video_write_str.getText() + "");
                            params.put("video_price", new_video_point);
                            params.put("user_file", mPaths.get(0));
                            NaoFile mNaoFile = new NaoFile(handler, mUrl, mContext, true, 100);
                            mNaoFile.execute(params);
                        }
                    } else {
                        Toast.makeText(mContext, "영상파일만 등록 가능합니다", Toast.LENGTH_SHORT).show();
                        // A non-MP4 pick is deleted as well as refused.
                        deleteFiles(new File(mPaths.get(0)));
                    }
                }
                break;
        }
    }

    /**
     * Null or already missing files are skipped, so callers can pass video_file before it is set.
     */
    public void deleteFiles(File deleteFile) {
        if (deleteFile != null && deleteFile.exists()) {
            deleteFile.delete();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every close path (back, toolbar, recording and upload success) goes through here and gets
     * the same fade animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the caption spinner's popup if it is still showing while the activity is
        // destroyed.
        video_write_str.dismiss();
    }


}
