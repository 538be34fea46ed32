/*
 * Stand-in for WebRTC's Camera2Capturer (org.webrtc): WebRTC's native engine cannot load here. It captures the camera
 * with the given id the way the Camera1 stand-in does (byte-buffer frames to the observer on the helper's thread).
 */
package org.webrtc;

import android.content.Context;

public class Camera2Capturer extends Camera1Capturer {
    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler, false);
    }
}
