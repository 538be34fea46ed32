/*
 * Turns an RGBA texture back into a newly allocated I420 frame on the GPU. Three draw passes, one
 * per plane, fill a packed framebuffer, then one read pulls it all into readBuffer, and copyRows
 * slices that into stride-padded Y, U and V buffers. init must run before dump. The framebuffer
 * texture and readBuffer are sized by resizeIfNeeded and reused while the frame size stays the
 * same.
 */
package com.mibevo.camandchat.video.format;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

import org.webrtc.GlUtil;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * 필터를 거친 RGBA 텍스처를 새 I420 버퍼로 되돌린다.
 * 셰이더가 RGBA 픽셀 하나에 Y (또는 U, V) 4개를 담아 FBO 에 그리고, glReadPixels 로 읽어 평면에 나눠 담는다.
 * FBO 배치: 0 ~ height-1 행에 Y, 그 아래 chroma 행들의 왼쪽에 U, 오른쪽 (uvColumns 부터) 에 V.
 * 모든 메소드는 EGL 컨텍스트가 잡힌 스레드에서 불러야 한다.
 */
public class YuvByteBufferDumper {
    private static final String DEBUG_TAG = "##YuvByteBufferDumper";

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "}";

    // 출력 픽셀 하나 = 원본 가로 4 샘플. xScale 과 xStep 으로 4개 샘플의 중심 좌표를 구한다.
    private static final String FRAGMENT_SHADER =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec4 coeffs;\n" +
            "uniform float xScale;\n" +
            "uniform float xStep;\n" +
            "float pick(float dx) {\n" +
            "    vec2 pos = vec2(textureCoordinate.x * xScale + dx * xStep, textureCoordinate.y);\n" +
            "    return dot(coeffs.rgb, texture2D(inputImageTexture, pos).rgb) + coeffs.a;\n" +
            "}\n" +
            "void main() {\n" +
            "    gl_FragColor = vec4(pick(-1.5), pick(-0.5), pick(0.5), pick(1.5));\n" +
            "}";

    // RGB -> BT.601 limited range (YuvByteBufferReader 의 역변환)
    private static final float[] COEFFS_Y = {0.257f, 0.504f, 0.098f, 0.0625f};
    private static final float[] COEFFS_U = {-0.148f, -0.291f, 0.439f, 0.5f};
    private static final float[] COEFFS_V = {0.439f, -0.368f, -0.071f, 0.5f};

    /**
     * A full-viewport quad drawn as a four-vertex triangle strip; (-1, -1) maps to texture (0, 0),
     * so viewport row 0 samples t = 0, the frame's first row.
     */
    private static final FloatBuffer FULL_RECTANGLE_BUF = GlUtil.createFloatBuffer(new float[] {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    private static final FloatBuffer FULL_RECTANGLE_TEX_BUF = GlUtil.createFloatBuffer(new float[] {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    private int program = 0;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;
    private int uniformCoeffs;
    private int uniformXScale;
    private int uniformXStep;
    private int textureId = -1;
    private int bufferId = -1;
    private int frameBufferWidth = 0;
    private int frameBufferHeight = 0;
    private ByteBuffer readBuffer;

    public void init() {
        program = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        uniformCoeffs = GLES20.glGetUniformLocation(program, "coeffs");
        uniformXScale = GLES20.glGetUniformLocation(program, "xScale");
        uniformXStep = GLES20.glGetUniformLocation(program, "xStep");

        textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] fbArray = new int[1];
        GLES20.glGenFramebuffers(1, fbArray, 0);
        bufferId = fbArray[0];
        GlUtil.checkNoGLES2Error("YuvByteBufferDumper.init");
    }

    /**
     * texId 의 그림을 width x height 의 I420 로 읽는다. 평면의 stride 는 주어진 값을 쓴다.
     * 돌려주는 버퍼의 참조 하나는 호출한 쪽이 가진다.
     */
    public VideoFrame.I420Buffer dump(int texId, int width, int height, int strideY, int strideU, int strideV) {
        // For 640 x 480: chroma 320 x 240, yColumns 160, uvColumns 80, framebuffer 160 x 720.
        // Rounding up covers odd sizes: width 642 gives chromaWidth 321, yColumns 161 and
        // uvColumns 81, so the U and V halves (162) set the width.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int yColumns = (width + 3) / 4;
        int uvColumns = (chromaWidth + 3) / 4;
        int fbWidth = Math.max(yColumns, 2 * uvColumns);
        int fbHeight = height + chromaHeight;

        // The first dump always allocates, since the stored size starts at 0 and any positive
        // width gives fbWidth of at least 1.
        resizeIfNeeded(fbWidth, fbHeight);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bufferId);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glUniform1i(uniformTexture, 0);

        FULL_RECTANGLE_BUF.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_BUF);
        GLES20.glEnableVertexAttribArray(attribPosition);
        FULL_RECTANGLE_TEX_BUF.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEX_BUF);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);

        // Y takes rows 0 to height-1; U and V each take chromaHeight rows from row height, side by
        // side. Columns a pass does not reach are never drawn and are skipped by copyRows.
        drawPlane(0, 0, yColumns, height, COEFFS_Y, width);
        drawPlane(0, height, uvColumns, chromaHeight, COEFFS_U, chromaWidth);
        drawPlane(uvColumns, height, uvColumns, chromaHeight, COEFFS_V, chromaWidth);

        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);

        readBuffer.clear();
        // Rows come back bottom row first, and row 0 sampled t = 0, so readBuffer already holds
        // the frame's first row first and no flip is needed.
        GLES20.glReadPixels(0, 0, fbWidth, fbHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkNoGLES2Error("YuvByteBufferDumper.dump");

        ByteBuffer dataY = ByteBuffer.allocateDirect(strideY * height);
        ByteBuffer dataU = ByteBuffer.allocateDirect(strideU * chromaHeight);
        ByteBuffer dataV = ByteBuffer.allocateDirect(strideV * chromaHeight);
        // Each framebuffer row is fbWidth * 4 bytes, and the RGBA bytes follow the four samples in
        // order, so a plane row is just the first planeWidth bytes. For 640 x 480, U starts at
        // byte 307200 and V at 307520.
        int rowBytes = fbWidth * 4;
        copyRows(dataY, strideY, 0, width, height, rowBytes);
        copyRows(dataU, strideU, height * rowBytes, chromaWidth, chromaHeight, rowBytes);
        copyRows(dataV, strideV, height * rowBytes + uvColumns * 4, chromaWidth, chromaHeight, rowBytes);

        return JavaI420Buffer.wrap(width, height, dataY, strideY, dataU, strideU, dataV, strideV, null);
    }

    private void drawPlane(int x, int y, int columns, int rows, float[] coeffs, int planeWidth) {
        GLES20.glViewport(x, y, columns, rows);
        GLES20.glUniform4fv(uniformCoeffs, 1, coeffs, 0);
        // xScale makes fragment column c land on plane position 4c + 2, and offsets of -1.5 to 1.5
        // steps reach the centres of samples 4c to 4c + 3; for 640-wide Y, 160 * 4 / 640 = 1. When
        // planeWidth is not a multiple of 4, the last column reads past the plane, and copyRows
        // drops those bytes.
        GLES20.glUniform1f(uniformXScale, columns * 4f / planeWidth);
        GLES20.glUniform1f(uniformXStep, 1f / planeWidth);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void copyRows(ByteBuffer plane, int stride, int offset, int planeWidth, int rows, int rowBytes) {
        for (int row = 0; row < rows; row++) {
            ByteBuffer line = readBuffer.duplicate();
            // Limits the row to planeWidth bytes; the duplicate leaves readBuffer's own position
            // and limit untouched.
            line.limit(offset + row * rowBytes + planeWidth);
            line.position(offset + row * rowBytes);
            plane.position(row * stride);
            plane.put(line);
        }
        // Rewound so the wrapped buffer reads from byte 0; stride gaps stay zero from
        // allocateDirect.
        plane.rewind();
    }

    private void resizeIfNeeded(int fbWidth, int fbHeight) {
        if (fbWidth == frameBufferWidth && fbHeight == frameBufferHeight) return;
        frameBufferWidth = fbWidth;
        frameBufferHeight = fbHeight;
        readBuffer = ByteBuffer.allocateDirect(fbWidth * fbHeight * 4);
        // Uses the reader's helper to give the texture RGBA storage and attach it, which throws
        // IllegalStateException if the framebuffer is incomplete.
        YuvByteBufferReader.allocateTarget(textureId, bufferId, fbWidth, fbHeight);
    }

    public void dispose() {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{bufferId}, 0);
        GLES20.glDeleteProgram(program);
        frameBufferWidth = 0;
        frameBufferHeight = 0;
    }
}
