/*
 * Stand-in for WebRTC's VideoEncoderFactory (org.webrtc): WebRTC's native engine cannot load here. No media is encoded.
 */
package org.webrtc;

public interface VideoEncoderFactory {
}
