/*
 * Stand-in for WebRTC's VideoCapturer (org.webrtc): WebRTC's native engine cannot load here. A source of frames that
 * delivers them to the observer it was initialized with, on the helper's thread.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
