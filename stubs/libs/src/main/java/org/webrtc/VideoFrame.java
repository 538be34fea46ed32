/*
 * Stand-in for WebRTC's VideoFrame (org.webrtc): WebRTC's native engine cannot load here. A picture buffer with its
 * rotation and time; buffers are counted references, freed on the last release.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    /** A picture of some pixel format; it can give itself as I420. */
    public interface Buffer {
        int getWidth();

        int getHeight();

        /** An I420 picture the caller holds one reference to. */
        I420Buffer toI420();

        void retain();

        void release();
    }

    /** Planar Y, U, V (U and V at half width and height). */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    /** Takes over the caller's reference to the buffer. */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        if (buffer == null) throw new IllegalArgumentException("buffer not allowed to be null");
        if (rotation % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90");
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public void release() {
        buffer.release();
    }
}
