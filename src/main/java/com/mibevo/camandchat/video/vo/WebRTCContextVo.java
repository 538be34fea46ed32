/*
 * Keeps one mutable FrameInfo that updateFrameInfo overwrites in place. getFrameInfo returns that
 * same object every time, so a caller holding it sees later updates instead of a fixed copy.
 */
package com.mibevo.camandchat.video.vo;

/**
 * 필터 파이프라인이 지금 처리하는 프레임의 정보 (WebRTCProxy 가 프레임마다 갱신한다).
 */
public class WebRTCContextVo {
    private final FrameInfo frameInfo = new FrameInfo();

    public void updateFrameInfo(int width, int height, int rotation, long timestampNs) {
        frameInfo.width = width;
        frameInfo.height = height;
        frameInfo.rotation = rotation;
        frameInfo.timestampNs = timestampNs;
    }

    public FrameInfo getFrameInfo() {
        return frameInfo;
    }

    public static class FrameInfo {
        private int width;
        private int height;
        private int rotation;
        private long timestampNs;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
