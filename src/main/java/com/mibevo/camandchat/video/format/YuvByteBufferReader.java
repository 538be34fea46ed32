/*
 * Converts an I420 frame into an RGBA texture for the GPU filters. read uploads the planes on
 * texture units 0 to 2, repacking rows when a stride has padding, then draws one full-screen quad
 * into the framebuffer attached to textureId. The target is reallocated only when the frame size
 * changes, through allocateTarget, which YuvByteBufferDumper shares. init must run before read.
 */
package com.mibevo.camandchat.video.format;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

import org.webrtc.GlUtil;
import org.webrtc.VideoFrame;

/**
 * I420 프레임을 GPU 필터가 읽을 수 있는 RGBA 텍스처로 바꾼다.
 * Y, U, V 평면을 각각 luminance 텍스처로 올리고, 셰이더로 RGB 로 바꿔 자체 FBO 텍스처에 그린다.
 * 텍스처의 t = 0 행이 프레임의 첫 행이다. 모든 메소드는 EGL 컨텍스트가 잡힌 스레드에서 불러야 한다.
 */
public class YuvByteBufferReader {
    private static final String DEBUG_TAG = "##YuvByteBufferReader";

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "}";

    // BT.601 limited range (카메라 프레임) -> RGB
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D textureY;\n" +
            "uniform sampler2D textureU;\n" +
            "uniform sampler2D textureV;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(textureY, textureCoordinate).r - 0.0625);\n" +
            "    float u = texture2D(textureU, textureCoordinate).r - 0.5;\n" +
            "    float v = texture2D(textureV, textureCoordinate).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);\n" +
            "}";

    private static final FloatBuffer FULL_RECTANGLE_BUF = GlUtil.createFloatBuffer(new float[] {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    private static final FloatBuffer FULL_RECTANGLE_TEX_BUF = GlUtil.createFloatBuffer(new float[] {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    private int program = 0;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformY;
    private int uniformU;
    private int uniformV;
    /**
     * Y, U and V textures, bound in read to units 0, 1 and 2 to match the sampler uniforms set
     * there.
     */
    private final int[] planeTextures = new int[3];
    private int textureId = -1;
    private int bufferId = -1;
    /**
     * Size of the current target; 0 until the first read, which therefore allocates.
     */
    private int width = 0;
    private int height = 0;
    // stride 가 평면 폭보다 클 때 행을 붙여 담는 버퍼 (GLES2 에는 UNPACK_ROW_LENGTH 가 없다)
    private ByteBuffer packBuffer;

    public void init() {
        program = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformY = GLES20.glGetUniformLocation(program, "textureY");
        uniformU = GLES20.glGetUniformLocation(program, "textureU");
        uniformV = GLES20.glGetUniformLocation(program, "textureV");

        for (int i = 0; i < planeTextures.length; i++) {
            planeTextures[i] = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        int[] fbArray = new int[1];
        GLES20.glGenFramebuffers(1, fbArray, 0);
        bufferId = fbArray[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkNoGLES2Error("YuvByteBufferReader.init");
    }

    /**
     * 프레임을 RGBA 로 그린 텍스처 id 를 돌려준다. 같은 텍스처를 다음 호출이 덮어쓴다.
     */
    public int read(VideoFrame.I420Buffer buffer) {
        int frameWidth = buffer.getWidth();
        int frameHeight = buffer.getHeight();
        int chromaWidth = (frameWidth + 1) / 2;
        int chromaHeight = (frameHeight + 1) / 2;

        resizeIfNeeded(frameWidth, frameHeight);

        // Plane rows are tightly packed bytes, and widths such as an odd chromaWidth of 321 are
        // not multiples of the default alignment of 4, which would skew each row.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(GLES20.GL_TEXTURE0, planeTextures[0], buffer.getDataY(), buffer.getStrideY(), frameWidth, frameHeight);
        // U and V are half size but are sampled with the same coordinates as Y, so each chroma
        // texel covers a 2 x 2 block of pixels.
        upload(GLES20.GL_TEXTURE1, planeTextures[1], buffer.getDataU(), buffer.getStrideU(), chromaWidth, chromaHeight);
        upload(GLES20.GL_TEXTURE2, planeTextures[2], buffer.getDataV(), buffer.getStrideV(), chromaWidth, chromaHeight);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bufferId);
        // The viewport matches the target so each frame pixel gets exactly one fragment.
        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        GLES20.glUseProgram(program);
        GLES20.glUniform1i(uniformY, 0);
        GLES20.glUniform1i(uniformU, 1);
        GLES20.glUniform1i(uniformV, 2);

        FULL_RECTANGLE_BUF.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_BUF);
        GLES20.glEnableVertexAttribArray(attribPosition);
        FULL_RECTANGLE_TEX_BUF.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEX_BUF);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Unbinds units 2 down to 0 so unit 0 is left active after read.
        for (int i = 2; i >= 0; i--) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GlUtil.checkNoGLES2Error("YuvByteBufferReader.read");
        return textureId;
    }

    private void upload(int unit, int texture, ByteBuffer plane, int stride, int planeWidth, int planeHeight) {
        ByteBuffer data = plane;
        // Tight rows upload directly; otherwise only the leading planeWidth bytes of each row are
        // copied, e.g. 640 of every 704 when stride is 704.
        if (stride != planeWidth) {
            int size = planeWidth * planeHeight;
            // packBuffer only grows and is reused by all three planes, which works because
            // glTexImage2D copies the data before returning.
            if (packBuffer == null || packBuffer.capacity() < size) {
                packBuffer = ByteBuffer.allocateDirect(size);
            }
            packBuffer.clear();
            for (int row = 0; row < planeHeight; row++) {
                // A duplicate leaves the frame buffer's own position and limit unchanged.
                ByteBuffer line = plane.duplicate();
                line.position(row * stride);
                line.limit(row * stride + planeWidth);
                packBuffer.put(line);
            }
            // flip sets the limit to the packed size and the position to 0 for the upload.
            packBuffer.flip();
            data = packBuffer;
        }
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // A luminance texture returns each byte in .r, which the shader reads.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, planeWidth, planeHeight, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
    }

    private void resizeIfNeeded(int frameWidth, int frameHeight) {
        if (frameWidth == width && frameHeight == height) return;
        width = frameWidth;
        height = frameHeight;
        allocateTarget(textureId, bufferId, width, height);
    }

    /** Gives the RGBA texture storage of this size and attaches it to the framebuffer (also the dumper's). */
    static void allocateTarget(int textureId, int bufferId, int width, int height) {
        // Leaves unit 0 active and no texture bound; null data allocates storage without pixels,
        // so its content is undefined until drawn.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        // The framebuffer is unbound before the status is checked, so a failure throws without
        // leaving it bound.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer not complete, status: " + status);
        }
    }

    public void dispose() {
        GLES20.glDeleteTextures(planeTextures.length, planeTextures, 0);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{bufferId}, 0);
        GLES20.glDeleteProgram(program);
        // A zeroed size makes the first read after a new init reallocate the target.
        width = 0;
        height = 0;
    }
}
