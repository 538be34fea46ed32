/*
 * Stand-in for WebRTC's PeerConnection (org.webrtc): the native engine cannot load here.
 */
package org.webrtc;

public class PeerConnection {
}
