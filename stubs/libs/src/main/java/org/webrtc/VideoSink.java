/*
 * Stand-in for WebRTC's VideoSink (org.webrtc): WebRTC's native engine cannot load here. Anything frames are handed to.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
