/*
 * Records a ten-second microphone clip, then uploads it with a chosen memo and price. onCreate
 * fills the memo and price spinners and sets a default price from the user's sex. A record tap
 * passes two checks and starts MediaRecorder, a 10 s MyAudioTimer and a 100 ms amplitude Timer
 * together. When the countdown ends, onFinish stops both and opens a dialog whose upload button
 * calls insertAudio. NaoFile then reports back through handler with code 100; on success the local
 * file is deleted and the activity finishes with RESULT_OK.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoFile;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.github.nikartm.button.FitButton;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;
import com.visualizer.amplitude.AudioRecordView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AudioWriteActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String DEBUG_TAG = "##AudioWriteActivity";
    private TopApplication superApp = null;
    private Context mContext;   // 현재 컨텍스트
    private Timer mTimer;   // 타이머 처리기

    private ElegantDialog elegantDialog;
    private LinearLayout audio_point_area;  // 패널 영역
    private PowerSpinnerView audio_write_str,audio_point;   // 메모 선택, 음성 금액 선택
    private TextView btn_audio_txt; // 금액명
    private CheckBox check_audio;   // UGC 등록 약관 동의
    private TextView audio_recording_time;
    private FitButton btn_audio_recoding;

    /**
     * Shared with the drawing TimerTask's background thread, so reads and teardown lock on the
     * activity; null means no recording is active.
     */
    private MediaRecorder recorder; // 오디오 레코딩 처리기
    /**
     * Replaced by each startRecording call, then deleted after a successful upload or when the
     * dialog is cancelled.
     */
    private File audio_file; // 오디오 파일 처리기

    private String audio_memo = "";  // 메모
    /**
     * Sent as audio_price; reset in onCreate to "0" or "100" before the user can pick a price.
     */
    private String new_audio_point = "0"; // 금액

    private AudioRecordView audioRecordView;
    /**
     * Drives both the on-screen countdown and the end of recording, so there is no separate stop
     * button.
     */
    private MyAudioTimer myTimer;  // 녹화 카운트
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.audio_write);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        superApp = (TopApplication) getApplicationContext();
        mContext = this;
        Toolbar audio_write_toolbar = findViewById(R.id.audio_write_toolbar);
        audio_write_toolbar.setTitleTextColor(superApp.textColor);
        audio_write_toolbar.setTitle("10초 음성 등록");
        audio_write_toolbar.showOverflowMenu();
        setSupportActionBar(audio_write_toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        audio_write_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        audio_point_area    = findViewById(R.id.audio_point_area);
        btn_audio_txt       = findViewById(R.id.btn_audio_txt);
        audio_write_str     = findViewById(R.id.audio_write_str);
        // Arrays.asList gives a fixed-size list backed by the array, which shuffle can still
        // reorder in place.
        List<String> audio_memoList = Arrays.asList(getResources().getStringArray(R.array.audio_memo));
        Collections.shuffle(audio_memoList);
        // Taking the first shuffled entry gives audio_memo a value even if the user never opens
        // the spinner.
        audio_memo = audio_memoList.get(0); // 첫번째를 화면에 표시한다.
        audio_write_str.setText(audio_memo);
        audio_write_str.setItems(audio_memoList);
        audio_write_str.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int previousIndex, @Nullable String previousItem, int oldIndex, @Nullable String newIndex) {
                audio_memo = newIndex;
            }
        });
        final String[] pointArr = getResources().getStringArray(R.array.video_point);
        audio_point = findViewById(R.id.audio_point);
        audio_point.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override public void onItemSelected(int previousIndex, @Nullable String previousItem, int oldIndex, @Nullable String newIndex) {
                // Looks up the price by the third callback argument in the video_point array, so
                // the spinner items must line up with that array's order.
                new_audio_point = pointArr[oldIndex]; // 몇번째인지 신규 포인트에 저장한다.
            }
        });

        // When myUserSex is "남", the price panel is hidden and the price is forced to "0"; for any
        // other value it is shown with "100" as the default.
        if("남".equals(superApp.myUserSex)) {
            audio_point_area.setVisibility(View.GONE);
            btn_audio_txt.setVisibility(View.GONE);
            new_audio_point = "0";
        }else{
            audio_point_area.setVisibility(View.VISIBLE);
            btn_audio_txt.setVisibility(View.VISIBLE);
            new_audio_point = "100";
        }
        btn_audio_recoding = findViewById(R.id.btn_audio_recording);
        btn_audio_recoding.setOnClickListener(this);

        TextView check_audio_yk = findViewById(R.id.check_audio_yk);
        check_audio_yk.setOnClickListener(this);
        check_audio = findViewById(R.id.check_audio);
        audioRecordView = findViewById(R.id.audioRecordView);


        audio_recording_time = findViewById(R.id.audio_recording_time);
        // 10000 ms total with a 1000 ms tick gives ten onTick calls before onFinish.
        myTimer = new MyAudioTimer(10000,1000);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_audio_recording:
                // Terms acceptance is checked first, then a non-empty memo; only when both pass
                // does recording start.
                if (!check_audio.isChecked()){
                    Toast.makeText(mContext,"사용자 제작 컨텐츠(UGC) 등록 약관에 동의 하세요.",Toast.LENGTH_SHORT).show();
                }else if (audio_write_str.getText().length() < 1){
                    Toast.makeText(mContext,"내용을 선택 하세요",Toast.LENGTH_SHORT).show();
                }else{
                    startRecording();
                }
                break;
            case R.id.check_audio_yk:
                Intent intent = new Intent(mContext, Yk.class);
                intent.putExtra("mode", "yk8");
                startActivity(intent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
                break;
        }
    }

    /**
     * Receives the result of the upload started in insertAudio; what 100 matches the code passed
     * to NaoFile there.
     */
    private   Handler handler = new Handler(){
        @Override
        public  void handleMessage(Message msg){
            DLog.d(DEBUG_TAG,"handler : " + msg);

            switch (msg.what){
                case 100:
                    // Reads the isSuccess field under Result from the response JSON; only "01"
                    // counts as a saved upload, and anything else just shows an error toast.
                    String result = Util.jsonParser(msg.obj.toString(),"Result","isSuccess");
                    if ("01".equals(result)) {
                        Toast.makeText(mContext,"저장완료",Toast.LENGTH_SHORT).show();
                        deleteFiles(audio_file);
                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }else{
                        Toast.makeText(mContext,"오류!!",Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    public File getCaptureAudioFile(String OUTPATH) {
        // Builds a camchat folder under the shared public directory named by OUTPATH; mkdirs is a
        // no-op when it already exists.
        File tmp = new File(Environment.getExternalStoragePublicDirectory(OUTPATH),"camchat");
        tmp.mkdirs();
        // 이름을 날자로 만들기 위해서...
        if (tmp.canWrite()) {
            // The name is the current time as 14 digits, year through seconds, so two recordings
            // started in the same second would share one file.
            File ret =new File(tmp, getDateTimeString() + ".mp3");
            return  ret;
        } else {
            return null;
        }
    }

    //파일 명을 년원일시초 로 만들기..
    private String getDateTimeString() {
        GregorianCalendar now = new GregorianCalendar();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        String dateStr = formatter.format(now.getTime());
        return dateStr;
    }

    private void startRecording() {
        DLog.d(DEBUG_TAG,"startRecording:");
        // Disabling the button keeps a second tap from creating another MediaRecorder while one is
        // running.
        btn_audio_recoding.setEnabled(false);
        audio_recording_time.setVisibility(View.VISIBLE);
        audio_file = getCaptureAudioFile(Environment.DIRECTORY_MOVIES);
        DLog.d(DEBUG_TAG,"## audio_file : " +audio_file );
        recorder= new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MPEG-4 container with AAC audio; the recorder must receive source, format and encoder in
        // this order before the output file and prepare.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            // setOutputFile(File) exists only from API 26, so older devices get the absolute path
            // string.
            if (Build.VERSION.SDK_INT < 26) {
                recorder.setOutputFile(audio_file.getAbsolutePath());
            }else{
                recorder.setOutputFile(audio_file);
            }
            recorder.prepare();
        } catch (Exception e) {
            DLog.d(DEBUG_TAG,"#### e : " + e.getMessage());
            // On a failed prepare the recorder is released and nulled so the drawing task and
            // onDestroy see no active recording.
            recorder.release();
            recorder = null;
            return;
        }
        // 녹화를 시작
        recorder.start();
        // The countdown is started only after recorder.start succeeds, so onFinish always has a
        // running recorder to stop.
        myTimer.start();

        startDrawing();
    }
    private void stopRecording() {
        DLog.d(DEBUG_TAG,"stopRecording");
        Toast.makeText(mContext, "녹화완료", Toast.LENGTH_SHORT).show();
        // The amplitude timer is cancelled before the recorder is torn down; the lock below still
        // guards a task that is already running.
        stopDrawing();
        // Nulling recorder inside the same lock the drawing task uses guarantees that task never
        // calls getMaxAmplitude on a released recorder.
        synchronized (this) {
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }
    private void startDrawing() {
        // Runs on the Timer's background thread, reading the peak amplitude since the last call
        // and posting it to the UI thread, because views may only be updated there.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                final int currentMaxAmplitude;
                synchronized (AudioWriteActivity.this) {
                    if (recorder == null) return;
                    currentMaxAmplitude = recorder.getMaxAmplitude();
                }
                DLog.d(DEBUG_TAG,"## currentMaxAmplitude : " + currentMaxAmplitude);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        audioRecordView.update(currentMaxAmplitude);
                    }
                });
            }
        };

        mTimer = new Timer();
        // A 100 ms period gives about 100 visualizer samples over the 10-second clip.
        mTimer.schedule(task, 0, 100);  // no delay, each 100 ms
    }
    private void stopDrawing() {
        mTimer.cancel();
        audioRecordView.recreate();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    //파일삭제
    public void deleteFiles(File fileName) {
        if (fileName.exists() == true) {
            fileName.delete();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public  void  finish(){
        super.finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here covers leaving the screen mid-recording, when stopRecording has not run.
        if (mTimer!=null) mTimer.cancel();
        synchronized (this) {
            if (recorder != null) {
                try {
                    // MediaRecorder.stop throws RuntimeException when no valid audio has been
                    // captured yet, which can happen if the activity closes right after starting.
                    recorder.stop();
                } catch (RuntimeException e) {
                    DLog.d(DEBUG_TAG,"#### e : " + e.getMessage());
                }
                recorder.release();
            }
            recorder = null;
        }
        if (myTimer != null) {
            // Cancelling the countdown keeps onFinish from later calling stopRecording on the
            // recorder nulled above.
            myTimer.cancel();
        }
        myTimer = null;
        mTimer = null;
        recorder = null;

        audio_write_str.dismiss();
    }
    /**
     * Shows the post-recording choice: the got-it button is relabelled as upload, the negative
     * button as cancel, and the positive button is hidden.
     */
    public void setSaveDialog(){
        elegantDialog = new ElegantDialog(mContext);
        // Touches outside cannot close the dialog, so the user must choose upload or cancel; the
        // back key still ends in onCancelListener.
        elegantDialog.setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
                .setBackgroundTopColor(Color.parseColor("#FF403B"))
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.audio_recording_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener).show();

        // The title icon view being present is the only check guarding the label and icon setup
        // below.
        if (elegantDialog.getTitleIconView() != null) {
            RequestOptions myOptions = new RequestOptions();
            myOptions.circleCrop();
            Drawable drawable = getResources().getDrawable(R.drawable.sound_waves);
            Glide.with(mContext).load(drawable)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(myOptions)
                    .into(elegantDialog.getTitleIconView());

            elegantDialog.getTitleTextView().setText("10초음성 녹화 완료");

            elegantDialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.app_black_48dp));
            elegantDialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
            elegantDialog.getGotItButtonTextView().setText("업로드");

            elegantDialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            elegantDialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#000000"));
            elegantDialog.getNegativeButtonTextView().setText("취소");

            elegantDialog.getPositiveButtonIconView().setVisibility(View.GONE);
            elegantDialog.getPositiveButtonTextView().setVisibility(View.GONE);
        }
    }
    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        @Override
        public void onPositiveListener(ElegantDialog elegantDialog) {
            // Only logs, since the positive button is hidden in setSaveDialog.
            DLog.d(DEBUG_TAG,"onPositiveListener");
        }

        @Override
        public void onNegativeListener(ElegantDialog elegantDialog) {
            DLog.d(DEBUG_TAG,"onNegativeListener");
            // Cancel discards the recording file before leaving, so nothing stays in the public
            // folder.
            deleteFiles(audio_file);
            elegantDialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }

        @Override
        public void onGotItListener(ElegantDialog elegantDialog) {
            DLog.d(DEBUG_TAG,"####onGotItListener");
            // Starts the upload; the activity stays open until handler sees the reply and finishes
            // it.
            insertAudio();
            elegantDialog.dismiss();
        }


        @Override
        public void onCancelListener(DialogInterface dialogInterface) {
            DLog.d(DEBUG_TAG,"onCancelListener");
            deleteFiles(audio_file);
            elegantDialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }
    };
    public void insertAudio(){
        // 녹음이 확정되면 파일을 전송한다.
        String urlString = new StringBuilder().append("http://camchat-api.example:8080/").append("api/talk/audioWrite.do").toString();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", superApp.myUserId);
        map.put("audio_title", audio_memo);
        map.put("audio_price", new_audio_point);
        // Sends the local file path as user_file.
        map.put("user_file", audio_file.toString());
        // The 100 passed here is the what value that handler checks when the upload reply comes
        // back.
        NaoFile naoFile = new NaoFile(handler, urlString, mContext, true, 100);
        naoFile.execute(map);
    }
    class MyAudioTimer extends CountDownTimer {
        public MyAudioTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        // 1초 마다 시간을 텍스트뷰로 보여준다
        @Override
        public void onTick(long millisUntilFinished){
            DLog.d(DEBUG_TAG,"millisUntilFinished : " + millisUntilFinished);
            // Integer division truncates, so 9950 ms remaining shows as "9 초".
            audio_recording_time.setText(millisUntilFinished/1000 + " 초");
        }

        @Override
        public void onFinish() {
            audio_recording_time.setText("0 초");
            // Stopping here ends the recording exactly when the countdown ends.
            stopRecording();
            setSaveDialog();
        }
    }
}
