/*
 * Camera2 counterpart of the Camera1 wrapper: it keeps the WebRTCProxy and, in initialize(),
 * replaces WebRTC's observer with a CustomCapturerObserver. The superclass then sends every
 * captured frame through the proxy before it reaches the original observer.
 */
package com.mibevo.camandchat.webrtc;

import android.content.Context;

import org.webrtc.Camera2Capturer;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;

public class CustomCamera2Capturer extends Camera2Capturer {
    private Context appContext;
    private WebRTCProxy mProxy;
    private SurfaceTextureHelper surTexture;
    private CapturerObserver capturerObs;

    public CustomCamera2Capturer(String cameraName, CameraVideoCapturer.CameraEventsHandler eventsHandler, Context context, WebRTCProxy mProxy) {
        super(context, cameraName, eventsHandler);
        this.mProxy = mProxy;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceHelper, Context applicationContext, CapturerObserver observer) {
        this.surTexture = surfaceHelper;
        this.appContext = applicationContext;
        // The wrapper must exist before super.initialize() so the superclass never holds the
        // unwrapped observer. Its constructor also blocks until the proxy has been set up on the
        // helper thread.
        this.capturerObs = new CustomCapturerObserver(surTexture, appContext, observer, mProxy);
        super.initialize(this.surTexture, this.appContext, this.capturerObs);
    }
}
