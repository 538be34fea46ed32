/*
 * Drives the home screen's message section against the stub server. Conversations are seeded as
 * server rows, and unread messages are stored in the local database. The test then checks row
 * order, unread badges, opening a chat, deleting one conversation and deleting all, plus the two
 * list buttons. Each test logs in through home(), switches section with section() and waits on
 * rows() before reading views, since rows are bound only after layout. Deletions are confirmed
 * through dialogs, so each press is followed by a wait on the resulting toast before the list, the
 * server tables and the pushes are checked.
 */
package com.mibevo.camandchat.home;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.BlockListActivity;
import com.mibevo.camandchat.view.ChatActivity;
import com.mibevo.camandchat.view.FriendListActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My conversations with unread counts; open one, delete one, delete all; friends and blocks. */
public class MessageListTest extends HomeTestBase {

    /**
     * Stores n messages from w1 to me under the given room key, each marked unread, so
     * unread("501", 3) is what later shows as "3" on conversation 501 and on the nav item.
     */
    private void unread(String room, int n) {
        for (int i = 0; i < n; i++) {
            ChatMsgVo vo = new ChatMsgVo();
            vo.setMessage_key(room);
            vo.setFrom_user_id("w1");
            vo.setTo_user_id(app().myUserId);
            vo.setMemo("메시지 " + i);
            // Each message is stamped with the current time, so it counts as recent whenever the
            // test runs.
            vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            vo.setRead_yn("N");
            app().mDbManager.setMessage(vo);
        }
    }

    /**
     * Scans the row's badge group for a BadgeView and returns its text when visible or "" when
     * hidden. It returns null when the group holds no BadgeView, so a hidden badge and a missing
     * one can be told apart.
     */
    private String badge(View row) {
        ViewGroup group = row.findViewById(R.id.btn_badge_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof BadgeView) return child.getVisibility() == View.VISIBLE ? ((TextView) child).getText().toString() : "";
        }
        return null;
    }

    @Test
    public void conversationsOpenedAndDeleted() throws Exception {
        member("w1", "지수", "여");
        member("w2", "민지", "여");
        String me = app().myUserId;
        // Conversation 501 (me to w1, free) has the later up_date and is expected as row 0.
        // Conversation 502 (w2 to me, charged 20) is expected second.
        row("message", "seq", 501, "user_id", me, "to_user_id", "w1", "memo", "안녕하세요", "chat_point", "0",
                "point_user_id", "w1", "mode", "M", "up_date", "2026-03-02 10:00:00");
        row("message", "seq", 502, "user_id", "w2", "to_user_id", me, "memo", "[CAM_TALK]영상 채팅 해요", "chat_point", "20",
                "point_user_id", "w2", "mode", "M", "up_date", "2026-03-01 10:00:00");
        // Three unread messages go on 501 only, so 502's badge is expected empty.
        unread("501", 3);
        HomeActivity home = home("남");
        NavigationView nav = home.findViewById(R.id.home_nav);
        // The nav item's action view shows the unread total before the message section has been
        // opened.
        assertEquals("3", ((TextView) nav.getMenu().findItem(R.id.nav_message).getActionView()).getText().toString());
        section(R.id.nav_message);

        RecyclerView list = rows(R.id.message_rv, 2);
        assertEquals("안녕하세요", text(row(list, 0), R.id.msg_tv_title));
        assertEquals("3", badge(row(list, 0)));
        // The title is expected without the bracketed prefix that starts the stored memo.
        assertEquals("영상 채팅 해요", text(row(list, 1), R.id.msg_tv_title));
        // The badge view is present but hidden for a conversation with no unread messages, hence
        // "" rather than null.
        assertEquals("", badge(row(list, 1)));
        // The charge of 20 is shown with a unit suffix.
        assertEquals("20별", text(row(list, 1), R.id.bbs_message_point));

        row(list, 0).findViewById(R.id.btn_msg_view).performClick();
        ShadowActivity.IntentForResult chat = startedForResult();
        assertEquals(ChatActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(5000, chat.requestCode);
        assertEquals("501", chat.intent.getStringExtra("seq"));
        assertEquals("w1", chat.intent.getStringExtra("to_user_id"));

        // A long press deletes one: gone on the server, and w2's app is told.
        row(list, 1).performLongClick();
        // The single-delete confirmation is a platform AlertDialog. press() waits on the main
        // looper so its listener has run.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Waiting on the toast ensures the server call has finished before the list and table are
        // read.
        waitUntil(() -> "선택한 대화가 삭제됨!!".equals(ShadowToast.getTextOfLatestToast()));
        rows(R.id.message_rv, 1);
        assertEquals(1, server.state().table("message").size());
        // The other party of the deleted conversation gets a push whose JSON carries the delete
        // command and my id as its to_user_id.
        List<Map<String, String>> pushes = server.state().takePushes("w2");
        assertTrue(pushes.get(0).get("message").contains("\"msg_cmd\":\"MSG_DEL\""));
        assertTrue(pushes.get(0).get("message").contains("\"to_user_id\":\"" + me + "\""));

        // Delete all: the rest goes, here and on the server, and the badge with it.
        home.findViewById(R.id.btn_msg_all_delete).performClick();
        // The delete-all confirmation is found through ShadowDialog, since press() handles both
        // AlertDialog kinds.
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "전체 대화가 삭제됨!!".equals(ShadowToast.getTextOfLatestToast()));
        rows(R.id.message_rv, 0);
        assertEquals(0, server.state().table("message").size());
        // The local unread store is emptied as well, so the count reads "0".
        assertEquals("0", app().mDbManager.getMessageAllCnt());
        // With nothing unread, the nav item's action view is removed rather than showing zero.
        assertNull(nav.getMenu().findItem(R.id.nav_message).getActionView());
        // w1, the other party of the conversation that remained, gets exactly one push.
        assertEquals(1, server.state().takePushes("w1").size());
    }

    @Test
    public void friendsAndBlocks() throws Exception {
        HomeActivity home = home("여");
        section(R.id.nav_message);
        home.findViewById(R.id.btn_my_friend_list).performClick();
        ShadowActivity.IntentForResult friends = startedForResult();
        assertEquals(FriendListActivity.class.getName(), friends.intent.getComponent().getClassName());
        // The friend list is started for a result with request code 1. The block list, below, is
        // started without one.
        assertEquals(1, friends.requestCode);
        home.findViewById(R.id.btn_block_list).performClick();
        assertEquals(BlockListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
