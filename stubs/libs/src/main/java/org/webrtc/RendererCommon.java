/*
 * Stand-in for WebRTC's RendererCommon (org.webrtc): WebRTC's native engine cannot load here. The scaling choices of a
 * renderer and the type of its event listener.
 */
package org.webrtc;

public class RendererCommon {
    /** Told of rendering events; the app passes none. */
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    private RendererCommon() {
    }
}
