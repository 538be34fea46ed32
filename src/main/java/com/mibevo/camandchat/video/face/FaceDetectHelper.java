/*
 * Runs Google Play Services face detection on camera frames in a background thread and publishes
 * the results to the FaceVo singleton. onReceiveFrameData offers an I420 buffer into a single slot
 * guarded by mLock, and a frame is retained only when that slot is empty, so frames that arrive
 * while one is pending are dropped. The worker thread started by onStartDetect waits on mLock,
 * converts the pending buffer to an NV21 byte layout and releases it. It then runs the detector
 * outside the lock and writes the face box, the angles and four landmarks. onStopDetect clears
 * isStart and wakes the thread so it exits, then releases the detector.
 */
package com.mibevo.camandchat.video.face;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.mibevo.camandchat.video.vo.FaceVo;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class FaceDetectHelper {
    private static final String DEBUG_TAG = "##FaceDetectHelper";
    private FaceDetector detector;

    private Context mContext;

    /**
     * Monitor for the frame slot mData and for the wake-ups between producer and worker; isStart
     * is volatile so that onStartDetect and onStopDetect can change it without taking the lock.
     */
    private final byte[] mLock = {0};
    private volatile boolean isStart = false;
    /**
     * One-frame slot: non-null means a retained buffer is waiting, and the worker releases it and
     * sets the slot back to null.
     */
    private VideoFrame.I420Buffer mData;
    private Frame outputbmp;
    private int mWidth;
    private int mHeight;
    private ByteBuffer orgBuffer = null;
    private ByteBuffer copyBuffer = null;
    private FaceDetectThread mDetectThread = null;

    public FaceDetectHelper(Context context, int width, int height) {
        mContext = context;
        mWidth = width;
        mHeight = height;
        init();
    }

    private void init() {
        // Prominent-face-only mode with tracking off keeps detection to the main face in each
        // frame; all landmarks are requested because the worker reads the eye, mouth and nose
        // positions.
        detector = new FaceDetector.Builder(mContext)
                .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setProminentFaceOnly(true)
                .setTrackingEnabled(false)
                .setMode(FaceDetector.FAST_MODE)
                .build();
    }

    /**
     * Recreates the detector if a previous onStopDetect released it, and starts a worker only
     * while mDetectThread is null, so repeated calls start just one thread.
     */
    public void onStartDetect() {
        isStart = true;
        if (null == mDetectThread) {
            if (null == detector) {
                init();
            }
            mDetectThread = new FaceDetectThread("FaceDetectThread");
            mDetectThread.setPriority(Thread.MAX_PRIORITY);
            mDetectThread.start();
        }
    }

    /**
     * notifyAll wakes a worker blocked in wait so that it sees isStart false and leaves its loop;
     * join waits at most one second before the detector is released.
     */
    public void onStopDetect() {
        isStart = false;
        synchronized (mLock) {
            mLock.notifyAll();
        }
        if(null !=mDetectThread){
            try {
                mDetectThread.join(1000);
                mDetectThread = null;
                detector.release();
                detector = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * retain keeps the buffer valid after the caller returns, and the worker performs the matching
     * release.
     */
    public void onReceiveFrameData(VideoFrame.I420Buffer data) {
        synchronized (mLock) {
            if (null == this.mData) {
                this.mData = data;
                data.retain();
                mLock.notifyAll();
            }
        }
    }

    /**
     * Sizes the destination as a full Y plane plus interleaved chroma at half the height, rounded
     * up: 640x480 needs 307200 + 240*640 = 460800 bytes. The V plane is passed where I420ToNV12
     * expects U, so chroma is written V first, which is the NV21 order the detector frame is
     * declared with.
     */
    private ByteBuffer renderFrame(VideoFrame.I420Buffer buffer) {
        ByteBuffer mByteBuffer = null;
        int mWidth = buffer.getWidth();
        int mHeight = buffer.getHeight();
        // Y plane plus interleaved chroma plane
        mByteBuffer = ByteBuffer.allocateDirect(mWidth * mHeight + ((mHeight + 1) / 2 * mWidth));

        YuvHelper.I420ToNV12(buffer.getDataY(), buffer.getStrideY(), buffer.getDataV(), buffer.getStrideV(), buffer.getDataU(), buffer.getStrideU(), mByteBuffer, mWidth, mHeight);

        return mByteBuffer;
    }

    class FaceDetectThread extends Thread{

        public FaceDetectThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();
            while (true) {
                synchronized (mLock) {
                    // Only a started helper processes frames; once isStart is false the loop ends
                    // and the thread finishes.
                    if (isStart) {
                        if (null == mData) {
                            try {
                                mLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                            // A wake-up with no frame, such as the one from onStopDetect, goes
                            // back to the top so that isStart is checked again.
                            if (null == mData) {
                                continue;
                            }
                        }
                        // The converted bytes are copied into a second direct buffer and both
                        // buffers are rewound, so the Frame reads from position 0 after the I420
                        // buffer is released below.
                        orgBuffer = renderFrame(mData);
                        copyBuffer = ByteBuffer.allocateDirect(orgBuffer.capacity());
                        ((Buffer) copyBuffer.put(orgBuffer)).rewind();
                        ((Buffer) orgBuffer).rewind();
                        mData.release();
                        mData = null;
                        // The Frame is described with the constructor's width and height, not the
                        // buffer's, so incoming frames are expected to have that size; it is also
                        // marked with a 270-degree rotation.
                        outputbmp = new Frame.Builder().setImageData(copyBuffer, mWidth, mHeight, ImageFormat.NV21).setRotation(Frame.ROTATION_270).build();
                        ((Buffer) copyBuffer).rewind();
                    } else {
                        break;
                    }
                }

                // Detection runs after the lock is released, so onReceiveFrameData can fill the
                // now empty slot with the next frame in the meantime.
                SparseArray<Face> faces = detector.detect(outputbmp);
                // When no face is found only the detected flag is cleared; the position fields
                // keep their last values.
                if (faces.size() <= 0) {
                    // 没有检测到人脸
                    FaceVo.getInstance().setFaceDetect(false);
                }

                for (int i = 0; i < faces.size(); i++) {
                    Face face = faces.valueAt(i);

                    // The center is the top-left position plus half the size: position (100, 50)
                    // with size 200x240 gives (200, 170).
                    float centerX = ((float) (face.getPosition().x)) + ((float) face.getWidth() / 2);
                    float centerY = ((float) (face.getPosition().y)) + ((float) face.getHeight() / 2);

                    float left = face.getPosition().x;
                    float top = face.getPosition().y;
                    float right = face.getPosition().x + face.getWidth();
                    float bottom = face.getPosition().y + face.getHeight();

                    FaceVo.getInstance().setCenterX(centerX);
                    FaceVo.getInstance().setCenterY(centerY);
                    FaceVo.getInstance().setLeft(left);
                    FaceVo.getInstance().setTop(top);
                    FaceVo.getInstance().setRight(right);
                    FaceVo.getInstance().setBottom(bottom);
                    FaceVo.getInstance().setWidth(face.getWidth());
                    FaceVo.getInstance().setHeight(face.getHeight());
                    FaceVo.getInstance().setRotY(face.getEulerY());
                    FaceVo.getInstance().setRotZ(face.getEulerZ());

                    for(Landmark landmark : face.getLandmarks()) {
                        if (landmark.getType() ==  Landmark.LEFT_EYE) {
                            FaceVo.getInstance().setLeftEyeX(landmark.getPosition().x);
                            FaceVo.getInstance().setLeftEyeY(landmark.getPosition().y);
                        }
                        if (landmark.getType() ==  Landmark.RIGHT_EYE) {
                            FaceVo.getInstance().setRightEyeX(landmark.getPosition().x);
                            FaceVo.getInstance().setRightEyeY(landmark.getPosition().y);
                        }

                        if (landmark.getType() ==  Landmark.BOTTOM_MOUTH) {
                            FaceVo.getInstance().setBottomMouthX(landmark.getPosition().x);
                            FaceVo.getInstance().setBottomMouthY(landmark.getPosition().y);
                        }

                        if (landmark.getType() ==  Landmark.NOSE_BASE) {
                            FaceVo.getInstance().setNoseBaseX(landmark.getPosition().x);
                            FaceVo.getInstance().setNoseBaseY(landmark.getPosition().y);
                        }
                    }

                    FaceVo.getInstance().setFaceDetect(true);
                    // The loop stops after the second face, so at most two faces are written, and
                    // the later one's values are the ones left in FaceVo.
                    if (i > 0) {
                        break;
                    }
                }
            }
        }
    }
}
