/*
 * Callback that receives each parsed broadcast as a map keyed by "type".
 */
package com.mibevo.camandchat.receiver;

import java.util.HashMap;

public interface ReceiverEvent {
    void onMyEvent(HashMap data);
}
