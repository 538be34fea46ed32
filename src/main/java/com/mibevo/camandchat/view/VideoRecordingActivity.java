/*
 * Records a ten-second video from the camera preview and uploads it with a title and price passed
 * in by the caller. onCreate builds the screen, shows a progress dialog and prepares a ten-second
 * countdown. Each onResume schedules startRecording one second later, which gives a new
 * MediaMuxerWrapper a video and an audio encoder and starts the countdown. When the countdown
 * ends, the recording stops, and a second later insertVideo uploads the file through NaoFile;
 * handler turns the reply into a result for the caller. stopRecording clears mMuxer, and the
 * delayed start runs only while it is null.
 */
package com.mibevo.camandchat.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.encoder.MediaAudioEncoder;
import com.mibevo.camandchat.encoder.MediaEncoder;
import com.mibevo.camandchat.encoder.MediaMuxerWrapper;
import com.mibevo.camandchat.encoder.MediaVideoEncoder;
import com.mibevo.camandchat.nao.NaoFile;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;

import java.io.IOException;
import java.util.HashMap;

public class VideoRecordingActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##VideoRecordingActivity";
    private Context mContext;
    private TopApplication superApp;
    private Dialog dialog;

    private CameraGLView mCameraView;
    private ImageButton mRecordButton;
    private MediaMuxerWrapper mMuxer;
    /**
     * Kept because insertVideo reads its output path; it is only set in startRecording, so an
     * upload needs a recording to have been started first.
     */
    private MediaVideoEncoder mediaVideoEncoder;
    private TextView rc_time;

    private MyTimer myTimer;

    /**
     * Both come from the launching intent and are sent unchanged with the upload.
     */
    private String video_title =null;
    private String video_price =null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_recording);

        superApp = (TopApplication) this.getApplicationContext();
        mContext = VideoRecordingActivity.this;
        // FLAG_SECURE makes the window secure, so the system blocks screenshots of it and showing
        // it on non-secure displays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);

        // 액션바 설정
        Toolbar mToolbar = (Toolbar) findViewById(R.id.imgtalk_view_toolbar);
        mToolbar.setTitleTextColor(superApp.textColor); //toolbar Text 색상 변경
        mToolbar.setTitle("10초 영상 녹화");
        mToolbar.showOverflowMenu();
        setSupportActionBar(mToolbar);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keeps the display on through the countdown and the upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        video_title = getIntent().getExtras().getString("video_title");
        video_price = getIntent().getExtras().getString("video_price");


        dialog = new Dialog(mContext, R.style.NewDialog);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View pdLoadView = inflater.inflate( R.layout.progress_circle, null  );
        dialog.setContentView(pdLoadView);
        // The progress dialog stays up until startRecording, the upload reply or finish dismisses
        // it.
        dialog.show();

        mCameraView = (CameraGLView)findViewById(R.id.cameraView);
        mCameraView.setScaleMode(0);
        mCameraView.setBackgroundColor(Color.parseColor("#000000"));

        mRecordButton = (ImageButton) findViewById(R.id.record_button);
        rc_time = (TextView)findViewById(R.id.rc_time);

        // Counts down 10000 ms in 1000 ms steps; the one instance is restarted by every
        // startRecording.
        myTimer = new MyTimer(10000, 1000);

    }   // end of OnCreate()

    @Override
    public void onResume() {
        super.onResume();
        DLog.d(DEBUG_TAG, "onResume");
        mCameraView.onResume();

        // 1초 후에 비디오 녹화 시작
        Handler mHandler = new Handler( Looper.getMainLooper() );
        mHandler.postDelayed( new Runnable() {
            @Override
            public void run() {
                // The delayed task doesn't start a recording if one already runs, or if the
                // activity left the resumed state during that second.
                if (mMuxer == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    startRecording();
            }
        }, 1000 );
    }

    @Override
    public void onPause() {
        DLog.d(DEBUG_TAG, "onPause:");
        mCameraView.onPause();
        // Leaving the screen always ends the recording and cancels the timer. onResume then
        // starts a new recording, which restarts the countdown.
        myTimer.cancel();
        stopRecording();
        super.onPause();
    }

    private void startRecording() {
        DLog.d(DEBUG_TAG, "startRecording:");
        try {
            // The black background set while idle is made transparent so the preview shows
            // through.
            mCameraView.setBackgroundColor(Color.argb(0,0,0,0));
            if (dialog != null) {
                dialog.dismiss();
            }

            mRecordButton.setColorFilter(0xffff0000);        // turn red

            // Both encoders are created with this muxer before prepare and startRecording are
            // called on it; onPrepared then hands the video encoder to the camera view.
            mMuxer = new MediaMuxerWrapper(".mp4");

            mediaVideoEncoder = new MediaVideoEncoder(mMuxer, mMediaEncoderListener, mCameraView.getVideoWidth(), mCameraView.getVideoHeight());
            // Only the muxer is given the audio encoder; no reference to it is kept here.
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);

            mMuxer.prepare();
            mMuxer.startRecording();

            myTimer.start();
        } catch (final IOException e) {
            mRecordButton.setColorFilter(0);                // return to default color
            DLog.d(DEBUG_TAG, "startCapture : " + e);
        }
    }

    private void stopRecording() {
        DLog.d(DEBUG_TAG, "stopRecording:mMuxer=" + mMuxer);
        mRecordButton.setColorFilter(0);    // return to default color
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
        mCameraView.setBackgroundColor(Color.parseColor("#000000"));
        Toast.makeText(mContext, "녹화완료", Toast.LENGTH_SHORT).show();
    }


    /**
     * The camera view is given the video encoder once it is prepared and has it cleared when it
     * stops; audio encoder events are only logged.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            DLog.d(DEBUG_TAG, "onPrepared:encoder=" + encoder);
            if (encoder instanceof MediaVideoEncoder) mCameraView.setVideoEncoder((MediaVideoEncoder) encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            DLog.d(DEBUG_TAG, "onStopped:encoder=" + encoder);
            if (encoder instanceof MediaVideoEncoder) mCameraView.setVideoEncoder(null);
        }
    };

    public void onBackPressed() {
        finish();
    }

    /**
     * Errors from stopping or cancelling are swallowed, so the dialog is still dismissed and
     * super.finish still runs.
     */
    public void finish() {
        try{
            if (mMuxer != null) {
                stopRecording();
            }

            if (myTimer != null) {
                myTimer.cancel();
            }
        }catch(Exception e){
        }

        if (dialog != null) {
            dialog.dismiss();
        }
        super.finish();
    }

    public void insertVideo(){
        String url = "";
        url = superApp.HOST + "api/talk/videoWrite.do";

        HashMap para = new HashMap();
        para.put("user_id", superApp.myUserId);
        para.put("video_title", video_title);
        para.put("video_price", video_price);
        para.put("user_file", mediaVideoEncoder.getOutputPath());
        // The upload carries the user id, title, price and the local path of the recorded file;
        // the 100 is the code handler's case 100 processes.
        new NaoFile(handler, url, mContext, true, 100).execute(para);
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : "+msg);
            int what = msg.what;
            switch(what){
                // 핸들러로 전송된 메세지 값을 Handler 형식으로 가져옴
                case 100:
                    String rtsMsg = msg.obj.toString();
                    String isSuccess = Util.jsonParser(rtsMsg, "Result", "isSuccess");

                    // On success the launching intent is returned as the result with RESULT_OK
                    // before the screen closes; on failure the screen stays open with an error
                    // toast.
                    if ("01".equals(isSuccess)) {
                        Toast.makeText(mContext, "저장완료", Toast.LENGTH_SHORT).show();
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    class MyTimer extends CountDownTimer {

        public MyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        // 주어진 시간 동안 주어진 간격으로 onTick()을 실행해 주고, 완료됐을 때 onFinish()를 실행해 준다.
        @Override
        public void onTick(long millisUntilFinished) {

            // Integer division truncates, e.g. 4500 ms left shows "4 초".
            rc_time.setText((millisUntilFinished / 1000)+" 초");
        }

        @Override
        public void onFinish() {
            rc_time.setText("0 초");

            // onPause may already have stopped the recording and cleared mMuxer, so the stop is
            // guarded.
            if (mMuxer != null) {
                stopRecording();
            }

            // 1초 후에 비디오 저장
            Handler mHandler = new Handler( Looper.getMainLooper() );
            mHandler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    insertVideo();
                }
            }, 1000 );
        }
    }
}   // end of VideoRecordingActivity
