/*
 * Turns broadcasts into a map and passes it to the single ReceiverEvent listener given at
 * construction. onReceive reads the intent's action and extras and fills the map with a "type" key
 * for the four actions named by TopApplication. A message or delete broadcast also adds the sender
 * and text, while reload and close carry only their type value. The map then goes to the listener.
 */
package com.mibevo.camandchat.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.DLog;

import java.util.HashMap;

public class MessageReceiver extends BroadcastReceiver {
    private ReceiverEvent mReceiverEvent;
    private Context mContext;
    private TopApplication superApp;

    private static final String DEBUG_TAG = "##MessageReceiver";
    private static final int NOTIFY_1 = 0x1001;

    private NotificationManager mNotiManager = null;

    /**
     * The listener may be null; broadcasts are then still parsed, but nothing receives them.
     */
    public MessageReceiver(ReceiverEvent mReceiverEvent) {
        super();
        this.mReceiverEvent = mReceiverEvent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        superApp = (TopApplication) context.getApplicationContext();
        HashMap<String, Object> data = new HashMap<>();

        String action = intent.getAction();
        Bundle extra = intent.getExtras();
        // When the intent has no extras, the listener is not called at all.
        if (extra == null) return;

        // MSG
        // RELOAD
        // CLOSE
        // DELETE
        DLog.d(DEBUG_TAG, "Action = " + action);
        // An action that matches none of the four branches still reaches the listener, with an
        // empty map.
        if (superApp.MESSAGE_ACTION.equals(action)) {

            String msgUser = (String) extra.get("msgUser");
            String msgText = (String) extra.get("msgText");
            Log.d(DEBUG_TAG, "#### msgUser : " + msgUser);
            Log.d(DEBUG_TAG, "#### msgText : " + msgText);

            data.clear();
            data.put("type", "MSG");
            data.put("msgUser", msgUser);
            data.put("msgText", msgText);

        } else if (superApp.COMMAND_RELOAD_ACTION.equals(action)) {

            // The "reload" extra itself becomes the type, so a missing extra gives a null type.
            // Each of these casts throws ClassCastException if the extra is not a String.
            String cmdReload = (String) extra.get("reload");
            data.clear();
            data.put("type", cmdReload);

        } else if (superApp.COMMAND_CLOSE_ACTION.equals(action)) {
            Log.d(DEBUG_TAG, "================================");
            String cmdClose = (String) extra.get("close");
            data.clear();
            data.put("type", cmdClose);

        } else if (superApp.DELETE_ACTION.equals(action)) {
            String msgUser = (String) extra.get("msgUser");
            String msgText = (String) extra.get("msgText");
            Log.d(DEBUG_TAG, "#### msgUser : " + msgUser);
            Log.d(DEBUG_TAG, "#### msgText : " + msgText);

            data.clear();
            data.put("type", "DELETE");
            data.put("msgUser", msgUser);
            data.put("msgText", msgText);
        }

        if (mReceiverEvent != null) {
            mReceiverEvent.onMyEvent(data);
        }
    }
}
