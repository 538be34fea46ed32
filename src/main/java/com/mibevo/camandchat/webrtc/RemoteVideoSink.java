/*
 * Forwards each incoming video frame to a replaceable target sink, dropping frames with a warning
 * while no target is set.
 */
package com.mibevo.camandchat.webrtc;

import android.content.Context;
import android.util.Log;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class RemoteVideoSink implements VideoSink {

    /**
     * VideoSink 발행한 프레임을 target에 바로 전달
     */

    private VideoSink target;
    Context mContext;


    /**
     * Synchronized with onFrame, so a target change never interleaves with a delivery; returns
     * this for chaining.
     */
    public synchronized RemoteVideoSink setTarget(VideoSink target) {
        this.target = target;
        return this;
    }

    public RemoteVideoSink(Context context) {
        this.mContext = context;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {

        if (target == null) {
            Log.w("VideoSink", "Dropping frame in proxy because target is null.");
            return;
        }

        target.onFrame(frame);
    }

}
