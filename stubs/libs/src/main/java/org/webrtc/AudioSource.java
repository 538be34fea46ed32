/*
 * Stand-in for WebRTC's AudioSource (org.webrtc): WebRTC's native engine cannot load here. The microphone source of
 * an audio track; it keeps the constraints it was made with. No audio is captured.
 */
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    /** Nothing to free: no audio is captured. */
    public void dispose() {
    }
}
