/*
 * Stand-in for WebRTC's SurfaceTextureHelper (org.webrtc): WebRTC's native engine cannot load here. Owns the thread on
 * which a capturer delivers its frames (and the frame pipeline runs); its handler posts to that thread.
 */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final Handler handler;
    final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.setDaemon(true);
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public Handler getHandler() {
        return handler;
    }

    /** Ends the helper's thread once the tasks already posted to it have run. */
    public void dispose() {
        handler.getLooper().quitSafely();
    }
}
