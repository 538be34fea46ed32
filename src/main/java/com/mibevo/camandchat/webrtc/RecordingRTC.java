/*
 * Runs one WebRTC camera session. It builds the factory and the peer connection, then attaches a
 * local stream with a microphone track and a camera track, preferring the front camera, that is
 * shown in a local view. SDP and ICE events go out through a callback the caller supplies. connect
 * must run before startCapture, the offer/answer methods, addIceCandidate, startRecording and
 * setMute, since they all use the peer connection, EGL context, capturer, tracks and stream it
 * creates. While capturing, startRecording writes the local video track to one file and the
 * microphone to another through MediaRecorder; stopRecording or stopRTC tears this down. Filter
 * and sticker changes pass to mProxy, which the camera enumerator also receives.
 */
package com.mibevo.camandchat.webrtc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.WebRTCUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class RecordingRTC implements PeerConnection.Observer {

  private static final String DEBUG_TAG = "##RecordingRTC";
  private TopApplication superApp = null;


  // 녹화
  public File audio_file, video_file, sum_file;
  /**
   * Microphone recorder; non-null only from a successful startRecording until stopRecording or
   * stopRTC.
   */
  private MediaRecorder recorder;
  /**
   * Second sink on the local video track that writes frames to video_file; non-null only while
   * recording.
   */
  private RecordingVideoSink recording;

  /**
   * Gets what must reach the remote peer: the local SDP once it has been applied, each gathered
   * ICE candidate, and every ICE connection state change.
   */
  public interface RecordingRTCCallbacks {
    void onCreateLocalSdp(String description);
    void onIceCandidate(final String sdp, final String sdpMid, final int sdpMLineIndex);
    void onIceConnectionChange(PeerConnection.IceConnectionState newState);
  }

  private final Activity activity;
  private PeerConnection peerConnection;
  private PeerConnectionFactory factory;
  private MediaStream localStream;
  private EglBase eglBase;
  public SurfaceViewRenderer localRenderer = null;
  private SurfaceViewRenderer renderer = null;
  private VideoCapturer videoCapturer;
  private VideoSource localVideoSource;
  private VideoTrack localVideoTrack;
  private LocalVideoSink localSink;
  private SurfaceTextureHelper surfaceTextureHelper;

  private AudioManager audioManager;
  private AudioTrack audioTrack;

  private RecordingRTCCallbacks callbacks;

  private WebRTCProxy mProxy;


  /**
   * The context must be an Activity whose Application is a TopApplication, or the casts throw
   * ClassCastException. Audio is set to normal mode, with the speakerphone chosen by
   * superApp.WEBRTC_PHONE_TYPE.
   */
  public RecordingRTC(Context context) {
    mProxy = new WebRTCProxy(context);
    activity = (Activity) context;

    superApp = ((TopApplication) activity.getApplication());

    audioManager = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    audioManager.setMode(AudioManager.MODE_NORMAL);
    audioManager.setSpeakerphoneOn(superApp.WEBRTC_PHONE_TYPE);
  }


  /**
   * callbacks is stored before the peer connection exists so observer events can be forwarded.
   * setupPeerConnection must run before setupLocalStream because it creates the EGL context and
   * factory that the stream setup uses.
   */
  public void connect(RecordingRTCCallbacks callbacks) {

    this.callbacks = callbacks;
    peerConnection = setupPeerConnection();
    localStream = setupLocalStream();
    peerConnection.addStream(localStream);
  }


  /**
   * Needs connect first, which supplies eglBase, videoCapturer and localVideoSource.
   */
  public void startCapture() {
    _startCapture();
  }

  public void createOffer() {
    _createOffer();
  }

  public void receiveOffer(String description) {
    _receiveOffer(description);
  }

  public void receiveAnswer(String description) {
    _receiveAnswer(description);
  }

  public void addIceCandidate(String sdp, String sdpMid, int sdpMLineIndex) {
    // IceCandidate takes (sdpMid, sdpMLineIndex, sdp), so the arguments are reordered from this
    // method's parameter order.
    final IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
    peerConnection.addIceCandidate(iceCandidate);
  }

  public void switchCamera() {
    _switchCamera();
  }

  /**
   * Releases in dependency order: recorder, capturer, sinks and tracks, view, EGL context, peer
   * connection, factory, proxy, texture helper. Any exception is printed by the outer catch, and
   * the steps after it are skipped.
   */
  public void stopRTC() {

    DLog.d(DEBUG_TAG, "#=================== stopRTC ====================");

    try {

      if (recorder != null) {
          try {
              recorder.stop();
          } catch (RuntimeException e) {
              e.printStackTrace();
          }
          recorder.release();
          recorder = null;
      }

      if (videoCapturer != null) {
          try {
              videoCapturer.stopCapture();
          } catch (InterruptedException e) {
              // The wrapped exception lands in the outer catch, which skips all later teardown.
              throw new RuntimeException(e);
          }
          videoCapturer.dispose();

          videoCapturer = null;
      }

      // The stream is detached from the peer connection before its tracks are disposed.
      peerConnection.removeStream(localStream);
      DLog.d(DEBUG_TAG, "localStream : " + localStream);

      if (localStream != null && localVideoTrack != null)  {

          // Sinks are only detached while the view is still set, so the recording sink and preview
          // stop getting frames before anything they use is released.
          if (localRenderer != null) {
              // remove sink
              if (recording != null) {
                  localVideoTrack.removeSink(recording);
                  recording.release();
                  recording = null;
              }

              localVideoTrack.removeSink(localSink);
              localRenderer.release();
              localRenderer = null;
              DLog.d(DEBUG_TAG, "localRenderer : " + localRenderer);
          }

          // The audio track is removed only while the stream still holds one.
          if (localStream.audioTracks.size() > 0) {
              localStream.removeTrack(audioTrack);
              audioTrack.dispose();
              audioTrack = null;
              DLog.d(DEBUG_TAG, "audioTrack : " + audioTrack);
          }

          localStream.removeTrack(localVideoTrack);
          localVideoTrack.dispose();
          localVideoTrack = null;
          DLog.d(DEBUG_TAG, "localVideoTrack : " + localVideoTrack);

          localStream.dispose();
          localStream = null;
      }

      // renderer is the same view object that setupLocalRenderer returned as localRenderer.
      renderer.release();
      renderer = null;

      // Released only after the view, which was initialised with this EGL context.
      eglBase.release();
      eglBase = null;

      peerConnection.close();
      peerConnection.dispose();
      peerConnection = null;

      // The factory is disposed after the peer connection it created.
      factory.dispose();
      factory = null;
      DLog.d(DEBUG_TAG, "factory : " + factory);
      callbacks = null;

      // 필터/스티커 프록시 해제
      mProxy.dispose();
      // Present only if startCapture ran.
      if (surfaceTextureHelper != null) {
          surfaceTextureHelper.dispose();
          surfaceTextureHelper = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private PeerConnection setupPeerConnection() {

    // One EGL context is shared by the encoder and decoder factories, the local view, the texture
    // helper and the recording sink.
    eglBase = EglBase.create();

    // Process-wide WebRTC setup with a field-trial string and the internal tracer enabled; it must
    // precede building the factory.
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(activity.getApplicationContext())
                 .setFieldTrials("WebRTC-IntelVP8/Enabled")
                 .setEnableInternalTracer(true)
                 .createInitializationOptions());

    PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
    // Both the Intel VP8 encoder and H.264 High profile are turned off.
    DefaultVideoEncoderFactory defaultVideoEncoderFactory =
      new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(),  /* enableIntelVp8Encoder */false, /* enableH264HighProfile */false);
    DefaultVideoDecoderFactory defaultVideoDecoderFactory =
      new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

    factory = PeerConnectionFactory.builder()
          .setOptions(options)
          .setVideoDecoderFactory(defaultVideoDecoderFactory)
          .setVideoEncoderFactory(defaultVideoEncoderFactory)
          .createPeerConnectionFactory();



    // Two TURN entries on the same relay, one over UDP and one over TCP. Only the UDP entry sets a
    // TLS certificate policy.
    ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();

    PeerConnection.IceServer.Builder iceBuilder = PeerConnection.IceServer.builder(
                    "turn:turn.relay.example:3478?transport=udp");
    iceBuilder.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
    iceBuilder.setUsername("TURN_USERNAME");
    iceBuilder.setPassword("TURN_PASSWORD");
    iceServers.add(iceBuilder.createIceServer());

    iceBuilder = PeerConnection.IceServer.builder("turn:turn.relay.example:3478?transport=tcp");
    iceBuilder.setUsername("TURN_USERNAME");
    iceBuilder.setPassword("TURN_PASSWORD");
    iceServers.add(iceBuilder.createIceServer());

    PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

    // No local TCP candidates are gathered. All media is bundled onto one transport, and RTCP
    // shares its port. Gathering continues after the first round, so onIceCandidate can fire later
    // in the call.
    rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
    rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
    rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
    rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;


    // Use ECDSA encryption.
    rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

    // Passing this as the observer routes connection events to the PeerConnection.Observer
    // overrides below.
    PeerConnection peer = factory.createPeerConnection(rtcConfig, RecordingRTC.this);

    DLog.d(DEBUG_TAG, "#### peerConnection : " + peerConnection);

    return peer;
  }

  /**
   * Needs the factory from setupPeerConnection. The capturer is only created here; startCapture
   * initialises and starts it.
   */
  private MediaStream setupLocalStream() {

    localStream = factory.createLocalMediaStream("android_local_stream");

    videoCapturer = createCapturer();



    // false marks a camera source, not a screen cast.
    localVideoSource = factory.createVideoSource(/* isScreenCast= */ false);

    localVideoTrack = factory.createVideoTrack("android_local_videotrack", localVideoSource);
    localVideoTrack.setEnabled(true);

    localStream.addTrack(localVideoTrack);


    // 로컬 화면 SurfaceViewRender 설정
    localRenderer = setupLocalRenderer(R.id.recording_local_render_view);
    // The sink targets the local view and is attached to the track, so captured frames reach the
    // preview.
    localSink = new LocalVideoSink(activity).setTarget(localRenderer);
    localVideoTrack.addSink(localSink);

    // Microphone constraints come from WebRTCUtil.
    AudioSource audioSource = factory.createAudioSource(WebRTCUtil.mediaStreamConstraints());
    audioTrack = factory.createAudioTrack("android_local_audiotrack", audioSource);
    localStream.addTrack(audioTrack);

    DLog.d(DEBUG_TAG, "#### localVideoTrack : " + localVideoTrack);
    DLog.d(DEBUG_TAG, "#### audioTrack : " + audioTrack);
    DLog.d(DEBUG_TAG, "#### localStream : " + localStream);

    return localStream;
  }


    /**
     * Needs connect and a started capture. The three files share one second-resolution timestamp:
     * audio as .mp3, video as .mp4, and a _sum.mp4 path.
     */
    public void startRecording() {

        // A NullPointerException raised while building the paths is rethrown as a RuntimeException
        // about storage permission.
        try {
            audio_file = getCaptureAudioFile(Environment.DIRECTORY_MOVIES);
            video_file = getCaptureVideoFile(Environment.DIRECTORY_MOVIES);
            sum_file = getCaptureFile(Environment.DIRECTORY_MOVIES);
        } catch (NullPointerException e) {
            throw new RuntimeException("This app has no permission of writing external storage");
        }

        try {
            // The video file is written from the track's frames using the shared EGL context; an
            // IOException is rethrown unchecked.
            recording = new RecordingVideoSink(video_file.toString(), eglBase.getEglBaseContext());

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Added next to the preview sink, so each frame goes to both.
        localVideoTrack.addSink(recording);

        // MediaRecorder needs this order: source, format, encoder, output file, prepare, then
        // start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            // setOutputFile(File) exists only from Android O, so older versions get the path
            // string.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                recorder.setOutputFile(audio_file.getAbsolutePath());
            } else {
                recorder.setOutputFile(audio_file);
            }
            recorder.prepare();
        } catch (Exception e) {
          DLog.d(DEBUG_TAG, "#### e : " + e.getMessage());
          recorder.release();
          recorder = null;
          localVideoTrack.removeSink(recording);
          recording.release();
          recording = null;
          throw new RuntimeException(e);
        }

        recorder.start();

    }

    /**
     * recording and recorder must be non-null, meaning startRecording succeeded and stopRTC has
     * not run; otherwise this throws NullPointerException. The sink is detached before release so
     * no frame reaches a released sink.
     */
    public void stopRecording() {

        localVideoTrack.removeSink(recording);
        recording.release();
        recording = null;

        recorder.stop();
        recorder.reset();   // You can reuse the object by going back to setAudioSource() step
        recorder.release(); // Now the object cannot be reused

        recorder = null;


    }
    /**
     * Uses camchat under the given public external directory. mkdirs' result is ignored; canWrite
     * alone decides, and the method returns null if the directory is not writable.
     */
    public File getCaptureFile(final String type) {
        final File dir = new File(Environment.getExternalStoragePublicDirectory(type), "camchat");
        dir.mkdirs();
        if (dir.canWrite()) {
            return new File(dir, getDateTimeString() + "_sum.mp4");
        }
        return null;
    }

    /**
     * Same directory rule as getCaptureFile; the name is the timestamp plus .mp4.
     */
    public File getCaptureVideoFile(final String type) {
        final File dir = new File(Environment.getExternalStoragePublicDirectory(type), "camchat");
        dir.mkdirs();
        if (dir.canWrite()) {
            return new File(dir, getDateTimeString() + ".mp4");
        }
        return null;
    }

    /**
     * Same directory rule; the name is the timestamp plus .mp3.
     */
    public File getCaptureAudioFile(final String type) {
        final File dir = new File(Environment.getExternalStoragePublicDirectory(type), "camchat");
        dir.mkdirs();
        if (dir.canWrite()) {
            return new File(dir, getDateTimeString() + ".mp3");
        }
        return null;
    }


    /**
     * Gives 14 digits, year down to second, so recordings started in the same second get the same
     * file names.
     */
    private String getDateTimeString() {
        final GregorianCalendar now = new GregorianCalendar();
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        return dateTimeFormat.format(now.getTime());
    }

  /**
   * Either outcome of the Camera2 support check builds a CustomCamera1Enumerator with false and
   * mProxy. A device is then picked by createCameraCapturer.
   */
  private VideoCapturer createCapturer() {

    return  Camera2Enumerator.isSupported(activity) ?
            createCameraCapturer(new CustomCamera1Enumerator(false, mProxy)) :
            createCameraCapturer(new CustomCamera1Enumerator(false, mProxy));
  }

  /**
   * Tries front-facing devices first, then the rest, returning the first capturer that is created.
   * It returns null if none is, and startCapture would then fail. No camera events handler is
   * passed.
   */
  private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {

    final String[] deviceNames = enumerator.getDeviceNames();

    // First, try to find front facing camera
    DLog.d(DEBUG_TAG, "Looking for front facing cameras.");
    for (String deviceName : deviceNames) {
      if (enumerator.isFrontFacing(deviceName)) {
        DLog.d(DEBUG_TAG, "Creating front facing camera capturer.");
        CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null/*eventsHandler*/);

        if (videoCapturer != null) {
          return videoCapturer;
        }
      }
    }

    // Front facing camera not found, try something else
    DLog.d(DEBUG_TAG, "Looking for other cameras.");
    for (String deviceName : deviceNames) {
      if (!enumerator.isFrontFacing(deviceName)) {
        DLog.d(DEBUG_TAG, "Creating other camera capturer.");
        CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null/*eventsHandler*/);

        if (videoCapturer != null) {
          return videoCapturer;
        }
      }

    }

    return null;
  }

  /**
   * Also stores the view in renderer for stopRTC. It is initialised with the shared EGL context,
   * fills its area by cropping to keep aspect ratio, sits above other surfaces and is mirrored.
   */
  private SurfaceViewRenderer setupLocalRenderer(int viewId) {
      renderer = (SurfaceViewRenderer) this.activity.findViewById(viewId);
      renderer.init(eglBase.getEglBaseContext(), null);
      renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
      renderer.setZOrderMediaOverlay(true);
      renderer.setEnableHardwareScaler(true);
      renderer.setMirror(true);

      return renderer;
  }

  /**
   * Frames flow capturer → texture helper → localVideoSource's observer → localVideoTrack → its
   * sinks. The helper's thread is named after the calling thread.
   */
  private void _startCapture() {


    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager windowManager =
      (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

    surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), eglBase.getEglBaseContext());

    videoCapturer.initialize(surfaceTextureHelper, activity, localVideoSource.getCapturerObserver());

    // Requests 640×480 at 30 frames per second.
    videoCapturer.startCapture(640, 480, 30);
  }

  /**
   * The offer is applied as the local description first, and only on success is its SDP passed to
   * callbacks. Create and set failures are ignored by the skeletal observer.
   */
  private void _createOffer() {
    DLog.d(DEBUG_TAG, "####_createOffer : " + peerConnection);
    peerConnection.createOffer(new SkeletalSdpObserver(){
      @Override
      public void onCreateSuccess(final SessionDescription sessionDescription) {
        peerConnection.setLocalDescription(new SkeletalSdpObserver(){
          @Override
          public void onSetSuccess(){
            callbacks.onCreateLocalSdp(sessionDescription.description);
          }
        }, sessionDescription);
      }
    }, WebRTCUtil.offerConnectionConstraints());
  }

  /**
   * Chain: set remote offer, create answer, set it locally, then send its SDP through callbacks.
   * Each step runs only after the previous one succeeds, and a failure stops the chain silently.
   */
  private void _receiveOffer(String sdp) {

    DLog.d(DEBUG_TAG, "####_receiveOffer");

    final SessionDescription offerSdp = new SessionDescription(SessionDescription.Type.OFFER, sdp);

    peerConnection.setRemoteDescription(new SkeletalSdpObserver() {
      @Override public void onSetSuccess() {
        DLog.d(DEBUG_TAG, "####createAnswer");
        peerConnection.createAnswer(new SkeletalSdpObserver() {
          @Override
          public void onCreateSuccess(final SessionDescription sessionDescription) {
            peerConnection.setLocalDescription(new SkeletalSdpObserver() {
              @Override
              public void onSetSuccess() {
                callbacks.onCreateLocalSdp(sessionDescription.description);
              }
            }, sessionDescription);
          }
        }, WebRTCUtil.answerConnectionConstraints());
      }
    }, offerSdp);
  }

  /**
   * Only applies the remote answer; nothing is reported beyond a log line.
   */
  private void _receiveAnswer(String sdp) {

    final SessionDescription answerSdp = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
    peerConnection.setRemoteDescription(new SkeletalSdpObserver() {
      @Override
      public void onSetSuccess() {
        DLog.d(DEBUG_TAG, "####_receiveAnswer ");
      }
    }, answerSdp);

  }

  /**
   * A null handler means the switch result is not reported.
   */
  private void _switchCamera() {

    if (videoCapturer != null) {
      if (videoCapturer instanceof CameraVideoCapturer) {
        CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
        cameraVideoCapturer.switchCamera(null);
          DLog.d(DEBUG_TAG, "#### _switchCamera : 1");
      } else {
          DLog.d(DEBUG_TAG, "#### _switchCamera : 2");
      }
    }
  }

  /**
   * Needs at least one audio track in localStream; get(0) throws otherwise. Only the first track
   * is toggled.
   */
  public void setMute(boolean isMute) {
    boolean enabled = !isMute;
    localStream.audioTracks.get(0).setEnabled(enabled);
  }

  /**
   * Forwarded unchanged to mProxy.
   */
  public void updateFilter(GPUImageFilter filter) { // 변경된 필터 업데이트
      mProxy.updateFilter(filter);
  }

  public void removeSticker() {
      mProxy.removeSticker();
  }

  /**
   * This and the next two overloads forward their arguments unchanged to the matching
   * mProxy.updateSticker.
   */
  public void updateSticker(String resizeImagePath, String type, String id) {
      mProxy.updateSticker(resizeImagePath, type, id);
  }
  public void updateSticker(String one, String two, String three, String four, String five, String six) {
      mProxy.updateSticker(one, two, three, four, five, six);
  }
  public void updateSticker(String one, String two, String three, String four, String five, String six, String seven, String eight, String nine) {
      mProxy.updateSticker(one, two, three, four, five, six, seven, eight, nine);
  }

  //-------------------------------------------------------------------------
  // PeerConnection.Observer
  //-------------------------------------------------------------------------

  @Override
  public void onSignalingChange(PeerConnection.SignalingState signalingState) {
  }

  /**
   * Forwarded as is; needs callbacks from connect.
   */
  @Override
  public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

      // 넘어온 상태 넣어서 전달
      callbacks.onIceConnectionChange(iceConnectionState);

  }

  @Override
  public void onIceConnectionReceivingChange(boolean b) {
  }

  @Override
  public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
  }

  /**
   * Sends the candidate's fields in the callback's (sdp, sdpMid, index) order; addIceCandidate
   * rebuilds the candidate on the receiving side.
   */
  @Override
  public void onIceCandidate(IceCandidate iceCandidate) {

    callbacks.onIceCandidate(iceCandidate.sdp, iceCandidate.sdpMid, iceCandidate.sdpMLineIndex);
  }

  @Override
  public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
  }

  // mediaStream 연결을 위해 이벤트 발생한 경우
  @Override
  public void onAddStream(MediaStream mediaStream) {
    DLog.d(DEBUG_TAG, "onAddStream mediaStream : " + mediaStream);
  }

  @Override
  public void onRemoveStream(MediaStream mediaStream) {
  }

  @Override
  public void onDataChannel(DataChannel dataChannel) {
  }


  @Override
  public void onRenegotiationNeeded() {
  }

  @Override
  public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
  }

  //-------------------------------------------------------------------------
  // SdpObserver
  //--------------------------------------------------------------------------
  private static abstract class SkeletalSdpObserver implements SdpObserver {
    /**
     * No-op defaults let each anonymous observer override only the success step it needs.
     */
    @Override public void onCreateSuccess(SessionDescription sessionDescription){}
    @Override public void onSetSuccess(){}
    @Override public void onCreateFailure(String s){}
    @Override public void onSetFailure(String s){}
  }
}
