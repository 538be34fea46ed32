/*
 * Wraps the WebRTC Camera1 capturer so every frame it produces goes through a
 * CustomCapturerObserver bound to the shared WebRTCProxy before reaching WebRTC's own observer.
 * The proxy is kept from construction until initialize(), which is where the wrapping observer is
 * built.
 */
package com.mibevo.camandchat.webrtc;

import android.content.Context;

import org.webrtc.Camera1Capturer;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;

public class CustomCamera1Capturer extends Camera1Capturer {
    private WebRTCProxy mProxy;
    private SurfaceTextureHelper surTexture;
    private Context appContext;
    private CapturerObserver capturerObs;

    public CustomCamera1Capturer(String cameraName, CameraVideoCapturer.CameraEventsHandler eventsHandler, boolean captureToTexture, WebRTCProxy mProxy) {
        super(cameraName, eventsHandler, captureToTexture);
        this.mProxy = mProxy;
    }

    @Override
    public void initialize(SurfaceTextureHelper surTexture, Context appContext, CapturerObserver capturerObs) {
        this.surTexture = surTexture;
        this.appContext = appContext;
        // The observer WebRTC supplies is wrapped rather than used directly, so the superclass
        // delivers each captured frame to the proxy first. Building the wrapper also initializes
        // the proxy on the helper's thread, so this must run before super.initialize() starts any
        // capture.
        this.capturerObs = new CustomCapturerObserver(surTexture, appContext, capturerObs, mProxy);
        super.initialize(this.surTexture, this.appContext, this.capturerObs);
    }
}
