package com.mibevo.camandchat.social;

import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.fcm.MyFirebaseMessagingService;
import com.mibevo.camandchat.view.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What one member sends reaches the other's conversation, through the push the server keeps for her. */
public class TwoMembersTest extends SocialTestBase {

    /** FCM's part: the pushes kept for a member, handed to the app's messaging service. */
    private void handOver(String userId) {
        for (Map<String, String> push : server.state().takePushes(userId)) {
            Bundle data = new Bundle();
            data.putString("message", push.get("message"));
            data.putString("sender", push.get("sender"));
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        }
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        pair();
        ChatActivity his = openRoom();
        submit(his.findViewById(R.id.msg_send_input), "안녕 영희");
        waitUntil(() -> !server.state().table("chat_msg").isEmpty());
        his.finish();

        // her device, with its own store: the push arrives, her conversation list shows it unread, she opens it
        switchTo("w1");
        app().mDbManager.deleteAllMsg();
        handOver("w1");
        assertEquals("1", app().mDbManager.getMessageCnt(ROOM));
        messages();
        row(conversations(1), 0).findViewById(R.id.btn_msg_view).performClick();
        ChatActivity hers = openRoom(startedFromHome());
        assertEquals(1, rows(hers));
        assertEquals("안녕 영희", rowText(hers, 0));
        assertEquals("철수", ((TextView) rowView(hers, 0).findViewById(R.id.chat_name_you)).getText().toString());

        submit(hers.findViewById(R.id.msg_send_input), "반가워요 철수");
        waitUntil(() -> server.state().table("chat_msg").size() == 2);
        String toHim = pushes("m1");
        assertTrue(toHim, toHim.contains("반가워요 철수") && toHim.contains("\"from_user_id\":\"w1\""));
    }
}
