/*
 * Captures the camera through a RecordingRTC session, records one 10-second clip and uploads it.
 * onCreate builds the session through startRecordingRTC, which also wires the buttons, and creates
 * a MyTimer. The start button runs startRecording, which starts both the timer and the recorder.
 * When the timer finishes it calls stopRecording, which opens the save dialog. Choosing upload
 * merges the separate video and audio files into sum_file with mp4parser and posts it through
 * NaoFile. The handler then reports the server result, deletes the merged file and closes the
 * screen.
 */
package com.mibevo.camandchat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoFile;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.video.filter.beauty.GPUImageBeautyFilter;
import com.mibevo.camandchat.webrtc.RecordingRTC;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

public class RecordingActivity extends Activity implements View.OnClickListener {

    final static private String DEBUG_TAG = "##RecordingActivity";

    private Context mContext;
    private TopApplication superApp;

    private RecordingRTC recordingRTC;

    private String video_title;
    private String video_price;

    /**
     * Starts true while the microphone is live. The sound button treats true as "the next tap
     * mutes" and flips it on every tap.
     */
    private boolean isMute = true;
    private TextView recording_time;

    private ElegantDialog elegantDialog;

    private FrameLayout recording_btn_area;
    private FrameLayout recording_start_area;
    private FrameLayout recording_time_area;

    private SurfaceViewRenderer recording_local_render_view;
    /**
     * Counts down the recording length. finish() cancels it and sets it to null.
     */
    private MyTimer myTimer;

    private AssetManager assetManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recording);
        // FLAG_SECURE keeps the preview out of screenshots and non-secure displays, and
        // KEEP_SCREEN_ON stops the display sleeping mid-recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.mContext = this;
        this.superApp = (TopApplication)getApplicationContext();

        Util.hideKeyboard(this);

        // The launching intent must carry extras. getExtras() is dereferenced directly, so a bare
        // intent throws here.
        this.video_title = this.getIntent().getExtras().getString("video_title");
        this.video_price = this.getIntent().getExtras().getString("video_price");

        // This is used as the stream type for the AudioManager calls below, not as a volume level.
        final int volumeIndex = 0;

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        int amStreamMusicMaxVol = audioManager.getStreamMaxVolume( volumeIndex ); // gets the value for a Maximum Volume
        // Raises that stream to its maximum. Flag 0 requests no volume UI or sound.
        audioManager.setStreamVolume( volumeIndex, amStreamMusicMaxVol, 0 );

        recording_time = (TextView)findViewById(R.id.recording_time);

        // Runs for 10 000 ms with 1 000 ms ticks. This matches the "10초" title in the save dialog,
        // so change both together.
        myTimer = new MyTimer(10000, 1000);

        // 카메라 초기 설정. stream 연결
        startRecordingRTC();

        this.recording_local_render_view = (SurfaceViewRenderer) findViewById(R.id.recording_local_render_view);

        // Places this SurfaceView's surface above other media surfaces in the window, so the local
        // preview stays visible when views overlap.
        this.recording_local_render_view.setZOrderMediaOverlay(true);

        this.recording_time_area = (FrameLayout)findViewById(R.id.recording_time_area);

        this.recording_btn_area = (FrameLayout)findViewById(R.id.recording_btn_area);
        this.recording_start_area = (FrameLayout)findViewById(R.id.recording_start_area);

        this.assetManager = getResources().getAssets();

    }

    public void onResume() {
        super.onResume();
        DLog.d(DEBUG_TAG, "####onResume");
    }

    /**
     * All four buttons route to this activity's onClick, which dispatches on the view id.
     */
    public void setButton(){

        ((LinearLayout) findViewById(R.id.recording_camera_switch_btn)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.recording_sound_switch_btn)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.recording_beauty_btn)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.recording_start_btn)).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.recording_camera_switch_btn:
                DLog.d(DEBUG_TAG, "recording_camera_switch_btn click");
                recordingRTC.switchCamera();
                Toast.makeText(mContext, "카메라가 전환되었습니다.", Toast.LENGTH_SHORT).show();
                break;

            case R.id.recording_sound_switch_btn:
                DLog.d(DEBUG_TAG, "recording_sound_switch_btn click");
                ImageView iv = (ImageView)findViewById(R.id.recording_sound_image);
                // First tap: isMute goes false, the recorder is muted and the mic-off icon is
                // shown. Second tap reverses this.
                if(isMute)
                {
                    isMute = false;
                    recordingRTC.setMute(true);
                    iv.setImageResource(R.drawable.mic_off_black_48dp);
                }else{
                    isMute = true;
                    recordingRTC.setMute(false);
                    iv.setImageResource(R.drawable.mic_black_48dp);
                }

                break;

            case R.id.recording_beauty_btn:
                DLog.d(DEBUG_TAG, "recording_beauty_btn click");
                // A new sheet and a new set of listeners are built on every tap. Each option
                // applies its effect and then dismisses the sheet.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this,R.style.BottomSheetDialogTheme);
                View view2 = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.filter_bottom_sheet,
                        (LinearLayout)findViewById(R.id.filter_sheet_container)
                );
                view2.findViewById(R.id.no_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A plain GPUImageFilter passes frames through unchanged. This option
                        // therefore clears both the colour effect and any sticker, while the other
                        // filter options replace only the filter and leave a sticker in place.
                        recordingRTC.updateFilter(new GPUImageFilter());
                        recordingRTC.removeSticker();
                        bottomSheetDialog.dismiss();
                    }
                });

                view2.findViewById(R.id.beauty_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recordingRTC.updateFilter(new GPUImageBeautyFilter());
                        bottomSheetDialog.dismiss();
                    }
                });

                view2.findViewById(R.id.mosaic_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        GPUImagePixelationFilter gif = new GPUImagePixelationFilter();
                        // The pixel size and the bulge values below go straight to the GPUImage
                        // filters. Larger values give coarser blocks or a wider bulge.
                        gif.setPixel(13.0F);
                        recordingRTC.updateFilter(gif);
                        bottomSheetDialog.dismiss();
                    }
                });

                view2.findViewById(R.id.bulge_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        GPUImageBulgeDistortionFilter gif = new GPUImageBulgeDistortionFilter();
                        gif.setScale(0.3F);
                        gif.setRadius(0.3F);
                        recordingRTC.updateFilter(gif);
                        bottomSheetDialog.dismiss();
                    }
                });

                view2.findViewById(R.id.beauty_gray_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        recordingRTC.updateFilter(new GPUImageGrayscaleFilter());
                        bottomSheetDialog.dismiss();
                    }
                });

                view2.findViewById(R.id.cat_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sticker options load a JSON description from the app assets. The current
                        // filter is kept.
                        updateSticker("cat.json");
                        bottomSheetDialog.dismiss();
                    }
                });

                view2.findViewById(R.id.rabbit_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSticker("rabbit.json");
                        bottomSheetDialog.dismiss();
                    }
                });

                view2.findViewById(R.id.glasses_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSticker("sunglasses.json");
                        bottomSheetDialog.dismiss();
                    }
                });

                view2.findViewById(R.id.nose_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSticker("mustache.json");
                        bottomSheetDialog.dismiss();
                    }
                });

                bottomSheetDialog.setContentView(view2);
                bottomSheetDialog.show();
                break;

            case R.id.recording_start_btn:
                DLog.d(DEBUG_TAG, "recording_start_btn click");
                Toast.makeText(mContext, "녹화시작", Toast.LENGTH_SHORT).show();
                startRecording();
                break;

        }
    }


    /**
     * The callbacks only log. The SDP and ICE data are not sent anywhere, because this session
     * only captures and records locally.
     */
    private void startRecordingRTC() {

        recordingRTC = new RecordingRTC(mContext);

        recordingRTC.connect(new RecordingRTC.RecordingRTCCallbacks() {
            @Override
            public void onCreateLocalSdp(String sdp) {
                DLog.d(DEBUG_TAG,"#### sdp : "+sdp);

            }

            @Override
            public void onIceCandidate(String sdpMid,String sdp,int sdpMLineIndex) {
                DLog.d(DEBUG_TAG,"#### onIceCandidate");
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                DLog.d(DEBUG_TAG,"onIceConnectionChange : " + newState.toString());
            }

        });
        recordingRTC.startCapture();

        setButton();

    }

    private void startRecording(){

        DLog.d(DEBUG_TAG,"startRecording:");
        // Hiding the start area stops a second start while the countdown runs.
        recording_start_area.setVisibility(View.GONE);
        // 타이머 카운트 시작
        myTimer.start();
        recordingRTC.startRecording();

    }

    /**
     * Reached only from MyTimer.onFinish. The save dialog opened here decides whether the files
     * are uploaded or discarded.
     */
    private void stopRecording(){

        DLog.d(DEBUG_TAG,"stopRecording");
        Toast.makeText(mContext, "녹화완료", Toast.LENGTH_SHORT).show();
        recordingRTC.stopRecording();

        setSaveDialog();


    }


    @Override
    public void onBackPressed() {

        // Asks for confirmation. Cancel just closes the alert and leaves the recording session
        // running.
        new AlertDialog.Builder(this)

                .setMessage("녹화를 종료합니다")

                .setPositiveButton("확인", new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {

                        finish();

                    }

                })

                .setNegativeButton("취소", null)

                .show();

    }

    /**
     * Every exit path comes through here: back confirmation, save success, dialog cancel and
     * negative. The null checks make a second call skip the teardown.
     */
    @Override
    public void finish() {

        // Drops the application's shared peer connection reference so it does not outlive this
        // screen.
        this.superApp.peerConnection = null;
        if(this.recordingRTC != null)
            this.recordingRTC.stopRTC();

        // Cancelling stops a pending onFinish from calling stopRecording after recordingRTC has
        // been set to null below.
        if(this.myTimer != null)
            this.myTimer.cancel();;
        this.recordingRTC = null;
        this.myTimer = null;
        super.finish();

    }

    /**
     * Any failure, such as a missing asset, malformed JSON or a missing key, is caught and
     * ignored, and the previous sticker stays.
     */
    public void updateSticker(String fileName){

        try (InputStream is= assetManager.open(fileName);
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {

            StringBuilder sb = new StringBuilder();

            String line;
            // Lines are joined without separators. This is harmless for JSON, where newlines are
            // only whitespace.
            while((line = br.readLine()) != null) {

                sb.append(line);
            }

            String json = sb.toString();

            JSONObject jsonObject = new JSONObject(json);

            String nm = jsonObject.getString("name");
            // getString also converts a numeric count to text, so both 2 and "2" match the
            // branches below. Any count other than 1, 2 or 3 changes nothing.
            String cnt = jsonObject.getString("count");

            // Each branch reads the numbered keys type<i>, file_name<i> and param<i> for i =
            // 1..count. It passes them to the overload with that many parts, grouped as all files,
            // then all types, then all params.
            if ("1".equals(cnt)) {
                String type1 = jsonObject.getString("type1");
                String fileNm1 = jsonObject.getString("file_name1");
                String param1 = jsonObject.getString("param1");

                recordingRTC.updateSticker(fileNm1, type1, param1);

            } else if ("2".equals(cnt)) {
                String type1 = jsonObject.getString("type1");
                String fileNm1 = jsonObject.getString("file_name1");
                String param1 = jsonObject.getString("param1");

                String type2 = jsonObject.getString("type2");
                String fileNm2 = jsonObject.getString("file_name2");
                String param2 = jsonObject.getString("param2");

                recordingRTC.updateSticker(fileNm1, fileNm2, type1, type2, param1, param2);

            } else if ("3".equals(cnt)) {

                String type1 = jsonObject.getString("type1");
                String fileNm1 = jsonObject.getString("file_name1");
                String param1 = jsonObject.getString("param1");

                String type2 = jsonObject.getString("type2");
                String fileNm2 = jsonObject.getString("file_name2");
                String param2 = jsonObject.getString("param2");

                String type3 = jsonObject.getString("type3");
                String fileNm3 = jsonObject.getString("file_name3");
                String param3 = jsonObject.getString("param3");

                recordingRTC.updateSticker(fileNm1, fileNm2, fileNm3,
                    type1, type2, type3,
                    param1, param2, param3);
            }
        }catch (Exception e){

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        DLog.e(DEBUG_TAG, "#### onDestroy");

    }

    /**
     * Does nothing for a path that does not exist. The result of delete() is not checked.
     */
    public void deleteFiles(File file)
    {
            if (file.exists()){
                file.delete();
            }
    }

    /**
     * Call only after the merge in onGotItListener has written sum_file. The server receives that
     * path in user_file.
     */
    public void insertVideo(){

        String api = "http://api.example:8080/"+"api/talk/videoWrite.do";

        HashMap<String,String> sendData = new HashMap<String,String>();

        sendData.put("user_id",this.superApp.myUserId);
        sendData.put("video_title",this.video_title);
        sendData.put("video_price",this.video_price);
        sendData.put("user_file",this.recordingRTC.sum_file.toString());

        // The 100 passed here is the same value the handler below switches on. Its reply is
        // delivered to the handler as msg.what 100.
        NaoFile file = new NaoFile(handler, api, mContext, true, 100);
        file.execute(sendData);

    }

    /**
     * Created as a field with the no-argument constructor, so it is bound to the main thread's
     * looper. Toasts and finish() can then run directly.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : " + msg);

            switch (msg.what) {

                case 100: {

                    // Util.jsonParser pulls Result.isSuccess from the reply. Only "01" counts as
                    // success. Any other value shows an error toast and keeps the screen open with
                    // sum_file still on disk.
                    if ("01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))) {

                        Toast.makeText(mContext, "저장완료", Toast.LENGTH_SHORT).show();
                        deleteFiles(recordingRTC.sum_file);
                        Intent intent = getIntent();
                        // Hands back the original launching intent with RESULT_OK so the caller
                        // can tell the upload succeeded.
                        setResult(RESULT_OK,intent);
                        finish();


                    } else {

                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }

                    break;
                }
            }
        }
    };

    public void setSaveDialog(){

        this.elegantDialog = new ElegantDialog(mContext);

        // Tapping outside does not close the dialog. The user must choose upload or cancel.
        this.elegantDialog.setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
                .setBackgroundTopColor(Color.parseColor("#5586EB"))
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.video_recording_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();

        // The dialog's views are read only after show(), so the customisation runs only when the
        // title icon view was created.
        if(elegantDialog.getTitleIconView() != null){

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.circleCrop();

            Drawable drawable = getResources().getDrawable(R.drawable.icon_48);
            Glide.with(mContext).load(drawable)
                .transition(new DrawableTransitionOptions().crossFade())
                .apply(requestOptions).into(elegantDialog.getTitleIconView());

            elegantDialog.getTitleTextView().setText("10초영상 녹화 완료");
            elegantDialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.app_black_48dp));
            elegantDialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
            elegantDialog.getGotItButtonTextView().setText("업로드");

            elegantDialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            elegantDialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#000000"));
            elegantDialog.getNegativeButtonTextView().setText("취소");

            // Only two actions are offered: GotIt, labelled as upload, and Negative, labelled as
            // cancel. The positive button is hidden, so onPositiveListener only logs.
            elegantDialog.getPositiveButtonIconView().setVisibility(View.GONE);
            elegantDialog.getPositiveButtonTextView().setVisibility(View.GONE);

        }

    }


    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        @Override
        public void onPositiveListener(ElegantDialog elegantDialog1) {
           DLog.d(DEBUG_TAG, "onPositiveListener");
        }

        @Override
        public void onNegativeListener(ElegantDialog elegantDialog1) {

            DLog.d(DEBUG_TAG,"onNegativeListener");
            // Discarding removes both raw capture files. No merged file exists yet on this path.
            deleteFiles(recordingRTC.video_file);
            deleteFiles(recordingRTC.audio_file);
            elegantDialog1.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();

        }

        @Override
        public void onGotItListener(ElegantDialog elegantDialog1) {

            DLog.d(DEBUG_TAG,"####onGotItListener");

            // 영상 파일과 음성 파일을 하나의 mp4 로 합친다.
            Movie videoMovie = null;
            try {
                // The video file supplies the movie. The first track of the audio file is added to
                // it, and DefaultMp4Builder writes both as one MP4 to sum_file.
                videoMovie = MovieCreator.build(recordingRTC.video_file.toString());

                Movie audioMovie = MovieCreator.build(recordingRTC.audio_file.toString());

                Track audioTrack = audioMovie.getTracks().get(0);
                videoMovie.addTrack(audioTrack);

                com.coremedia.iso.boxes.Container out = new DefaultMp4Builder().build(videoMovie);

                try (FileOutputStream fos = new FileOutputStream(new File(recordingRTC.sum_file.toString()));
                     FileChannel fc = fos.getChannel()) {
                    out.writeContainer(fc);
                }

            } catch (IOException e) {
                e.printStackTrace();
                // On a read or write error the dialog stays open and the raw files are kept, so
                // the user can retry or cancel.
                return;
            }

            // The upload is asynchronous. The raw files are deleted right away because only
            // sum_file is sent, and the handler deletes sum_file after a successful reply.
            insertVideo();

            deleteFiles(recordingRTC.video_file);
            deleteFiles(recordingRTC.audio_file);

            elegantDialog1.dismiss();

        }

        @Override
        public void onCancelListener(DialogInterface dialogInterface) {
            DLog.d(DEBUG_TAG,"onCancelListener");
            // Dismisses through the field rather than the callback argument. The field holds the
            // dialog created by setSaveDialog.
            elegantDialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }
    };

    class MyTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         */
        public MyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds left. For example, 9 400 ms gives "9 초".
            recording_time.setText((millisUntilFinished/1000)+" 초");
        }

        @Override
        public void onFinish() {
            // The last tick can fire with time still remaining, so zero is set explicitly before
            // the recording stops.
            recording_time.setText("0 초");
            stopRecording();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 1000);

        }
    }

}
