/*
 * Stand-in for WebRTC's VideoDecoderFactory (org.webrtc): WebRTC's native engine cannot load here. No media is decoded.
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
