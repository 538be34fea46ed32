/*
 * Stand-in for WebRTC's SdpObserver (org.webrtc): WebRTC's native engine cannot load here. Told, on the connection's
 * own thread, whether a session description was created or applied.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
