/*
 * Streams the camera preview into an external OES texture through a SurfaceTexture and draws it
 * whenever a new frame arrives. CameraRenderer does the work on the GL thread. onSurfaceCreated
 * builds the program, texture and camera. onSurfaceChanged records the view size. onDrawFrame
 * draws to the screen and then, if an encoder is set, draws again into a window surface built on
 * the encoder's input surface. setScaleMode and setVideoEncoder store a volatile field and request
 * a render, and the GL thread applies the change on its next frame. onPause releases the camera
 * before the GL thread pauses.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import com.mibevo.camandchat.encoder.MediaVideoEncoder;
import com.mibevo.camandchat.util.DLog;

import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

import org.webrtc.GlUtil;

/**
 * 앞 카메라 (없으면 첫 카메라) 미리보기를 GL 로 그리는 뷰.
 * 영상 인코더가 있으면 같은 프레임을 인코더의 입력 Surface 에도 그리고 (GL 스레드에서 두 번 그린다)
 * 인코더에 frameAvailableSoon 을 알린다. 영상 크기는 세로 화면 기준 (카메라 회전을 적용한 크기) 이다.
 */
public final class CameraGLView extends GLSurfaceView {
    private static final String DEBUG_TAG = "##CameraGLView";

    /**
     * Values for setScaleMode: STRETCH_FIT lets the preview fill the whole view, and KEEP_ASPECT
     * makes setViewport letterbox it to the video's aspect ratio.
     */
    public static final int SCALE_STRETCH_FIT = 0;
    public static final int SCALE_KEEP_ASPECT = 1;

    /**
     * Target preview size. closestSize picks the supported size whose pixel count is nearest 640 x
     * 480 = 307200.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    // EGL_RECORDABLE_ANDROID: MediaCodec 의 Surface 에 그릴 수 있는 설정
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * uMVPMatrix rotates and mirrors the full-screen quad. uTexMatrix is the SurfaceTexture
     * transform, applied to the texture coordinates before sampling.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * position;\n" +
            "    textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;\n" +
            "}";
    /**
     * Samples the camera's external texture, which requires the GL_OES_EGL_image_external
     * extension and samplerExternalOES instead of sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, textureCoordinate);\n" +
            "}";

    /**
     * A quad drawn as a 4-vertex triangle strip covering clip space -1..1, with matching 0..1
     * texture coordinates. Both draws share these static buffers, so draw rewinds them every time.
     */
    private static final FloatBuffer FULL_RECTANGLE_BUF = GlUtil.createFloatBuffer(new float[] {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    private static final FloatBuffer FULL_RECTANGLE_TEX_BUF = GlUtil.createFloatBuffer(new float[] {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    private final CameraRenderer mRenderer = new CameraRenderer();
    /**
     * Volatile because the setters run on the UI thread while setViewport reads the value on the
     * GL thread.
     */
    private volatile int mScaleMode = SCALE_STRETCH_FIT;
    /**
     * Portrait defaults of 480 x 640, the target preview size swapped. openCamera replaces them
     * with the real preview size once a camera opens.
     */
    private volatile int mVideoWidth = PREVIEW_HEIGHT;
    private volatile int mVideoHeight = PREVIEW_WIDTH;
    private volatile MediaVideoEncoder mVideoEncoder;

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        // The recordable config is chosen here so that switchEncoder can create the encoder
        // surface with the same config ID as this context.
        setEGLConfigChooser(new RecordableConfigChooser());
        setRenderer(mRenderer);
        // Frames are drawn only on requestRender, and onFrameAvailable calls it for each new
        // camera frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onPause() {
        // 카메라를 먼저 놓는다 (GL 컨텍스트는 멈출 때 사라지고, 다시 시작하면 onSurfaceCreated 에서 연다)
        mRenderer.releaseCamera();
        super.onPause();
    }

    public void setScaleMode(int mode) {
        mScaleMode = mode;
        requestRender();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * 녹화할 인코더를 정한다 (null 이면 녹화하지 않는다). 다음에 그리는 프레임부터 적용된다.
     */
    public void setVideoEncoder(MediaVideoEncoder encoder) {
        mVideoEncoder = encoder;
        requestRender();
    }

    /** RGB888 + GLES2 + recordable */
    private static class RecordableConfigChooser implements EGLConfigChooser {
        @Override
        public javax.microedition.khronos.egl.EGLConfig chooseConfig(EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display) {
            // Asks for a single matching config. If none exists it throws instead of falling back
            // to a non-recordable config.
            int[] attribs = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL10.EGL_NONE
            };
            javax.microedition.khronos.egl.EGLConfig[] configs = new javax.microedition.khronos.egl.EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!egl.eglChooseConfig(display, attribs, configs, 1, numConfigs) || numConfigs[0] <= 0) {
                throw new IllegalArgumentException("no recordable EGL config");
            }
            return configs[0];
        }
    }

    /**
     * GL 스레드에서만 불린다 (releaseCamera 제외).
     */
    private final class CameraRenderer implements Renderer, SurfaceTexture.OnFrameAvailableListener {
        private final float[] mTexMatrix = new float[16];
        private final float[] mMvpMatrix = new float[16];
        /**
         * Kept apart from mMvpMatrix so the encoder draw, which skips the mirror, doesn't alter
         * the matrix used for the screen.
         */
        private final float[] mEncoderMvpMatrix = new float[16];
        private int mProgram;
        private int mTexId;
        private SurfaceTexture mSurfaceTexture;
        private Camera mCamera;
        private int mViewWidth;
        private int mViewHeight;
        private boolean mMirror;
        /**
         * Sensor orientation in degrees from CameraInfo. Both draws use it as the rotation about
         * z.
         */
        private int mOrientation;

        /**
         * The encoder that mEncoderSurface was built for. onDrawFrame compares it with
         * mVideoEncoder each frame to detect a change.
         */
        private MediaVideoEncoder mEncoderInUse;
        private EGLDisplay mEglDisplay;
        private EGLSurface mEncoderSurface;

        @Override
        public void onSurfaceCreated(GL10 unused, javax.microedition.khronos.egl.EGLConfig config) {
            mProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            mTexId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            // A SurfaceTexture left over from a lost context is released before a new one wraps
            // the new texture id.
            if (mSurfaceTexture != null) mSurfaceTexture.release();
            mSurfaceTexture = new SurfaceTexture(mTexId);
            mSurfaceTexture.setOnFrameAvailableListener(this);
            Matrix.setIdentityM(mTexMatrix, 0);
            // 예전 컨텍스트의 인코더 Surface 는 새로 만든다
            mEncoderInUse = null;
            mEncoderSurface = null;
            // openCamera first releases any camera still held, then attaches the preview to the
            // SurfaceTexture just created.
            openCamera();
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            mViewWidth = width;
            mViewHeight = height;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Only schedules a draw. updateTexImage must run on the GL thread, so it happens in
            // onDrawFrame.
            requestRender();
        }

        private void openCamera() {
            releaseCamera();
            // Stays 0 when the loop finds no front-facing camera, so the first camera is used.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
            Camera camera = null;
            try {
                camera = Camera.open(cameraId);
                // Reloads info for the chosen id, because without a front camera the loop leaves
                // info holding the last camera it checked.
                Camera.getCameraInfo(cameraId, info);
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = closestSize(params.getSupportedPreviewSizes());
                // size is null only when the supported list is missing or empty; then the camera
                // keeps its default preview size.
                if (size != null) {
                    params.setPreviewSize(size.width, size.height);
                    camera.setParameters(params);
                }
                // Read back from the camera, so the stored size is the one the camera actually
                // uses.
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                mMirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                mOrientation = info.orientation;
                // 세로 화면: 센서가 90/270 도 돌아가 있으면 가로 세로가 바뀐다
                boolean swap = info.orientation % 180 != 0;
                // Example: a 640x480 preview with orientation 90 gives a 480 x 640 video size;
                // with orientation 0 it stays 640 x 480.
                mVideoWidth = swap ? previewSize.height : previewSize.width;
                mVideoHeight = swap ? previewSize.width : previewSize.height;
                camera.setPreviewTexture(mSurfaceTexture);
                camera.startPreview();
                // mCamera is set under the same lock releaseCamera takes, since releaseCamera is
                // also called from onPause on the UI thread.
                synchronized (this) {
                    mCamera = camera;
                }
            } catch (Exception e) {
                DLog.e(DEBUG_TAG, "openCamera : " + e);
                // On failure the opened camera is released and mCamera stays null, so a later
                // releaseCamera has nothing to do.
                if (camera != null) camera.release();
            }
        }

        /**
         * Compares pixel area only, not each side. Example: 720x480 (345600, off by 38400) beats
         * 352x288 (101376, off by 205824). Because the test is strict, a tie keeps the earlier
         * size in the list.
         */
        private Camera.Size closestSize(List<Camera.Size> sizes) {
            Camera.Size best = null;
            if (sizes == null) return null;
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width * size.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)
                        < Math.abs(best.width * best.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)) {
                    best = size;
                }
            }
            return best;
        }

        /**
         * Synchronized with the assignment in openCamera. Once mCamera is null, further calls
         * return at once.
         */
        synchronized void releaseCamera() {
            if (mCamera == null) return;
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            // Latches the newest camera frame into mTexId and reads the transform that belongs to
            // it. Both calls must run on the GL thread before drawing.
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mTexMatrix);

            GLES20.glClearColor(0f, 0f, 0f, 1f);
            // glClear ignores the viewport, so in KEEP_ASPECT mode the bars outside the viewport
            // set below come out black.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            setViewport();
            // 카메라 회전을 되돌리고, 앞 카메라는 거울처럼 보이게 한다
            Matrix.setIdentityM(mMvpMatrix, 0);
            if (mMirror) Matrix.scaleM(mMvpMatrix, 0, -1f, 1f, 1f);
            // scaleM and rotateM both post-multiply, so the quad is rotated first and then
            // mirrored horizontally.
            Matrix.rotateM(mMvpMatrix, 0, mOrientation, 0f, 0f, 1f);
            draw(mMvpMatrix);

            // Read once into a local, so the comparison and switchEncoder see the same value even
            // if setVideoEncoder runs in between.
            MediaVideoEncoder encoder = mVideoEncoder;
            if (encoder != mEncoderInUse) {
                switchEncoder(encoder);
            }
            // mEncoderSurface is null when no encoder is set or its surface could not be created;
            // then only the screen is drawn.
            if (mEncoderSurface != null) {
                drawToEncoder();
            }
        }

        /**
         * Example: a 1080x1920 view with a 480x640 video (aspect 0.75). The view aspect 0.5625 is
         * not greater, so height = 1080 / 0.75 = 1440 and y = (1920 - 1440) / 2 = 240. The
         * letterbox step is skipped until onSurfaceChanged has stored a non-zero size.
         */
        private void setViewport() {
            int x = 0;
            int y = 0;
            int width = mViewWidth;
            int height = mViewHeight;
            if (mScaleMode == SCALE_KEEP_ASPECT && mViewWidth > 0 && mViewHeight > 0) {
                double videoAspect = (double) mVideoWidth / mVideoHeight;
                if ((double) mViewWidth / mViewHeight > videoAspect) {
                    width = (int) (mViewHeight * videoAspect);
                    x = (mViewWidth - width) / 2;
                } else {
                    height = (int) (mViewWidth / videoAspect);
                    y = (mViewHeight - height) / 2;
                }
            }
            GLES20.glViewport(x, y, width, height);
        }

        /**
         * Draws the quad with the given MVP matrix and the shared mTexMatrix, so the encoder draw
         * uses the transform latched for the same frame as the screen draw.
         */
        private void draw(float[] mvpMatrix) {
            GLES20.glUseProgram(mProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexId);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTexture"), 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"), 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
            int position = GLES20.glGetAttribLocation(mProgram, "position");
            int texCoord = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
            // The buffers are rewound because glVertexAttribPointer reads from a buffer's current
            // position.
            FULL_RECTANGLE_BUF.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_BUF);
            GLES20.glEnableVertexAttribArray(position);
            FULL_RECTANGLE_TEX_BUF.position(0);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEX_BUF);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(texCoord);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }

        // 인코더 Surface 를 이 GL 컨텍스트와 같은 설정으로 만든다
        private void switchEncoder(MediaVideoEncoder encoder) {
            // The previous encoder's surface is destroyed first, so at most one encoder surface
            // exists at a time.
            if (mEncoderSurface != null) {
                EGL14.eglDestroySurface(mEglDisplay, mEncoderSurface);
                mEncoderSurface = null;
            }
            mEncoderInUse = encoder;
            // Passing null only turns recording off after the old surface is gone.
            if (encoder == null) return;

            mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            EGLContext context = EGL14.eglGetCurrentContext();
            int[] configId = new int[1];
            // Finds the config ID of the current context and selects exactly that config, so the
            // window surface can be made current with this context in drawToEncoder.
            EGL14.eglQueryContext(mEglDisplay, context, EGL14.EGL_CONFIG_ID, configId, 0);
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            EGL14.eglChooseConfig(mEglDisplay, new int[] {EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                    configs, 0, 1, numConfigs, 0);
            mEncoderSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], encoder.getInputSurface(),
                    new int[] {EGL14.EGL_NONE}, 0);
            // On failure recording stays off. mEncoderInUse already equals encoder, though, so
            // creation is not retried for this encoder on later frames.
            if (mEncoderSurface == null || mEncoderSurface == EGL14.EGL_NO_SURFACE) {
                DLog.e(DEBUG_TAG, "eglCreateWindowSurface : " + EGL14.eglGetError());
                mEncoderSurface = null;
            }
        }

        /**
         * Saves the current draw surface, read surface and context, makes the encoder surface
         * current with the same context, draws, and switches back. If eglMakeCurrent fails, that
         * frame is simply not sent to the encoder.
         */
        private void drawToEncoder() {
            EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGLContext context = EGL14.eglGetCurrentContext();
            if (!EGL14.eglMakeCurrent(mEglDisplay, mEncoderSurface, mEncoderSurface, context)) return;

            // The viewport uses the encoder's own size. The matrix rotates by mOrientation but
            // does not mirror, so the recording is not mirrored the way the preview is.
            GLES20.glViewport(0, 0, mEncoderInUse.getWidth(), mEncoderInUse.getHeight());
            Matrix.setIdentityM(mEncoderMvpMatrix, 0);
            Matrix.rotateM(mEncoderMvpMatrix, 0, mOrientation, 0f, 0f, 1f);
            draw(mEncoderMvpMatrix);
            // Stamps the frame with the camera's timestamp in nanoseconds, so the encoder receives
            // the capture time instead of the draw time.
            EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEncoderSurface, mSurfaceTexture.getTimestamp());
            EGL14.eglSwapBuffers(mEglDisplay, mEncoderSurface);

            // Restores the screen surface before returning, so the swap that GLSurfaceView
            // performs after onDrawFrame goes to the view.
            EGL14.eglMakeCurrent(mEglDisplay, drawSurface, readSurface, context);
            mEncoderInUse.frameAvailableSoon();
        }
    }
}
