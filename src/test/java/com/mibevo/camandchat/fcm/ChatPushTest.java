/*
 * Tests the chat side of the push service. A new token reaches the server only when a member id is
 * set. A message from another member is kept on the device as a message row, posted as
 * notification 4097 with the sender's photo, and counted in the badge and the menu. With the chat
 * open, the message appears live in the list instead. Deleting a conversation removes the kept
 * messages and closes the chat. The push setting decides whether a notification is shown and
 * whether it has sound or vibration.
 */
package com.mibevo.camandchat.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.ChatActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatPushTest extends PushTestBase {

    /** The app gets its token: it reaches the server, and the push the server then keeps for the member reaches the app. */
    @Test
    public void aNewTokenReachesTheServer() throws Exception {
        logIn("m1", "Bob", "남");
        member("w1", "Anna", "여");
        // The service is created and onNewToken is called directly, as Firebase would call it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-m1");
        assertEquals("token-m1", server.state().user("m1").get("fcm_token"));

        postAs("api/talk/messageWrite.do", "from_user_id", "w1", "to_user_id", "m1", "to_user_name", "Bob", "memo", "hi");
        assertEquals(1, deliverPushes("m1"));
        waitForNotification(4097);
    }

    /** Before the member id is known nothing is sent. */
    @Test
    public void noTokenIsSentWithoutAMember() {
        member("m1", "Bob", "남");
        // An empty id counts as no member, so the token is dropped.
        app().myUserId = "";
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-x");
        assertNull(server.state().user("m1").get("fcm_token"));
    }

    /**
     * Anna writes while Bob looks at another section: a notification with her photo and the menu's unread count; the
     * notification opens the messages, her row the chat, where her next message shows at once.
     */
    @Test
    public void aChatMessageNotifiesThenShowsLiveInTheOpenChat() throws Exception {
        // The controller is kept so that the tapped intent can later go to this same HomeActivity
        // through newIntent.
        ActivityController<HomeActivity> controller = loginToHome("Bob", "남");
        HomeActivity home = controller.get();
        String me = app().myUserId;
        member("w1", "Anna", "여", "user_img", "anna.png");
        // The sender's thumbnail is served from upload/talk/<id>/thum/ with a crop_ prefix on her
        // user_img.
        server.state().files.put("upload/talk/w1/thum/crop_anna.png", png(60, 40));

        postAs("api/talk/messageWrite.do", "from_user_id", "w1", "to_user_id", me, "to_user_name", "Bob", "memo", "안녕하세요");
        deliverPushes(me);
        Notification notification = waitForNotification(4097);
        assertEquals("신규 메세지가 있습니다", notification.extras.getString(Notification.EXTRA_TITLE));
        Icon avatar = notification.getLargeIcon();
        // The 60 x 40 thumbnail yields a 40 x 40 icon, a square the size of the shorter side.
        assertEquals(40, avatar.getBitmap().getWidth());
        assertEquals(40, avatar.getBitmap().getHeight());
        // key is the conversation's seq; stored(key) lists the messages kept on the device for it,
        // oldest first.
        String key = server.state().table("message").get(0).get("seq").toString();
        assertEquals("안녕하세요", stored(key).get(0).getMemo());
        assertEquals("N", stored(key).get(0).getRead_yn());
        assertEquals(1, app().iconBadgeCount);
        NavigationView nav = home.findViewById(R.id.home_nav);
        // The unread count is shown as text in the message menu item's action view.
        assertEquals("1", ((TextView) nav.getMenu().findItem(R.id.nav_message).getActionView()).getText().toString());

        Intent tapped = tap(notification);
        assertEquals("TALK_NOTI", tapped.getStringExtra("mode"));
        // newIntent hands the tap to the running home screen, which switches its toolbar title to
        // the message section.
        controller.newIntent(tapped);
        assertEquals(nav.getMenu().findItem(R.id.nav_message).getTitle(), ((Toolbar) home.findViewById(R.id.home_toolbar)).getTitle());
        // The message list and its first row are built after the section switch, so the test waits
        // for both before clicking.
        waitUntil(() -> home.<RecyclerView>findViewById(R.id.message_rv) != null
                && home.<RecyclerView>findViewById(R.id.message_rv).findViewHolderForAdapterPosition(0) != null);
        home.<RecyclerView>findViewById(R.id.message_rv).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.btn_msg_view).performClick();
        ChatActivity chat = open(ChatActivity.class, waitForStarted());
        onScreen(chat);

        // message_key ties this reply to the same conversation.
        postAs("api/talk/insertChatMsg.do", "message_key", key, "from_user_id", "w1", "to_user_id", me,
                "point_user_id", me, "out_chat_point", "0", "memo", "반가워요");
        deliverPushes(me);
        ListView list = chat.findViewById(R.id.chat_list);
        // Two rows: the first message, loaded when the chat opened, and the live one.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("반가워요", ((ChatMsgVo) list.getAdapter().getItem(1)).getMemo());
        assertEquals("Y", stored(key).get(1).getRead_yn());
        // The live message is marked read and posts nothing, so only the first notification
        // remains.
        assertEquals(1, notificationManager().size());
    }

    /** Anna deletes the conversation: it leaves Bob's phone and his open chat with her closes. */
    @Test
    public void aDeletedConversationLeavesThePhoneAndClosesTheChat() throws Exception {
        logIn("m1", "Bob", "남");
        member("w1", "Anna", "여");
        postAs("api/talk/messageWrite.do", "from_user_id", "w1", "to_user_id", "m1", "to_user_name", "Bob", "memo", "hi");
        deliverPushes("m1");
        waitForNotification(4097);
        String key = server.state().table("message").get(0).get("seq").toString();
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("seq", key).putExtra("mode", "M")
                .putExtra("to_user_id", "w1").putExtra("to_user_name", "Anna").putExtra("to_user_sex", "여")
                .putExtra("fileName", "").putExtra("user_bbs_point", "0").putExtra("point_user_id", "m1"));
        onScreen(chat);
        // The chat holds one kept message before the deletion.
        assertEquals(1, stored(key).size());

        postAs("api/talk/messageDelete.do", "seq", key, "to_user_id", "m1");
        assertEquals(1, deliverPushes("m1"));
        // The deletion push removes the conversation's kept messages before the chat closes.
        assertTrue(stored(key).isEmpty());
        waitUntil(chat::isFinishing);
        assertEquals("상대방이 대화를 삭제했습니다!!", ShadowToast.getTextOfLatestToast());
    }

    /** With notifications off a message is still kept, but nothing is shown or counted. */
    @Test
    public void noNotificationWhenTheMemberTurnedThemOff() throws Exception {
        logIn("m1", "Bob", "남");
        member("w1", "Anna", "여");
        pushSetting("N");
        postAs("api/talk/messageWrite.do", "from_user_id", "w1", "to_user_id", "m1", "to_user_name", "Bob", "memo", "hi");
        deliverPushes("m1");
        String key = server.state().table("message").get(0).get("seq").toString();
        assertEquals("hi", stored(key).get(0).getMemo());
        assertEquals(0, notificationManager().size());
        assertEquals(0, app().iconBadgeCount);
    }

    /** A: sound and vibration, S: sound, V: vibration, M: silent (and "" counts as A). */
    @Test
    public void theNotificationFollowsTheSetting() throws Exception {
        logIn("m1", "Bob", "남");
        member("w1", "Anna", "여");
        // Each case is the setting code, then the expected sound marker and vibrate marker; null
        // means that one must be absent.
        String[][] cases = {{"", "sound", "vibrate"}, {"S", "sound", null}, {"V", null, "vibrate"}, {"M", null, null}};
        for (String[] c : cases) {
            pushSetting(c[0]);
            // Clears the previous case's notification so that each case inspects a fresh one.
            app().getSystemService(NotificationManager.class).cancelAll();
            postAs("api/talk/messageWrite.do", "from_user_id", "w1", "to_user_id", "m1", "to_user_name", "Bob", "memo", c[0]);
            deliverPushes("m1");
            Notification notification = waitForNotification(4097);
            // The setting code is the assertion message, which names the failing case.
            assertEquals(c[0], c[1] != null, notification.sound != null);
            assertEquals(c[0], c[2] != null, notification.vibrate != null);
        }
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes, to be served as a photo.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
