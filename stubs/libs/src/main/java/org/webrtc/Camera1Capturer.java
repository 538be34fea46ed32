/*
 * Stand-in for WebRTC's Camera1Capturer (org.webrtc): WebRTC's native engine cannot load here. Opens the named camera
 * with android.hardware.Camera, takes its NV21 preview frames into callback buffers and hands each one, as an I420
 * frame, to the observer on the SurfaceTextureHelper's thread. Frames are always byte buffers here (no texture capture).
 */
package org.webrtc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Unlike WebRTC's capturer, this one never tells the events handler of camera opening, first
 * frames, errors or closing.
 */
public class Camera1Capturer implements CameraVideoCapturer {
    private static final int BUFFER_COUNT = 3;

    private final CameraEventsHandler eventsHandler;
    private final boolean captureToTexture;
    private int cameraId;
    private Handler handler;
    private CapturerObserver observer;
    private Camera camera;
    private int rotation;
    private int width;
    private int height;
    private boolean started;

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        // Names must be plain integer indices here; WebRTC's Camera1Enumerator gives descriptive
        // names, which this parse would reject.
        this.cameraId = Integer.parseInt(cameraName);
        this.eventsHandler = eventsHandler;
        this.captureToTexture = captureToTexture;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.handler = surfaceTextureHelper.getHandler();
        this.observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("Camera1Capturer is not initialized.");
        this.width = width;
        this.height = height;
        started = true;
        handler.post(this::openCamera);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (!started) return;
        started = false;
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
            closeCamera();
            observer.onCapturerStopped();
        });
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        handler.post(() -> {
            int count = Camera.getNumberOfCameras();
            // With fewer than two cameras the switch is dropped silently; WebRTC reports an error
            // to the switch handler, which this stub never calls.
            if (count < 2) return;
            cameraId = (cameraId + 1) % count;
            if (camera != null) {
                closeCamera();
                openCamera();
            }
        });
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void openCamera() {
        if (!started) return;
        try {
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // Frames are turned by the sensor orientation alone; WebRTC also adds the device's
            // current rotation.
            rotation = info.orientation;
            Camera.Parameters parameters = camera.getParameters();
            // The size is set exactly as asked, so a size the camera lacks ends in
            // onCapturerStarted(false); WebRTC picks the closest supported size.
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            int frameSize = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
            for (int i = 0; i < BUFFER_COUNT; i++) {
                camera.addCallbackBuffer(new byte[frameSize]);
            }
            camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
            camera.startPreview();
            observer.onCapturerStarted(true);
        } catch (RuntimeException e) {
            closeCamera();
            observer.onCapturerStarted(false);
        }
    }

    private void closeCamera() {
        if (camera == null) return;
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void onPreviewFrame(final byte[] data, final Camera from) {
        final long timestampNs = TimeUnit.MILLISECONDS.toNanos(android.os.SystemClock.elapsedRealtime());
        handler.post(() -> {
            if (from != camera) return;
            VideoFrame frame = new VideoFrame(nv21ToI420(data, width, height), rotation, timestampNs);
            observer.onFrameCaptured(frame);
            frame.release();
            from.addCallbackBuffer(data);
        });
    }

    /** An I420 picture in direct buffers, made from an NV21 camera frame. */
    private static VideoFrame.I420Buffer nv21ToI420(byte[] nv21, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chroma = chromaWidth * ((height + 1) / 2);
        ByteBuffer dataY = ByteBuffer.allocateDirect(width * height);
        ByteBuffer dataU = ByteBuffer.allocateDirect(chroma);
        ByteBuffer dataV = ByteBuffer.allocateDirect(chroma);
        dataY.put(nv21, 0, width * height).rewind();
        for (int i = 0, at = width * height; i < chroma; i++, at += 2) {
            dataV.put(i, nv21[at]);
            dataU.put(i, nv21[at + 1]);
        }
        return JavaI420Buffer.wrap(width, height, dataY, width, dataU, chromaWidth, dataV, chromaWidth, null);
    }
}
