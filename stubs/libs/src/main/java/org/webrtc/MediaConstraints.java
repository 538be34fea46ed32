/*
 * Stand-in for WebRTC's MediaConstraints (org.webrtc): WebRTC's native engine cannot load here. Key/value pairs, mandatory
 * and optional; the stand-in's connections read "OfferToReceiveAudio" and "OfferToReceiveVideo".
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** The value given for a key, mandatory first, or null. */
    String find(String key) {
        for (List<KeyValuePair> list : java.util.Arrays.asList(mandatory, optional)) {
            for (KeyValuePair pair : list) {
                if (pair.key.equals(key)) return pair.value;
            }
        }
        return null;
    }
}
