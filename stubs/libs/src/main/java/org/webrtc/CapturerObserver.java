/*
 * Stand-in for WebRTC's CapturerObserver (org.webrtc): WebRTC's native engine cannot load here. What a capturer tells
 * of its start, its stop and each frame it captured.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
