/*
 * Stand-in for WebRTC's RtpReceiver (org.webrtc): WebRTC's native engine cannot load here. The stand-in announces remote
 * media as streams (PeerConnection.Observer.onAddStream); the type appears in the observer only.
 */
package org.webrtc;

public class RtpReceiver {
    private RtpReceiver() {
    }
}
