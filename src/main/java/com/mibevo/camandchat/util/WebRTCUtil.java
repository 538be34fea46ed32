/*
 * Builds WebRTC MediaConstraints: an empty set for media sources and, for both offer and answer
 * creation, a set that asks to receive the remote side's audio and video.
 */
package com.mibevo.camandchat.util;

import org.webrtc.MediaConstraints;

/**
 * WebRTC 제약 조건: 오디오 소스용, offer/answer 생성용 (상대의 음성과 영상을 받는다)
 */
public class WebRTCUtil {

    public static MediaConstraints mediaStreamConstraints() {
        return new MediaConstraints();
    }

    public static MediaConstraints offerConnectionConstraints() {
        return receiveConstraints();
    }

    public static MediaConstraints answerConnectionConstraints() {
        return receiveConstraints();
    }

    /**
     * A new object on each call, so a caller adding entries to one does not change the other.
     */
    private static MediaConstraints receiveConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return constraints;
    }
}
