/*
 * Wraps one WebRTC peer connection for a video call. The constructor sets the audio mode. connect
 * builds the factory, the peer connection and a local stream holding camera video and microphone
 * audio, and startCapture then starts the camera feeding that stream. The offer/answer exchange
 * runs through chained SDP observers that end by handing the local SDP to WebRTCCallbacks; local
 * ICE candidates and connection state leave through the same callbacks, and remote candidates come
 * in through addIceCandidate. A remote stream arriving in onAddStream is bound to a renderer on
 * the UI thread. Filter and sticker calls are forwarded to a WebRTCProxy, and stopRTC tears
 * everything down.
 */
package com.mibevo.camandchat.webrtc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.WebRTCUtil;

import java.util.ArrayList;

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

/**
 * Acts as its own PeerConnection.Observer, so the connection's events arrive on the overridden
 * methods near the end of this class.
 */
public class WebRTC implements PeerConnection.Observer {
    private static final String DEBUG_TAG = "##WebRTC";

    private final Activity activity;
    private WebRTCCallbacks callbacks;
    /**
     * One EGL context shared by the encoder and decoder factories, both renderers and the
     * SurfaceTextureHelper, so it must exist before any of them is built.
     */
    private EglBase eglBase;
    private PeerConnection peerConnection;
    private PeerConnectionFactory factory;
    private MediaStream localStream;
    private MediaStream remoteStream;
    private AudioTrack audioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private VideoCapturer videoCapturer;
    private VideoSource localVideoSource;
    private AudioSource audioSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private AudioManager audioManager;
    private TopApplication superApp = null;
    public SurfaceViewRenderer localRenderer = null;
    public SurfaceViewRenderer remoteRenderer = null;
    /**
     * Holds whichever renderer was set up most recently, since setupLocalRenderer and
     * setupRemoteRenderer both assign it.
     */
    private SurfaceViewRenderer renderer = null;
    private LocalVideoSink localSink;
    private RemoteVideoSink remoteSink;
    /**
     * Frame proxy used for filters and stickers; it is handed to the camera enumerator and
     * disposed in stopRTC.
     */
    private WebRTCProxy mProxy;


    /**
     * The context must be an Activity whose application is a TopApplication, because both casts
     * assume it; the speakerphone starts on or off according to the app-wide WEBRTC_PHONE_TYPE
     * flag.
     */
    public WebRTC(Context context) {
        mProxy = new WebRTCProxy(context);
        this.activity = (Activity) context;
        superApp =  (TopApplication) this.activity.getApplication();

        audioManager  = ((AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(superApp.WEBRTC_PHONE_TYPE);
    }

    /**
     * Callbacks are stored first so observer events can reach them. setupPeerConnection creates
     * eglBase and the factory, which setupLocalStream needs for its sources, tracks and renderer.
     * The stream is then added to the connection so it is included in the next offer or answer.
     */
    public void connect(WebRTCCallbacks callbacks) {
        this.callbacks = callbacks;
        peerConnection = setupPeerConnection();
        localStream = setupLocalStream();
        peerConnection.addStream(localStream);
    }

    /**
     * Requires connect to have run, since capture uses eglBase, videoCapturer and
     * localVideoSource.
     */
    public void startCapture() {
        _startCapture();
    }

    public void createOffer() {
        _createOffer();
    }

    public void receiveOffer(String sdp) {
        _receiveOffer(sdp);
    }

    public void receiveAnswer(String sdp) {
        _receiveAnswer(sdp);
    }

    /**
     * The IceCandidate constructor takes mid, index, sdp, which is a different order from this
     * method's parameters.
     */
    public void addIceCandidate(String sdp, String sdpMid, int sdpMLineIndex) {
        IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
        peerConnection.addIceCandidate(candidate);
    }

    public void switchCamera() {
        _switchCamera();
    }

    public void switchSpeakerphone(boolean autoSpeaker) {
        _switchSpeakerphone(autoSpeaker);
    }

    /**
     * Releases in sequence: the camera first so no more frames reach the source, then the local
     * sinks, renderer, tracks and sources, then the remote track, the EGL context, the connection,
     * the factory, the proxy and the texture helper. An exception at any step is printed and skips
     * every remaining step.
     */
    public void stopRTC() {
        DLog.d(DEBUG_TAG, "#=================== stopRTC ====================");

        try {
            if (videoCapturer != null) {
                try {
                    // An InterruptedException from stopCapture is rethrown unchecked and then
                    // printed by the outer catch.
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }

            peerConnection.removeStream(localStream);
            DLog.d(DEBUG_TAG, "localStream : " + localStream);
            // Local cleanup runs only when both the stream and its video track exist; the sink is
            // detached before its renderer is released so no frame is drawn into a released view.
            if (null != localStream && null != localVideoTrack) {
                if (localRenderer != null) {
                    localVideoTrack.removeSink(localSink);
                    localRenderer.release();
                    localRenderer = null;
                    DLog.d(DEBUG_TAG, "localRenderer : " + localRenderer);
                }
                // The audio track is removed only while the stream still lists at least one.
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
                localVideoSource.dispose();
                localVideoSource = null;
                audioSource.dispose();
                audioSource = null;
            }


            // remoteStream and remoteVideoTrack are set only in onAddStream, so this block is
            // skipped when no remote video arrived.
            if (null != remoteStream && null != remoteVideoTrack) {
                if (remoteRenderer != null) {
                    remoteVideoTrack.removeSink(remoteSink);
                    remoteRenderer.release();
                    remoteRenderer = null;
                }
                remoteStream.removeTrack(remoteVideoTrack);
                remoteVideoTrack.dispose();
                remoteVideoTrack = null;
            }
            DLog.d(DEBUG_TAG, "remoteStream : " + remoteStream);
            DLog.d(DEBUG_TAG, "remoteRenderer : " + remoteRenderer);
            DLog.d(DEBUG_TAG, "remoteVideoTrack : " + remoteVideoTrack);

            renderer.release();
            renderer = null;

            eglBase.release();
            eglBase = null;

            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;

            factory.dispose();
            factory = null;
            DLog.d(DEBUG_TAG, "factory : " + factory);

            callbacks = null;

            mProxy.dispose();
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the global factory state with the Intel VP8 field trial and the internal tracer.
     * Both encoder and decoder factories use the shared EGL context for hardware codecs; the two
     * false flags on the encoder factory turn off the Intel VP8 encoder and H.264 High profile.
     */
    private PeerConnection setupPeerConnection() {
        eglBase = EglBase.create();

        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(activity.getApplicationContext())
                .setFieldTrials("WebRTC-IntelVP8/Enabled")
                .setEnableInternalTracer(true)
                .createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, false);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

        factory =  PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .createPeerConnectionFactory();

        // Two TURN entries for the same host and port, one using UDP and one using TCP transport;
        // only the UDP entry sets the secure TLS certificate policy.
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();

        PeerConnection.IceServer.Builder udpTurnBuilder = PeerConnection.IceServer.builder("turn:turn.example:3478?transport=udp");
        udpTurnBuilder.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        udpTurnBuilder.setUsername("YOUR_TURN_USERNAME");
        udpTurnBuilder.setPassword("YOUR_TURN_PASSWORD");
        iceServers.add(udpTurnBuilder.createIceServer());

        PeerConnection.IceServer.Builder tcpTurnBuilder = PeerConnection.IceServer.builder("turn:turn.example:3478?transport=tcp");
        tcpTurnBuilder.setUsername("YOUR_TURN_USERNAME");
        tcpTurnBuilder.setPassword("YOUR_TURN_PASSWORD");
        iceServers.add(tcpTurnBuilder.createIceServer());


        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        // No local TCP candidates are gathered. MAXBUNDLE together with required RTCP mux carries
        // all media and RTCP over one transport, and the DTLS certificate uses an ECDSA key.
        rtcConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // GATHER_CONTINUALLY: 네트워크에 변화가 있을 때 계속 ICE 후보를 수집하고 IceConnection 상태를 알려 줌
        rtcConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfiguration.keyType = PeerConnection.KeyType.ECDSA;
        // Passing this registers the observer methods below for all connection events.
        PeerConnection peerConnection = factory.createPeerConnection(rtcConfiguration, this);
        DLog.d(DEBUG_TAG, "#### peerConnection : " + this.peerConnection);
        return peerConnection;
    }

    /**
     * Builds a stream with one non-screencast video track and one audio track. The camera capturer
     * is created here but not started; _startCapture later connects it to localVideoSource. The
     * local renderer comes from R.id.local_render_view, so the activity's layout must contain that
     * view.
     */
    private MediaStream setupLocalStream() {
        final String MEDIA_STREAM_ID = "android_local_stream";
        localStream = factory.createLocalMediaStream(MEDIA_STREAM_ID);

        videoCapturer = createCapturer();

        final String LOCAL_VIDEO_TRACK_ID = "android_local_videotrack";
        localVideoSource = factory.createVideoSource(false);
        localVideoTrack = factory.createVideoTrack(LOCAL_VIDEO_TRACK_ID, localVideoSource);
        localVideoTrack.setEnabled(true);
        localStream.addTrack(localVideoTrack);
        localRenderer = setupLocalRenderer(R.id.local_render_view);
        localSink = new LocalVideoSink(activity).setTarget(localRenderer);
        localVideoTrack.addSink(localSink);

        final String LOCAL_AUDIO_TRACK_ID = "android_local_audiotrack";
        audioSource = factory.createAudioSource(WebRTCUtil.mediaStreamConstraints());
        audioTrack = factory.createAudioTrack(LOCAL_AUDIO_TRACK_ID, audioSource);
        localStream.addTrack(audioTrack);

        DLog.d(DEBUG_TAG, "#### localVideoTrack : " + localVideoTrack);
        DLog.d(DEBUG_TAG, "#### audioTrack : " + audioTrack);
        DLog.d(DEBUG_TAG, "#### localStream : " + localStream);

        return localStream;
    }

    /**
     * Either branch builds the same CustomCamera1Enumerator, with false and mProxy, so the result
     * does not depend on Camera2 support.
     */
    private VideoCapturer createCapturer() {
        return Camera2Enumerator.isSupported(activity)
                ? createCameraCapturer(new CustomCamera1Enumerator(false, mProxy))
                : createCameraCapturer(new CustomCamera1Enumerator(false, mProxy));
    }

    /**
     * Front-facing devices are tried first, then the rest; the first device whose capturer is
     * non-null wins. For example, with one back camera and no front camera, the second loop
     * returns it. Null comes back only when no device yields a capturer.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        DLog.d(DEBUG_TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                DLog.d(DEBUG_TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        DLog.d(DEBUG_TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                DLog.d(DEBUG_TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Aspect fill crops the video to fill the view. Media-overlay Z order draws this surface above
     * the remote view, and mirroring makes the self-view behave like a mirror.
     */
    private SurfaceViewRenderer setupLocalRenderer(int resId) {
        renderer = activity.findViewById(resId);

        renderer.init(eglBase.getEglBaseContext(), null);

        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // 하단 뷰에 보이도록...
        renderer.setZOrderMediaOverlay(true);

        renderer.setEnableHardwareScaler(true);

        renderer.setMirror(true);

        return renderer;
    }

    /**
     * Same setup as the local view, but without mirroring or overlay ordering, so it stays beneath
     * the local view.
     */
    private SurfaceViewRenderer setupRemoteRenderer(int resId) {
        renderer = activity.findViewById(resId);

        renderer.init(eglBase.getEglBaseContext(), null);

        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        renderer.setEnableHardwareScaler(true);

        return renderer;
    }

    /**
     * A SurfaceTextureHelper named after the calling thread delivers camera frames. Initializing
     * the capturer with the source's capturer observer routes those frames into localVideoSource
     * and so into localVideoTrack. Capture is fixed at 640x480 and 30 fps, the same size
     * WebRTCProxy gives its face detector.
     */
    private void _startCapture() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManger = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        windowManger.getDefaultDisplay().getRealMetrics(metrics);
        // 채널마다 SurfaceTextureHelper을 생성해 준다.
        final SurfaceTextureHelper helper = SurfaceTextureHelper.create(Thread.currentThread().getName(), eglBase.getEglBaseContext());
        surfaceTextureHelper = helper;
        videoCapturer.initialize(helper, activity, localVideoSource.getCapturerObserver());
        // Go the local Video 고정으로 ...
        videoCapturer.startCapture(640, 480, 30);
    }

    /**
     * The offer is created and set as the local description, and only after that succeeds is its
     * SDP text passed to onCreateLocalSdp for signaling. Failures fall through to the empty
     * SkeletalSdpObserver handlers, so nothing is reported.
     */
    private void _createOffer() {
        DLog.d(DEBUG_TAG, "####_createOffer : " + peerConnection);
        peerConnection.createOffer(new SkeletalSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                peerConnection.setLocalDescription(new SkeletalSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        callbacks.onCreateLocalSdp(sessionDescription.description);
                    }
                }, sessionDescription);
            }
        }, WebRTCUtil.offerConnectionConstraints());
    }

    /**
     * The remote offer must be applied before an answer can be created, hence the nesting: set
     * remote, create answer, set local, then report the answer SDP through the same callback as an
     * offer.
     */
    private void _receiveOffer(String sdp) {
        DLog.d(DEBUG_TAG, "####_receiveOffer");
        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
        peerConnection.setRemoteDescription(new SkeletalSdpObserver() {
            @Override
            public void onSetSuccess() {
                DLog.d(DEBUG_TAG, "####createAnswer");
                peerConnection.createAnswer(new SkeletalSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        peerConnection.setLocalDescription(new SkeletalSdpObserver() {
                            @Override
                            public void onSetSuccess() {
                                callbacks.onCreateLocalSdp(sessionDescription.description);
                            }
                        }, sessionDescription);
                    }
                }, WebRTCUtil.answerConnectionConstraints());
            }
        }, sessionDescription);
    }

    /**
     * Applying the peer's answer completes negotiation on the offering side; no callback is
     * raised.
     */
    private void _receiveAnswer(String sdp) {
        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        peerConnection.setRemoteDescription(new SkeletalSdpObserver() {
            @Override
            public void onSetSuccess() {
                // Do nothing
                DLog.d(DEBUG_TAG, "####_receiveAnswer ");
            }
        }, sessionDescription);
    }

    /**
     * Only camera capturers can switch; null means no completion handler, and any other capturer
     * type is just logged.
     */
    private void _switchCamera() {
        if (videoCapturer != null) {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
                DLog.d(DEBUG_TAG, "#### _switchCamera : 1");
            } else {
               DLog.d(DEBUG_TAG, "#### _switchCamera : 2");
            }
        }
    }

    private void _switchSpeakerphone(boolean autoSpeaker) {
        audioManager.setSpeakerphoneOn(autoSpeaker);
    }

    /**
     * Passing true disables the first audio track, so this requires connect to have built the
     * local stream with its audio track at index 0.
     */
    public void setMute(boolean enable) {
        localStream.audioTracks.get(0).setEnabled(!enable);
    }

    /**
     * Every filter and sticker call only records a request in the proxy, which applies it on the
     * next processed frame.
     */
    public void updateFilter(final GPUImageFilter newFilter) {
       mProxy.updateFilter(newFilter);
    }

    // 스티커 제거
    public void removeSticker() {
        mProxy.removeSticker();
    }

    public void updateSticker(String assetsFileName, String assetsType, String content) {
        mProxy.updateSticker(assetsFileName, assetsType, content);
    }

    public void updateSticker(String assetsFileName1, String assetsFileName2,
                              String assetsType1, String assetsType2,
                              String content1, String content2) {
        mProxy.updateSticker(assetsFileName1, assetsFileName2,
                assetsType1, assetsType2,
                content1, content2);
    }

    public void updateSticker(String assetsFileName1, String assetsFileName2, String assetsFileName3,
                              String assetsType1, String assetsType2, String assetsType3,
                              String content1, String content2, String content3) {
        mProxy.updateSticker(assetsFileName1, assetsFileName2, assetsFileName3,
                assetsType1, assetsType2, assetsType3,
                content1, content2, content3);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        // Forwards each ICE state change as is; with continual gathering, states keep arriving
        // after network changes.
        callbacks.onIceConnectionChange(iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        // Do nothing
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        // Do nothing
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Each gathered local candidate is sent out for signaling, with its fields split the same
        // way addIceCandidate takes them in.
        callbacks.onIceCandidate(iceCandidate.sdp, iceCandidate.sdpMid, iceCandidate.sdpMLineIndex);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Do nothing
    }

    /**
     * Streams without video are ignored, and only the first video track is rendered. Observer
     * events arrive off the UI thread, so view setup and sink attachment go through runOnUiThread,
     * and didReceiveRemoteStream fires only after the sink is attached.
     */
    @Override
    public void onAddStream(final MediaStream mediaStream) {
        DLog.d(DEBUG_TAG, "onAddStream mediaStream : " + mediaStream);
        if (mediaStream.videoTracks.size() == 0) {
            return;
        }
        // videotrack received
        this.remoteStream = mediaStream;
        this.remoteVideoTrack = this.remoteStream.videoTracks.get(0);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Render remote stream
                remoteRenderer = setupRemoteRenderer(R.id.remote_render_view);
                remoteSink = new RemoteVideoSink(activity).setTarget(remoteRenderer);
                remoteVideoTrack.addSink(remoteSink);
                callbacks.didReceiveRemoteStream();
            }
        });
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        // Do nothing
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // Do nothing
    }

    @Override
    public void onRenegotiationNeeded() {
        // Do nothing
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    /**
     * No-op defaults so each anonymous observer overrides only the step it needs; create and set
     * failures are ignored silently.
     */
    private abstract static class SkeletalSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // Do nothing
        }

        @Override
        public void onCreateFailure(String s) {
            // Do nothing
        }

        @Override
        public void onSetSuccess() {
            // Do nothing
        }

        @Override
        public void onSetFailure(String s) {
            // Do nothing
        }
    }

    /**
     * Implemented by the signaling side: local SDP and candidates go out through it, and it is
     * told when remote video is showing and when ICE state changes.
     */
    public interface WebRTCCallbacks {
        void onCreateLocalSdp(String sdp);

        void onIceCandidate(String sdp, String sdpMid, int sdpMLineIndex);

        void didReceiveRemoteStream();

        void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState);
    }
}
