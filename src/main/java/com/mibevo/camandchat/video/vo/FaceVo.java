/*
 * Holds one shared snapshot of the latest detected face: a detect flag, the face box with its
 * center and size, two rotation angles, and the eye, mouth-bottom and nose-base points. Every
 * caller gets the same object from getInstance. The writer stores each value through its own
 * setter. Each volatile field becomes visible on its own, but they are not published as a group,
 * so a reader on another thread may see some fields from one detection and some from the next.
 * getEyeCenterX and getEyeCenterY compute their result from the two stored eye points instead of
 * storing it.
 */
package com.mibevo.camandchat.video.vo;

/**
 * 가장 최근에 검출된 얼굴 (FaceDetectHelper 가 쓰고, 필터와 스티커가 프레임마다 읽는다).
 * 좌표는 검출기가 받은 회전된 프레임 기준이다.
 */
public class FaceVo {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and never returns
     * null.
     */
    private static final FaceVo instance = new FaceVo();

    /**
     * Starts false and every float starts at 0, so before the first detection a reader sees no
     * face and all-zero coordinates.
     */
    private volatile boolean faceDetect = false;
    private volatile float centerX;
    private volatile float centerY;
    private volatile float left;
    private volatile float top;
    private volatile float right;
    private volatile float bottom;
    private volatile float width;
    private volatile float height;
    private volatile float rotY;
    private volatile float rotZ;
    private volatile float leftEyeX;
    private volatile float leftEyeY;
    private volatile float rightEyeX;
    private volatile float rightEyeY;
    private volatile float bottomMouthX;
    private volatile float bottomMouthY;
    private volatile float noseBaseX;
    private volatile float noseBaseY;

    /**
     * The constructor is private, so the instance above is the only one and every getter and
     * setter works on it.
     */
    private FaceVo() {
    }

    public static FaceVo getInstance() {
        return instance;
    }

    public boolean getFaceDetect() { return faceDetect; }
    public void setFaceDetect(boolean faceDetect) { this.faceDetect = faceDetect; }

    public float getCenterX() { return centerX; }
    public void setCenterX(float centerX) { this.centerX = centerX; }
    public float getCenterY() { return centerY; }
    public void setCenterY(float centerY) { this.centerY = centerY; }

    public void setLeft(float left) { this.left = left; }
    public float getTop() { return top; }
    public void setTop(float top) { this.top = top; }
    public void setRight(float right) { this.right = right; }
    public void setBottom(float bottom) { this.bottom = bottom; }

    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }

    public void setRotY(float rotY) { this.rotY = rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotZ(float rotZ) { this.rotZ = rotZ; }

    public void setLeftEyeX(float leftEyeX) { this.leftEyeX = leftEyeX; }
    public void setLeftEyeY(float leftEyeY) { this.leftEyeY = leftEyeY; }
    public void setRightEyeX(float rightEyeX) { this.rightEyeX = rightEyeX; }
    public void setRightEyeY(float rightEyeY) { this.rightEyeY = rightEyeY; }

    // 두 눈의 가운데
    public float getEyeCenterX() { return (leftEyeX + rightEyeX) / 2; }
    /**
     * Example: left eye y 101 and right eye y 120 give (101 + 120) / 2 = 110.5, because the
     * division is done in float.
     */
    public float getEyeCenterY() { return (leftEyeY + rightEyeY) / 2; }

    public void setBottomMouthX(float bottomMouthX) { this.bottomMouthX = bottomMouthX; }
    public void setBottomMouthY(float bottomMouthY) { this.bottomMouthY = bottomMouthY; }

    public float getNoseBaseX() { return noseBaseX; }
    public void setNoseBaseX(float noseBaseX) { this.noseBaseX = noseBaseX; }
    public float getNoseBaseY() { return noseBaseY; }
    public void setNoseBaseY(float noseBaseY) { this.noseBaseY = noseBaseY; }
}
