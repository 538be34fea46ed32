/*
 * Sits between a camera capturer and WebRTC's own observer and passes each frame through the
 * WebRTCProxy on the way. Start and stop events go straight to the wrapped observer. Each frame is
 * converted to I420, handed to the proxy, and forwarded as a new frame with the same rotation and
 * timestamp.
 */
package com.mibevo.camandchat.webrtc;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;

public class CustomCapturerObserver implements CapturerObserver {
    private static final String DEBUG_TAG = "##CustomCapturerObserver";
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private Context mContext;
    private CapturerObserver mCapturerObserver;
    private WebRTCProxy mProxy;

    public CustomCapturerObserver(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver, WebRTCProxy mProxy){
        this.mSurfaceTextureHelper = surfaceTextureHelper;
        this.mContext = applicationContext;
        this.mCapturerObserver = capturerObserver;
        this.mProxy = mProxy;

        // invokeAtFrontUninterruptibly runs init on the helper's handler thread ahead of anything
        // already queued there, and waits for it to finish. As a result the proxy is ready before
        // the constructor returns and before any frame can arrive.
        ThreadUtils.invokeAtFrontUninterruptibly(mSurfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                //init Proxy
                mProxy.init(mSurfaceTextureHelper);
            }
        });
    }

    @Override
    public void onCapturerStarted(boolean success) {
        this.mCapturerObserver.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        this.mCapturerObserver.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame inFrame) {
        VideoFrame.Buffer buffer = inFrame.getBuffer();
        // toI420() gives a buffer this method owns, whether it came from a texture or from bytes,
        // so it must be released below.
        VideoFrame.I420Buffer i420Buffer = buffer.toI420();
        VideoFrame.I420Buffer outI420Buffer = mProxy.processByteBufferFrame(
                i420Buffer,
                inFrame.getRotation(),
                inFrame.getTimestampNs());

        VideoFrame outFrame = new VideoFrame(outI420Buffer, inFrame.getRotation(), inFrame.getTimestampNs());

        // The I420 copy is released only after the proxy has returned, so it stays valid for the
        // whole call.
        i420Buffer.release();

        mCapturerObserver.onFrameCaptured(outFrame);

        // Drops this method's reference to the output buffer once the downstream observer has
        // returned; a consumer that keeps the frame must retain it itself.
        outFrame.release();
    }
}
