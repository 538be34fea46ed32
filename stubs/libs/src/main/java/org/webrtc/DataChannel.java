/*
 * Stand-in for WebRTC's DataChannel (org.webrtc): WebRTC's native engine cannot load here. The app opens no data
 * channel; the type appears in PeerConnection.Observer only.
 */
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
