/*
 * Camera2 enumerator that passes its Context and the shared WebRTCProxy to every capturer it
 * creates. This way each camera's frames pass through that proxy.
 */
package com.mibevo.camandchat.webrtc;

import android.content.Context;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;

public class CustomCamera2Enumerator extends Camera2Enumerator {
    private WebRTCProxy mProxy;
    private Context mContext;

    public CustomCamera2Enumerator(Context context, WebRTCProxy mProxy) {
        super(context);
        this.mContext = context;
        this.mProxy = mProxy;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CustomCamera2Capturer(deviceName, eventsHandler, mContext, mProxy);
    }
}
