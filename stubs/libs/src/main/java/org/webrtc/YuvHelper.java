/*
 * Stand-in for WebRTC's YuvHelper (org.webrtc): WebRTC's native engine cannot load here. Pixel-format copies done in Java.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    private YuvHelper() {
    }

    /**
     * Copies planar I420 into NV12 in dst, from its index 0: the Y plane (width x height, no padding), then the chroma
     * rows with one byte of the first chroma plane and one of the second, alternately. Handing V as srcU and U as srcV
     * gives NV21. The source buffers' positions do not move.
     */
    public static void I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV,
                                  int srcStrideV, ByteBuffer dst, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        if (dst.capacity() < width * height + chromaWidth * chromaHeight * 2) {
            throw new IllegalArgumentException("NV12 buffer too small for " + width + "x" + height);
        }
        int out = 0;
        for (int y = 0; y < height; y++) {
            int row = y * srcStrideY;
            for (int x = 0; x < width; x++) {
                dst.put(out++, srcY.get(row + x));
            }
        }
        for (int y = 0; y < chromaHeight; y++) {
            int rowU = y * srcStrideU;
            int rowV = y * srcStrideV;
            for (int x = 0; x < chromaWidth; x++) {
                dst.put(out++, srcU.get(rowU + x));
                dst.put(out++, srcV.get(rowV + x));
            }
        }
    }
}
