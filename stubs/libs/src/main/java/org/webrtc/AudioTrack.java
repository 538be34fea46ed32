/*
 * Stand-in for WebRTC's AudioTrack (org.webrtc): WebRTC's native engine cannot load here. A local track (with its
 * source) or a remote one (announced by the peer's session description); it can be switched on and off.
 */
package org.webrtc;

public class AudioTrack {
    final String id;
    final AudioSource source;
    volatile boolean enabled = true;
    volatile boolean disposed;

    AudioTrack(String id, AudioSource source) {
        this.id = id;
        this.source = source;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) throw new IllegalStateException("AudioTrack has been disposed.");
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
