/*
 * Forwards video frames to a target sink that can be changed at any time, and drops frames with a
 * warning while no target is set. Both methods are synchronized, so a frame is never delivered to
 * a target that is being swapped out.
 */
package com.mibevo.camandchat.webrtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class LocalVideoSink implements VideoSink {

    private VideoSink target;

    /**
     * Returns this so the call can be chained; passing null switches the sink into drop mode.
     */
    synchronized public LocalVideoSink setTarget(VideoSink target) {
        this.target = target;

        return this;
    }

    Context mContext;
    public LocalVideoSink(Context context) {
        mContext = context;
    }

    @Override
    synchronized public void onFrame(VideoFrame frame) {
        if (this.target == null) {
            Log.w("VideoSink",
                "Dropping frame in proxy because target is null.");
            return;
        }

        target.onFrame(frame);
    }
}
