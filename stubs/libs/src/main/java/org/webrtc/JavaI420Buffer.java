/*
 * Stand-in for WebRTC's JavaI420Buffer (org.webrtc): WebRTC's native engine cannot load here. An I420 picture in
 * buffers the caller gives, counted by references; the last release runs the caller's release callback.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                           ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    /** Wraps the planes as they are (no copy); the caller holds the one reference. */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                                      ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        if (dataY == null || dataU == null || dataV == null) throw new IllegalArgumentException("Data buffers cannot be null.");
        if (!dataY.isDirect() || !dataU.isDirect() || !dataV.isDirect()) {
            throw new IllegalArgumentException("Data buffers must be direct byte buffers.");
        }
        int chromaHeight = (height + 1) / 2;
        if (dataY.capacity() < strideY * height || dataU.capacity() < strideU * chromaHeight
                || dataV.capacity() < strideV * chromaHeight) {
            throw new IllegalArgumentException("Data buffers are too small for " + width + "x" + height);
        }
        return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU, dataV.slice(), strideV,
                releaseCallback);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return strideY; }
    @Override public int getStrideU() { return strideU; }
    @Override public int getStrideV() { return strideV; }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        // Retaining a buffer whose count has already dropped to zero succeeds in this stub and
        // raises the count to one, unlike WebRTC, whose JavaI420Buffer throws an
        // IllegalStateException in that case.
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        int left = refCount.decrementAndGet();
        if (left < 0) throw new IllegalStateException("buffer released too often");
        if (left == 0 && releaseCallback != null) releaseCallback.run();
    }
}
