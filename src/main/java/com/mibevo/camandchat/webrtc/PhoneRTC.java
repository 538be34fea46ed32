/*
 * Runs an audio-only WebRTC call and reports local SDP, ICE candidates, ICE state and the arrival
 * of a remote stream to a WebRTC.WebRTCCallbacks object. The expected order is: construct it with
 * an Activity; call connect(); then call createOffer(), or receiveOffer() and receiveAnswer(),
 * plus addIceCandidate(); finally call stopRTC(). connect() builds the factory, the peer
 * connection and the local audio stream, so calling the other methods first would dereference a
 * null peerConnection. Audio routing is set when the object is constructed and can later be
 * changed with switchSpeakerphone.
 */
package com.mibevo.camandchat.webrtc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.WebRTCUtil;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public class PhoneRTC implements PeerConnection.Observer {
    private static final String DEBUG_TAG = "##PhoneRTC";

    private final Activity activity;
    private AudioManager audioManager;
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private MediaStream localStream;
    private MediaStream remoteStream;
    private AudioTrack audioTrack;
    private AudioSource audioSource;
    /**
     * Set in connect() and cleared in stopRTC(). Only onAddStream checks it for null; the ICE
     * forwarding methods use it directly.
     */
    private WebRTC.WebRTCCallbacks callbacks;

    private TopApplication superApp = null;

    public PhoneRTC(Context activityContext) {
        super();

        // The context must be an Activity whose Application is a TopApplication, otherwise these
        // casts throw ClassCastException.
        this.activity = (Activity) activityContext;
        this.superApp = (TopApplication) activity.getApplication();

        audioManager =
                (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // The initial speakerphone state comes from the application's WEBRTC_PHONE_TYPE flag;
        // switchSpeakerphone can change it later.
        audioManager.setSpeakerphoneOn(superApp.WEBRTC_PHONE_TYPE);

    }

    public void connect(final WebRTC.WebRTCCallbacks callbacks) {
        this.callbacks = callbacks;

        // The peer connection is set up first because that step creates the factory, which
        // setupLocalStream needs.
        peerConnection = setupPeerConnection();
        localStream = setupLocalStream();

        peerConnection.addStream(localStream);
    }

    public void createOffer() {
        _createOffer();
    }

    public void receiveOffer(final String sdp) {
        _receiveOffer(sdp);

    }

    public void receiveAnswer(final String sdp) {
        _receiveAnswer(sdp);
    }

    public void addIceCandidate(final String sdp, final String sdpMid,
                                final int sdpMLineIndex) {
        // IceCandidate takes the arguments in the order mid, index, sdp, which differs from this
        // method's parameter order.
        IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
        peerConnection.addIceCandidate(candidate);

    }

    public void switchSpeakerphone(final boolean enabled) {
            _switchSpeakerphone(enabled);
    }

    public interface PhoneRTCCallbacks {
        void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState);

        void onIceCandidate(final String sdp, final String sdpMid, final int sdpMLineIndex);

        void onCreateLocalSdp(final String sdp);

        void didReceiveRemoteStream();
    }
    /**
     * Releases resources in dependency order. First the stream is removed from the connection,
     * then the track is disposed before its stream and the source after its track, and the
     * connection is disposed before the factory that created it. All of this runs in one try
     * block. If stopRTC() is called a second time, or before connect(), the null peerConnection
     * throws at the first step, the exception is printed, and nothing else runs.
     */
    public void stopRTC(){
        DLog.d(DEBUG_TAG, "#=================== stopRTC ====================");
        try {
            peerConnection.removeStream(localStream);
            DLog.d(DEBUG_TAG, "localStream : "+localStream);
            if(localStream != null) {
                // The local audio track is removed and disposed only if the stream still holds at
                // least one audio track.
                if (localStream.audioTracks.size() > 0) {
                    localStream.removeTrack(audioTrack);
                    audioTrack.dispose();
                    audioTrack = null;
                    DLog.d(DEBUG_TAG, "audioTrack : " + audioTrack);
                }
                localStream.dispose();
                localStream = null;
            }

            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            eglBase.release();
            eglBase = null;
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
            factory.dispose();
            factory = null;
            DLog.d(DEBUG_TAG, "factory : "+factory);
            if(remoteStream != null) {
                // The remote stream is disposed only if it still has audio tracks. onAddStream
                // stores only streams that have audio.
                if (remoteStream.audioTracks.size() > 0) {
                    remoteStream.dispose();
                    remoteStream = null;
                }
            }
            callbacks = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private PeerConnection setupPeerConnection() {
        // Initialize EGL contexts required for HW acceleration.
        eglBase = EglBase.create();

        // This initialize call sets process-wide WebRTC state, including field trials and the
        // internal tracer, and it runs again on every connect().
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(this.activity.getApplicationContext())
                        .setFieldTrials("WebRTC-IntelVP8/Enabled")
                        .setEnableInternalTracer(true)
                        .createInitializationOptions());

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // In DefaultVideoEncoderFactory the two false arguments turn off the Intel VP8 encoder and
        // H.264 High Profile.
        final VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(),  false,  false);
        final VideoDecoderFactory decoderFactory =
                new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

        factory = PeerConnectionFactory.builder().setOptions(options).setVideoDecoderFactory(decoderFactory).setVideoEncoderFactory(encoderFactory).createPeerConnectionFactory();

        // Two TURN entries share the same host, port and credentials and differ only in transport;
        // only the UDP entry sets a TLS certificate policy.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        PeerConnection.IceServer.Builder builderUDP = PeerConnection.IceServer.builder("turn:turn.example:3478?transport=udp");
        builderUDP.setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        builderUDP.setUsername("YOUR_TURN_USERNAME");
        builderUDP.setPassword("YOUR_TURN_PASSWORD");
        PeerConnection.IceServer peerIceServerUDP = builderUDP.createIceServer();
        iceServers.add(peerIceServerUDP);

        PeerConnection.IceServer.Builder builderTCP = PeerConnection.IceServer.builder("turn:turn.example:3478?transport=tcp");
        builderTCP.setUsername("YOUR_TURN_USERNAME");
        builderTCP.setPassword("YOUR_TURN_PASSWORD");
        PeerConnection.IceServer peerIceServerTCP = builderTCP.createIceServer();
        iceServers.add(peerIceServerTCP);

        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfiguration.tcpCandidatePolicy   = PeerConnection.TcpCandidatePolicy.DISABLED;
        // With MAXBUNDLE and RTCP mux required, all media and RTCP share one transport.
        // GATHER_CONTINUALLY keeps gathering after the first round, so onIceCandidate can fire at
        // any point during the call.
        rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfiguration.keyType = PeerConnection.KeyType.ECDSA;

        // Registers this object as the observer, so WebRTC calls the overrides below, which then
        // forward events to callbacks.
        return factory.createPeerConnection(rtcConfiguration, this);
    }

    /**
     * Builds a stream that holds a single audio track; no video track is added here. The stream
     * also stays in the localStream field, which stopRTC later uses.
     */
    private MediaStream setupLocalStream() {
        localStream = factory.createLocalMediaStream("android_local_stream");
        audioSource = factory.createAudioSource(WebRTCUtil.mediaStreamConstraints());
        audioTrack = factory.createAudioTrack("android_local_audiotrack", audioSource);
        localStream.addTrack(audioTrack);
        DLog.d(DEBUG_TAG, "#### audioTrack : "+audioTrack);
        DLog.d(DEBUG_TAG, "#### localStream : "+localStream);

        return localStream;
    }

    /**
     * Chains createOffer, then setLocalDescription, then onCreateLocalSdp. A failure at either
     * step hits an empty SkeletalSdpObserver method, so the callback is silently never made.
     */
    private void _createOffer() {
        DLog.d(DEBUG_TAG, "####_createOffer : "+peerConnection);
        peerConnection.createOffer(new SkeletalSdpObserver() {
            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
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
     * The answer can only be created after the remote offer has been set, so the steps are nested:
     * set the remote description, create the answer, set it locally, and only then report its SDP.
     */
    private void _receiveOffer(final String sdp) {
        DLog.d(DEBUG_TAG, "####_receiveOffer");
        SessionDescription offer =
                new SessionDescription(SessionDescription.Type.OFFER, sdp);
        peerConnection.setRemoteDescription(new SkeletalSdpObserver() {
            @Override
            public void onSetSuccess() {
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
        }, offer);
    }

    private void _receiveAnswer(final String sdp) {
        SessionDescription answer =
                new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        // Applying the answer completes the offer/answer exchange; on success the method only
        // logs, and a failure is ignored.
        peerConnection.setRemoteDescription(new SkeletalSdpObserver() {
            @Override
            public void onSetSuccess() {
                DLog.d(DEBUG_TAG, "####_receiveAnswer ");
            }
        }, answer);
    }


    private void _switchSpeakerphone(final boolean enabled) {
        audioManager.setSpeakerphoneOn(enabled);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // Forwards the state without a null check, so this needs connect() to have set callbacks.
        callbacks.onIceConnectionChange(iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Each locally gathered candidate is split into its three fields; the other peer passes
        // them back through addIceCandidate.
        callbacks.onIceCandidate(
                iceCandidate.sdp, iceCandidate.sdpMid, iceCandidate.sdpMLineIndex);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {

        DLog.d(DEBUG_TAG, "onAddStream mediaStream : " + mediaStream);

        // Streams without audio are ignored, so remoteStream only ever holds a stream with at
        // least one audio track.
        if(mediaStream.audioTracks.size() == 0 ) {
            return;
        }
        remoteStream = mediaStream;
        // The notification is posted to the UI thread. callbacks is checked again there because
        // stopRTC() may have cleared it before the runnable runs.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null) {
                    callbacks.didReceiveRemoteStream();
                }
            }
        });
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

    /**
     * Gives every SdpObserver method an empty body, so each anonymous observer above overrides
     * only the success step it needs. Create and set failures are swallowed.
     */
    private abstract static class SkeletalSdpObserver implements SdpObserver {

        public void onCreateSuccess(SessionDescription sessionDescription) {

        }

        public void onSetSuccess() {

        }

        public void onCreateFailure(String s) {

        }

        public void onSetFailure(String s) {

        }
    }


}
