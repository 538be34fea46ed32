/*
 * Stand-in for WebRTC's VideoTrack (org.webrtc): WebRTC's native engine cannot load here. A local track passes the
 * frames of its source to its sinks while enabled; a remote track (announced by the peer's session description) has
 * no frames, since no media travels.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
    final String id;
    final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    volatile boolean enabled = true;
    volatile boolean disposed;

    VideoTrack(String id, VideoSource source) {
        this.id = id;
        this.source = source;
        if (source != null) source.tracks.add(this);
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) throw new IllegalStateException("VideoTrack has been disposed.");
        enabled = enable;
        return true;
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (!enabled || disposed) return;
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    public void dispose() {
        disposed = true;
        sinks.clear();
        if (source != null) source.tracks.remove(this);
    }
}
