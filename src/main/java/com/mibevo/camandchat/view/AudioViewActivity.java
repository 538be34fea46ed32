/*
 * Shows one user's short uploaded voice clip and lets the viewer play it, message or video-call
 * that user, report them, or send a like. onCreate reads the clip's seq and the owner's details
 * from the Intent and requests the clip's metadata from one of two endpoints, picked by view_type.
 * The response callback fills the title and avatar, builds audio_url and calls initializePlayer,
 * which creates the shared ExoPlayer and prepares the clip. The player's state listener starts or
 * resumes the spectrum visualizer. releasePlayer saves position and play state so the lifecycle
 * callbacks can tear the player down and rebuild it. Like results come back through the handler as
 * message 100.
 */
package com.mibevo.camandchat.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.nao.NaoService;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.gson.JsonObject;

import me.bogerchan.niervisualizer.NierVisualizerManager;
import me.bogerchan.niervisualizer.renderer.IRenderer;
import me.bogerchan.niervisualizer.renderer.circle.CircleBarRenderer;
import me.bogerchan.niervisualizer.renderer.circle.CircleRenderer;
import me.bogerchan.niervisualizer.renderer.columnar.ColumnarType1Renderer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class AudioViewActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = "##"+AudioViewActivity.class.getSimpleName();

    private TopApplication superApp             = null;

    private Context mContext;

    private ImageView audio_image_view;
    private TextView  audio_title;

    private TextView custom_music_controller_tv_name;
    private TextView custom_music_controller_tv_audio;
    private PlayerControlView exoPlayerView;
    private SurfaceView surfaceView;

    private SimpleExoPlayer player;
    /**
     * Resume state written by releasePlayer and read by initializePlayer, so a re-created player
     * continues where the released one stopped; the start values mean play from position 0 of the
     * first window as soon as the clip is ready.
     */
    private Boolean playWhenReady = true;
    private int currentWindow = 0;
    private Long playbackPosition = 0L;
    private String audio_url;
    /**
     * True once playback has reached READY and has not yet ended. It decides whether the
     * visualizer is started fresh or resumed, and whether onResume rebuilds the player.
     */
    private boolean isPlay = false;

    /**
     * Set from the Intent extras in onCreate. The response callbacks declare locals with the same
     * names, so the server's values never overwrite these fields.
     */
    private String user_id;
    private String user_sex;
    private String view_type;
    private String seq;

    /**
     * Created and initialised in onCreate and started on the first READY state. It is paused in
     * releasePlayer and released only in onDestroy.
     */
    private NierVisualizerManager visualizerManager;

    private LinearLayout audio_message_btn;
    private LinearLayout audio_cam_btn;
    private LinearLayout audio_view_warning_btn;
    private LinearLayout audio_view_good_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because window features can't be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audio_view);

        // FLAG_SECURE keeps this window out of screenshots and screen recordings while the clip
        // and profile are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp  = (TopApplication)getApplicationContext();
        mContext = AudioViewActivity.this;

        final Toolbar toolbar = (Toolbar) findViewById(R.id.audio_view_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("10초 음성 듣기");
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

        // Intent를 통해 전달 받은 게시판No 조회
        Intent intent = getIntent();

        // seq picks the clip to load; user_id and user_sex drive the self and same-sex checks in
        // the button handlers below.
        Bundle bundle = intent.getExtras();
        seq  = bundle.getString("seq");
        user_id  = bundle.getString("user_id");
        user_sex  = bundle.getString("user_sex");
        view_type  = bundle.getString("view_type");

        // A local rather than a field; the anonymous listeners below capture it and pass it on as
        // the target user's display name.
        String user_name  = bundle.getString("user_name");

        // Captured once as a final local for the listeners. The cam and report buttons instead
        // read superApp.myUserId again when clicked.
        final String view_user_id = superApp.myUserId;

        audio_title = (TextView)findViewById(R.id.audio_title);
        audio_image_view = (ImageView)findViewById(R.id.audio_image_view);

        custom_music_controller_tv_name = (TextView)findViewById(R.id.custom_music_controller_tv_name);
        custom_music_controller_tv_audio = (TextView)findViewById(R.id.custom_music_controller_tv_audio);
        surfaceView = (SurfaceView) findViewById(R.id.sv_wave);

        // "V" selects getPointData, which also sends the viewer's and owner's ids; any other
        // view_type, including null, uses getData with seq alone.
        if("V".equals(view_type)) getPointData(seq);
        else getData(seq);

        visualizerManager = new NierVisualizerManager();
        // The manager must be initialised here, before the player's first READY state calls start
        // on it.
        visualizerManager.init(0);

        audio_message_btn = (LinearLayout)findViewById(R.id.audio_message_btn);
        audio_message_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                DLog.d(DEBUG_TAG, "## audio_message_btn : " );
                // Sending a message to yourself is refused with a toast; otherwise playback is
                // released first so the audio stops before MessageSendActivity opens.
                if (view_user_id.equals(user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else{
                    releasePlayer();
                    Intent intent = new Intent(mContext, MessageSendActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.putExtra("to_user_id", user_id);
                    intent.putExtra("to_user_name", user_name);
                    intent.putExtra("user_bbs_point", "");
                    mContext.startActivity(intent);
                }

            }
        });
        audio_cam_btn = (LinearLayout)findViewById(R.id.audio_cam_btn);
        audio_cam_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                DLog.d(DEBUG_TAG, "## audio_cam_btn : " );
                if (superApp.myUserId.equals(user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else{
                    // A video call needs a different sex from the viewer's, compared by exact
                    // string equality. Only then is the player released and CamCallActivity
                    // started.
                    if(superApp.myUserSex.equals(user_sex)){
                        Toast.makeText(mContext, "같은 성별은 영상채팅이 불가능 합니다!!", Toast.LENGTH_SHORT).show();
                    } else{
                        releasePlayer();
                        Intent intent = new Intent(mContext, CamCallActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("to_user_id", user_id);
                        intent.putExtra("to_user_name", user_name);
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        audio_view_warning_btn = (LinearLayout)findViewById(R.id.audio_view_warning_btn);
        audio_view_warning_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                DLog.d(DEBUG_TAG, "## audio_view_warning_btn : " );
                if (superApp.myUserId.equals(user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else{

                    // The report screen replaces this one. finish drives onPause, onStop and
                    // onDestroy, which release the player and the visualizer.
                    Intent intent = new Intent(mContext, ReportWriteActivity.class);
                    intent.putExtra("to_user_id", user_id);
                    intent.putExtra("to_user_name", user_name);
                    startActivity(intent);

                    overridePendingTransition(R.anim.hold, R.anim.fade); //replace navigation animation with our own
                    finish();
                }
            }
        });

        audio_view_good_btn = (LinearLayout)findViewById(R.id.audio_view_good_btn);
        audio_view_good_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {


                DLog.d(DEBUG_TAG, "## audio_view_good_btn : " );
                if (view_user_id.equals(user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else{
                    // The like is sent only for someone else's clip; the outcome arrives
                    // asynchronously in handler as message 100.
                    setGood(seq);

                }
            }
        });

        exoPlayerView = (PlayerControlView)findViewById(R.id.audio_pcv);


    }



    /**
     * Creates the player only on the first call or after releasePlayer, then prepares the current
     * audio_url on every call. audio_url must already be set, which the response callbacks and the
     * guard in onRestart take care of.
     */
    private void initializePlayer() {

        if (player == null) {

            player = new SimpleExoPlayer.Builder(mContext).build();
            exoPlayerView.setPlayer(player);
            // A timeout of 0 keeps the playback controls on screen permanently instead of hiding
            // them after a delay.
            exoPlayerView.setShowTimeoutMs(0);

            player.addListener(new Player.EventListener() {

                @Override
                public void onPlayerStateChanged(boolean playWhenReady,  @Player.State int playbackState) {

                    //  Player.STATE_IDLE (재생 실패), Player.STATE_BUFFERING (준비중), Player.STATE_READY (재생 준비 완료), Player.STATE_ENDED (재생 마침)

                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            DLog.d(DEBUG_TAG, "재생 실패" );

                            break;
                        case Player.STATE_BUFFERING:
                            DLog.d(DEBUG_TAG, "재생 준비" );
                            break;
                        case Player.STATE_READY:
                            DLog.d(DEBUG_TAG, "재생 준비 완료" );

                            // On the first READY the visualizer is started with three renderers
                            // drawn on surfaceView; a later READY after a release and rebuild only
                            // resumes it, since releasePlayer paused it. The first READY is the
                            // one where isPlay is still false.
                            if(!isPlay){
                                DLog.d(DEBUG_TAG, "1" );
                                visualizerManager.start(surfaceView, new IRenderer[]{
                                        new CircleRenderer(true),
                                        new CircleBarRenderer(),
                                        new ColumnarType1Renderer()
                                });

                            } else{
                                DLog.d(DEBUG_TAG, "2" );
                                visualizerManager.resume();
                            }
                            isPlay = true;


                            break;
                        case Player.STATE_ENDED:
                            // Clearing isPlay at the end means a later READY, such as a replay
                            // from the controls, starts the visualizer again instead of resuming
                            // it.
                            isPlay = false;
                            DLog.d(DEBUG_TAG, "재생 마침" );
                            break;
                    }
                }
            });

        }

        DLog.d(DEBUG_TAG, "=======audio_url : " + audio_url );

        // Each call builds a fresh progressive HTTP source for the whole file; the argument is the
        // user-agent sent with the request.
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("TenSecTalk");
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(audio_url));

        // Preparing with resetPosition true moves to the default start, so the seekTo after it is
        // what restores the saved spot. For example, released at 4200 ms in window 0, it plays on
        // from 4200 ms.
        player.prepare(mediaSource, true, false);
        player.seekTo(currentWindow, playbackPosition);
        player.setPlayWhenReady(playWhenReady);

    }

    /**
     * Guarded by the null check, so the repeated calls from onPause, onStop, onDestroy and the
     * buttons do nothing after the first. The position is saved before release because the values
     * can't be read afterwards.
     */
    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            exoPlayerView.setPlayer(null);
            player.release();
            player = null;
            // The visualizer is only paused, not released, so a later READY can resume it.
            visualizerManager.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();



        // Rebuilds the player only if the clip had been playing. Before the metadata response, or
        // after the clip ended, isPlay is false and nothing is created.
        if(isPlay){
            initializePlayer();
        }


        DLog.d(DEBUG_TAG, "####onResume");

    }

    @Override
    public void onRestart() {
        super.onRestart();
        DLog.d(DEBUG_TAG, "####onRestart");
        // Returning from the stopped state rebuilds the player when the clip's URL is already
        // known, even if playback had ended. The onResume that follows finds player non-null and
        // only prepares the source again.
        if (audio_url != null) initializePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        DLog.d(DEBUG_TAG, "####onPause");

        // Releasing on pause stops the audio and frees the decoder whenever the screen leaves the
        // foreground; the saved position lets it resume later.
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        DLog.d(DEBUG_TAG, "####onStop");
        releasePlayer();
    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation first. "Yes" finishes the activity; the negative button has
        // no listener, so it just closes the dialog and playback continues.
        new AlertDialog.Builder(this)
                .setMessage("플레이를 종료합니다")
                .setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    	finish();


                    }
                })
                .setNegativeButton("아니오", null)
                .show();

    }


    @Override
    public void finish() {

        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player goes first, then the visualizer is fully released, since no later READY can
        // resume it once the activity is destroyed.
        releasePlayer();

        isPlay = false;

        visualizerManager.release();

    }


    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * handleMessage runs on that thread and may show toasts.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : "  + msg);
            // 100 is the request code setGood hands to NaoJson; other codes are ignored.
            if(msg.what == 100){
                try {

                    String state = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");

                    // The Result/isSuccess value decides the toast: "01" means the like was
                    // stored, "02" means this user had already liked the clip, and anything else
                    // is an error. A parse failure falls to the catch and shows its own message.
                    if("01".equals(state)) {
                        Toast.makeText(mContext, "좋아요~~~", Toast.LENGTH_SHORT).show();

                    } else if("02".equals(state)) {
                        Toast.makeText(mContext, "좋아요는 1회만 가능합니다!!", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(mContext, "등록 오류!!", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
                }

            }


        }
    };

    /**
     * Loads the clip's metadata by seq alone and, on success, fills the header, avatar and
     * controller labels and starts playback. Network failures are only logged, so the screen stays
     * empty.
     */
    public void getData(String seq){

        // Retrofit picks the first converter that accepts a type, so scalars handles the String
        // request body and Gson handles the JsonObject response.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api-server.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService service = retrofit.create(NaoService.class);

        JSONObject params = new JSONObject();
        params.put("seq", seq);

        // The request body is the parameters nested under clientPara and sent as a string, e.g.
        // {"clientPara":{"seq":"12"}}.
        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("clientPara", params);

        Call<JsonObject> callAccount = service.getAudioData(jsonMsg.toString());

        callAccount.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // A response that arrives after finish has begun is dropped, so views and the
                // player aren't touched on a closing activity.
                if (response.isSuccessful() && !isFinishing()) {

                    JsonObject result = response.body();

                    if (result != null) {

                        DLog.d(DEBUG_TAG, "getData ======================================");

                        // The Gson tree is turned back into text and re-parsed with json-simple so
                        // fields can be read through a plain map-style get.
                        JSONObject obj = (JSONObject) JSONValue.parse(String.valueOf(result)); // JSonObject 로 형변환

                        JSONObject jsonObject = (JSONObject)obj.get("Result");
                        String isSuccess = jsonObject.get("isSuccess").toString();
                        DLog.d(DEBUG_TAG, "=======isSuccess : " + isSuccess);
                        if("01".equals(isSuccess)) {

                            // Every field is read with toString, so a missing key throws inside
                            // the callback; only "01" in isSuccess leads here.
                            String user_id = jsonObject.get("user_id").toString();
                            String user_name = jsonObject.get("user_name").toString();
                            String user_age = jsonObject.get("user_age").toString();
                            String user_img = jsonObject.get("user_img").toString();
                            String user_sex = jsonObject.get("user_sex").toString();

                            String audio_price = jsonObject.get("audio_price").toString();
                            String view_cnt = jsonObject.get("view_cnt").toString();
                            String good_cnt = jsonObject.get("good_cnt").toString();
                            String user_audio = jsonObject.get("user_audio").toString();
                            String title = jsonObject.get("audio_title").toString();

                            audio_title.setText(user_name+"님," + user_age+", 조회수 : " + view_cnt);
                            // For example, user_id "u7" and user_audio "a.mp3" give
                            // upload/audio/u7/a.mp3 under the base URL.
                            audio_url = "http://api-server.example:8080/" + "upload/audio/"+ user_id + "/" + user_audio;

                            String thumbnail = "http://api-server.example:8080/" + "upload/talk/" + user_id +"/thum/crop_"+user_img;
                            // With no image name the avatar is the bundled woman or man drawable,
                            // chosen by user_sex. Otherwise the cropped thumbnail is loaded, with
                            // the same drawable shown if that load fails.
                            if("".equals(user_img)){

                                if ("여".equals(user_sex)) {

                                    Glide.with(mContext).load(R.drawable.woman).fitCenter().circleCrop().into(audio_image_view);

                                } else {
                                    Glide.with(mContext).load(R.drawable.man).fitCenter().circleCrop().into(audio_image_view);
                                }
                            }
                            else {
                                if ("여".equals(user_sex)) {

                                    Glide.with(mContext).load(thumbnail).error(R.drawable.woman).fitCenter().circleCrop().into(audio_image_view);
                                } else {

                                    Glide.with(mContext).load(thumbnail).error(R.drawable.man).fitCenter().circleCrop().into(audio_image_view);
                                }
                            }


                            DLog.d(DEBUG_TAG, "=======audio_url : " + audio_url );
                            // Playback can start only from here, because audio_url is set just
                            // above and initializePlayer needs it.
                            initializePlayer();


                            custom_music_controller_tv_name.setText(user_name);
                            custom_music_controller_tv_audio.setText(title);

                        }

                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@onFailure" );
            }
        });

    }

    /**
     * Same flow as getData for the "V" view type, but the request also carries the viewer's id and
     * the owner's id from the Intent, and a different endpoint answers.
     */
    public void getPointData(String seq){

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api-server.example:8080/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService service = retrofit.create(NaoService.class);

        JSONObject params = new JSONObject();
        params.put("seq", seq);
        // The viewer's own id is read from the application object at request time.
        params.put("view_user_id", superApp.myUserId);  // 내  아이디

        // This is the user_id field from the Intent, not the one in the response.
        params.put("user_id", user_id);  // 상대방 아이디

        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("clientPara", params);

        Call<JsonObject> callAccount = service.getPointAudio(jsonMsg.toString());

        callAccount.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful() && !isFinishing()) {

                    JsonObject result = response.body();

                    if (result != null) {

                        DLog.d(DEBUG_TAG, "getPointData ======================================");

                        JSONObject obj = (JSONObject) JSONValue.parse(String.valueOf(result)); // JSonObject 로 형변환

                        JSONObject jsonObject = (JSONObject)obj.get("Result");
                        String isSuccess = jsonObject.get("isSuccess").toString();
                        DLog.d(DEBUG_TAG, "=======isSuccess : " + isSuccess);
                        if("01".equals(isSuccess)) {

                            // These locals shadow the fields, so the ids the buttons check still
                            // come from the Intent.
                            String user_id = jsonObject.get("user_id").toString();
                            String user_name = jsonObject.get("user_name").toString();
                            String user_age = jsonObject.get("user_age").toString();
                            String user_img = jsonObject.get("user_img").toString();
                            String user_sex = jsonObject.get("user_sex").toString();

                            String audio_price = jsonObject.get("audio_price").toString();
                            String view_cnt = jsonObject.get("view_cnt").toString();
                            String good_cnt = jsonObject.get("good_cnt").toString();
                            String user_audio = jsonObject.get("user_audio").toString();
                            String title = jsonObject.get("audio_title").toString();

                            audio_title.setText(user_name+"님," + user_age+", 조회수 : " + view_cnt);
                            audio_url = "http://api-server.example:8080/" + "upload/audio/"+ user_id + "/" + user_audio;

                            String thumbnail = "http://api-server.example:8080/" + "upload/talk/" + user_id +"/thum/crop_"+user_img;
                            if("".equals(user_img)){

                                if ("여".equals(user_sex)) {

                                    Glide.with(mContext).load(R.drawable.woman).fitCenter().circleCrop().into(audio_image_view);

                                } else {
                                    Glide.with(mContext).load(R.drawable.man).fitCenter().circleCrop().into(audio_image_view);
                                }
                            }
                            else {
                                if ("여".equals(user_sex)) {

                                    Glide.with(mContext).load(thumbnail).error(R.drawable.woman).fitCenter().circleCrop().into(audio_image_view);
                                } else {

                                    Glide.with(mContext).load(thumbnail).error(R.drawable.man).fitCenter().circleCrop().into(audio_image_view);
                                }
                            }


                            // Unlike getData, nothing is logged before the player starts, but the
                            // order is the same: audio_url is set first, then playback begins.
                            initializePlayer();


                            custom_music_controller_tv_name.setText(user_name);
                            custom_music_controller_tv_audio.setText(title);

                        }

                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@onFailure" );
            }
        });

    }


    /**
     * Sends the like as {"clientPara":{"seq":..., "user_id": the viewer's id}}. The reply reaches
     * handler with what 100; if building or starting the request throws here, only a stack trace
     * is printed and no toast appears.
     */
    public void setGood(String seq){

        try {

            JSONObject params = new JSONObject();

            String url= "http://api-server.example:8080/" + "api/talk/updateAudioGood.json";

            params.put("seq", seq);
            params.put("user_id", superApp.myUserId);

            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("clientPara", params);

            // Each like creates and executes a new NaoJson task; the 100 passed here is the code
            // handler checks.
            new NaoJson(handler, url, mContext, 100).execute(jsonMsg);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
