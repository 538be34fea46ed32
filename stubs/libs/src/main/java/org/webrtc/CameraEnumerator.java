/*
 * Stand-in for WebRTC's CameraEnumerator (org.webrtc): WebRTC's native engine cannot load here. Lists the device's
 * cameras by name and makes a capturer for one.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
