/*
 * Stand-in for WebRTC's PeerConnection (org.webrtc): WebRTC's native engine cannot load here. It negotiates as a real
 * one does, but moves no media: it writes offers and answers (SDP with one section per kind of media, the local
 * streams' tracks named in a=msid lines), applies the peer's, gathers one host candidate per transport and takes the
 * peer's. Once the two sides have exchanged descriptions and candidates (through the app's own signalling), it reports
 * the ICE connection as CHECKING then CONNECTED and announces the peer's stream with the tracks its description named.
 * Every observer call comes on the connection's own thread, in the order of the calls that caused it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/**
 * This connection never calls onIceConnectionReceivingChange, onIceCandidatesRemoved,
 * onRemoveStream, onDataChannel, onRenegotiationNeeded or onAddTrack, whereas WebRTC calls
 * onRenegotiationNeeded when local streams change and onAddTrack for each remote track.
 */
public class PeerConnection {
    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    /** What a connection tells its owner. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** A STUN or TURN server; kept in the configuration (the stand-in gathers host candidates only). */
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;
        public final TlsCertPolicy tlsCertPolicy;

        private IceServer(String uri, String username, String password, TlsCertPolicy tlsCertPolicy) {
            this.uri = uri;
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = tlsCertPolicy;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                this.tlsCertPolicy = tlsCertPolicy;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password, tlsCertPolicy);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m= section of a session description. */
    private static final class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        String ufrag;
        String streamId;
        String trackId;

        boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        boolean receives() {
            return "sendrecv".equals(direction) || "recvonly".equals(direction);
        }
    }

    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final String sessionId = String.valueOf(ThreadLocalRandom.current().nextLong(1L << 40, 1L << 62));
    private final String iceUfrag = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private final String icePwd = UUID.randomUUID().toString().replace("-", "");
    /**
     * Random bytes, not the digest of any certificate, and keyType is never read; WebRTC derives
     * the fingerprint from a generated RSA or ECDSA certificate.
     */
    private final String fingerprint = fingerprint();
    private final int port = ThreadLocalRandom.current().nextInt(49152, 65536);
    private int version = 1;

    private volatile SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private List<Section> localSections;
    private List<Section> remoteSections;
    private boolean gathered;
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) {
            if (localStreams.contains(stream)) return false;
            localStreams.add(stream);
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.remove(stream);
        }
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onCreateFailure("CreateOffer called in state " + signalingState);
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (String kind : new String[] {"audio", "video"}) {
                String[] track = localTrack(kind);
                String wanted = constraints == null ? null : constraints.find(
                        "audio".equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                boolean receive = wanted == null ? track != null : "true".equalsIgnoreCase(wanted);
                if (track == null && !receive) continue;
                Section s = new Section();
                s.kind = kind;
                s.mid = String.valueOf(sections.size());
                s.direction = direction(track != null, receive);
                if (track != null) {
                    s.streamId = track[0];
                    s.trackId = track[1];
                }
                sections.add(s);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, true)));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (Section offered : remoteSections) {
                String[] track = localTrack(offered.kind);
                boolean send = track != null && offered.receives();
                Section s = new Section();
                s.kind = offered.kind;
                s.mid = offered.mid;
                s.direction = direction(send, offered.sends());
                if (send) {
                    s.streamId = track[0];
                    s.trackId = track[1];
                }
                sections.add(s);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, false)));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            List<Section> sections = parse(sdp);
            SignalingState next = next(sdp, SignalingState.HAVE_LOCAL_OFFER);
            if (sections == null || next == null) {
                sdpObserver.onSetFailure("Failed to set local " + (sdp == null ? "description" : sdp.type)
                        + " in state " + signalingState);
                return;
            }
            localSections = sections;
            setSignalingState(next);
            sdpObserver.onSetSuccess();
            gather();
            connectIfReady();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            List<Section> sections = parse(sdp);
            SignalingState next = next(sdp, SignalingState.HAVE_REMOTE_OFFER);
            if (sections == null || next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + (sdp == null ? "description" : sdp.type)
                        + " in state " + signalingState);
                return;
            }
            remoteSections = sections;
            setSignalingState(next);
            sdpObserver.onSetSuccess();
            List<IceCandidate> pending = new ArrayList<>(pendingCandidates);
            pendingCandidates.clear();
            for (IceCandidate candidate : pending) takeCandidate(candidate);
            connectIfReady();
        });
    }

    /**
     * Takes a candidate of the peer: false if it is no candidate line. It is applied in order after the calls made
     * before it, and kept until the peer's description is there; one for no section of that description, or from
     * another session (its ufrag), is dropped.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        if (candidate == null || !isCandidateLine(candidate.sdp)) return false;
        post(() -> {
            if (remoteSections == null) {
                pendingCandidates.add(candidate);
            } else {
                takeCandidate(candidate);
                connectIfReady();
            }
        });
        // True as soon as the line looks like a candidate, even if it is dropped later; WebRTC's
        // result tells whether the candidate was applied.
        return true;
    }

    public void close() {
        signalingState = SignalingState.CLOSED;
        thread.shutdownNow();
    }

    /**
     * Local streams are only forgotten here; WebRTC's dispose also disposes each local stream.
     */
    public void dispose() {
        close();
        synchronized (localStreams) {
            localStreams.clear();
        }
    }

    private void post(Runnable task) {
        if (thread.isShutdown()) return;
        try {
            thread.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // closed meanwhile
        }
    }

    private void setSignalingState(SignalingState state) {
        if (state != signalingState) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    /** The state after applying the description, or null if it may not be applied now. */
    private SignalingState next(SessionDescription sdp, SignalingState offerState) {
        if (sdp == null || signalingState == SignalingState.CLOSED) return null;
        if (sdp.type == SessionDescription.Type.OFFER) {
            return signalingState == SignalingState.STABLE || signalingState == offerState ? offerState : null;
        }
        SignalingState answering = offerState == SignalingState.HAVE_LOCAL_OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        return signalingState == answering ? SignalingState.STABLE : null;
    }

    /** {streamId, trackId} of the first local track of the kind, or null. */
    private String[] localTrack(String kind) {
        synchronized (localStreams) {
            for (MediaStream stream : localStreams) {
                if ("audio".equals(kind) && !stream.audioTracks.isEmpty()) {
                    return new String[] {stream.id, stream.audioTracks.get(0).id};
                }
                if ("video".equals(kind) && !stream.videoTracks.isEmpty()) {
                    return new String[] {stream.id, stream.videoTracks.get(0).id};
                }
            }
        }
        return null;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private String write(List<Section> sections, boolean offer) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n").append("o=- ").append(sessionId).append(' ').append(version++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n").append("t=0 0\r\n");
        // The BUNDLE group is written only under MAXBUNDLE; WebRTC offers bundling under BALANCED
        // too.
        if (config.bundlePolicy == BundlePolicy.MAXBUNDLE) {
            sb.append("a=group:BUNDLE");
            for (Section s : sections) sb.append(' ').append(s.mid);
            sb.append("\r\n");
        }
        for (Section s : sections) {
            boolean audio = "audio".equals(s.kind);
            sb.append("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                    .append("a=ice-pwd:").append(icePwd).append("\r\n")
                    .append("a=fingerprint:").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
                    .append("a=mid:").append(s.mid).append("\r\n")
                    .append("a=").append(s.direction).append("\r\n");
            // rtcp-mux is written only under REQUIRE; WebRTC offers it under NEGOTIATE as well.
            if (config.rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE) sb.append("a=rtcp-mux\r\n");
            // One fixed codec per kind, not taken from any factory; WebRTC lists every codec it
            // supports.
            sb.append("a=rtpmap:").append(audio ? "111 opus/48000/2" : "96 VP8/90000").append("\r\n");
            if (s.trackId != null) sb.append("a=msid:").append(s.streamId).append(' ').append(s.trackId).append("\r\n");
        }
        return sb.toString();
    }

    /** The sections of a description, or null if it is none. */
    private static List<Section> parse(SessionDescription sdp) {
        // Only the leading v=0, the m= lines and a mid per section are checked; WebRTC also
        // rejects sections without ice-ufrag and ice-pwd.
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) return null;
        List<Section> sections = new ArrayList<>();
        String sessionUfrag = null;
        Section s = null;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                s = new Section();
                s.kind = line.substring(2).split(" ")[0];
                s.ufrag = sessionUfrag;
                sections.add(s);
            } else if (line.startsWith("a=ice-ufrag:")) {
                if (s == null) sessionUfrag = line.substring(12).trim();
                else s.ufrag = line.substring(12).trim();
            } else if (s != null && line.startsWith("a=mid:")) {
                s.mid = line.substring(6).trim();
            } else if (s != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                s.direction = line.substring(2);
            } else if (s != null && line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).trim().split(" ");
                s.streamId = ids[0];
                s.trackId = ids.length > 1 ? ids[1] : ids[0];
            }
        }
        if (sections.isEmpty()) return null;
        for (Section section : sections) {
            if (section.mid == null) return null;
        }
        return sections;
    }

    /** One host candidate per transport: one for all with bundling, otherwise one per section. */
    private void gather() {
        if (gathered) return;
        gathered = true;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int index = 0;
        for (Section s : localSections) {
            observer.onIceCandidate(new IceCandidate(s.mid, index, candidateLine("udp", index)));
            if (config.tcpCandidatePolicy == TcpCandidatePolicy.ENABLED) {
                observer.onIceCandidate(new IceCandidate(s.mid, index, candidateLine("tcp", index)));
            }
            if (config.bundlePolicy == BundlePolicy.MAXBUNDLE) break;
            index++;
        }
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    private String candidateLine(String transport, int index) {
        boolean udp = "udp".equals(transport);
        return "candidate:" + (udp ? "1" : "2") + " 1 " + transport + " "
                + (udp ? 2122260223L : 1518280447L) + " 127.0.0.1 " + (udp ? port + index : 9) + " typ host"
                + (udp ? "" : " tcptype active") + " generation 0 ufrag " + iceUfrag;
    }

    private static boolean isCandidateLine(String line) {
        if (line == null) return false;
        String[] t = (line.startsWith("a=") ? line.substring(2) : line).split(" ");
        return t.length >= 8 && t[0].startsWith("candidate:") && "typ".equals(t[6]);
    }

    private void takeCandidate(IceCandidate candidate) {
        Section section = null;
        for (Section s : remoteSections) {
            if (s.mid.equals(candidate.sdpMid)) section = s;
        }
        if (section == null && candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSections.size()) {
            section = remoteSections.get(candidate.sdpMLineIndex);
        }
        if (section == null) return;
        String[] t = candidate.sdp.split(" ");
        for (int i = 0; i + 1 < t.length; i++) {
            if ("ufrag".equals(t[i]) && section.ufrag != null && !section.ufrag.equals(t[i + 1])) return;
        }
        remoteCandidates.add(candidate);
    }

    /** Connects once both descriptions are applied, the own candidates gathered and one of the peer's taken. */
    private void connectIfReady() {
        // Once the state has left NEW this returns at once, so tracks added by later renegotiation
        // are never announced, unlike WebRTC.
        if (iceConnectionState != IceConnectionState.NEW || signalingState != SignalingState.STABLE
                || localSections == null || remoteSections == null || !gathered || remoteCandidates.isEmpty()) {
            return;
        }
        // No connectivity check is made: the state goes straight to CONNECTED whatever the
        // addresses, and never on to DISCONNECTED.
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        // WebRTC announces remote tracks while applying the remote description, not when ICE
        // connects as here.
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        for (Section s : remoteSections) {
            if (!s.sends() || s.trackId == null) continue;
            MediaStream stream = streams.computeIfAbsent(s.streamId, MediaStream::new);
            if ("audio".equals(s.kind)) stream.addTrack(new AudioTrack(s.trackId, null));
            else if ("video".equals(s.kind)) stream.addTrack(new VideoTrack(s.trackId, null));
        }
        for (MediaStream stream : streams.values()) {
            observer.onAddStream(stream);
        }
    }

    private static String fingerprint() {
        StringBuilder sb = new StringBuilder("sha-256 ");
        byte[] bytes = new byte[32];
        ThreadLocalRandom.current().nextBytes(bytes);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
