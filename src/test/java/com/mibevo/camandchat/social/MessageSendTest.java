/*
 * Checks the first message a member sends to another through MessageSendActivity, reached from the
 * other's profile. The helper write() opens the profile, waits until it has loaded, taps its chat
 * button, waits until the send screen has loaded points, then types into the write dialog and taps
 * 전송. The tests then read the outcome for three callers: a man who can pay, a man short of points,
 * and a member the recipient has blocked.
 */
package com.mibevo.camandchat.social;

import android.content.Intent;
import android.widget.EditText;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.MessageSendActivity;
import com.mibevo.camandchat.view.PointCheckActivity;
import com.mibevo.camandchat.view.UserProfileActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.preference.PowerPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A first message to a member (MessageSendActivity, from her profile). */
public class MessageSendTest extends SocialTestBase {

    /** Writes from her profile (opened as the ranking opens it). */
    private MessageSendActivity write(String text) {
        // The profile opens with the extras the ranking passes. The action bar title shows the
        // name and age once the profile has loaded.
        Intent intent = new Intent(app(), UserProfileActivity.class);
        intent.putExtra("user_id", "w1");
        intent.putExtra("img_type", "profile");
        UserProfileActivity profile = open(UserProfileActivity.class, intent);
        waitUntil(() -> "영희, 30대".equals(String.valueOf(profile.getSupportActionBar().getTitle())));
        profile.findViewById(R.id.user_profile_chat).performClick();
        MessageSendActivity activity = open(MessageSendActivity.class, nextStarted());
        // point is a private field that is still null until the screen loads the sender's points;
        // the write dialog is used only after that.
        waitUntil(() -> ReflectionHelpers.getField(activity, "point") != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.msg_write_str)).setText(text);
        tapDialogText("전송");
        return activity;
    }

    @Test
    public void manPaysAndTheMessageOpensARoom() {
        loginAs("m1", "철수", "남", "point", 100);
        member("w1", "영희", "여");
        MessageSendActivity activity = write("안녕하세요 반가워요");
        waitUntil(activity::isFinishing);
        assertEquals("쪽지 전송 완료", ShadowToast.getTextOfLatestToast());

        // The message costs 30 points, so 100 becomes 70.
        assertEquals(70, points("m1"));
        Map<String, Object> room = server.state().table("message").get(0);
        assertEquals("안녕하세요 반가워요", room.get("memo"));
        HashMap<String, String> key = new HashMap<>();
        key.put("message_key", room.get("seq").toString());
        // The device store keys the new message by the seq of the server room that was created,
        // and stores it with type 1.
        ArrayList<ChatMsgVo> stored = app().mDbManager.getMessageList(key);
        assertEquals(1, stored.size());
        assertEquals("안녕하세요 반가워요", stored.get(0).getMemo());
        assertEquals(1, stored.get(0).getType());
        // The last text sent is also kept in the default preferences under myEndMsg.
        assertEquals("안녕하세요 반가워요", PowerPreference.getDefaultFile().getString("myEndMsg"));
        List<Map<String, String>> pushes = server.state().takePushes("w1");
        // The push to w1 is JSON carrying msg_cmd CHAT.
        assertTrue(pushes.get(0).get("message").contains("\"msg_cmd\":\"CHAT\""));
    }

    @Test
    public void manShortOfPointsIsSentToThePointCheck() {
        loginAs("m1", "철수", "남", "point", 10);
        member("w1", "영희", "여");
        MessageSendActivity activity = write("안녕하세요");
        // With 10 points against a price of 30, the point check is opened with both numbers, the
        // send screen finishes and no room is created.
        Intent check = waitForStarted();
        assertEquals(PointCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("10", check.getStringExtra("point"));
        assertEquals("30", check.getStringExtra("out_point"));
        assertTrue(activity.isFinishing());
        assertTrue(server.state().table("message").isEmpty());
    }

    @Test
    public void aMemberWhoBlockedMeRefuses() {
        loginAs("w2", "수진", "여");
        member("w1", "영희", "여");
        seed("black_list", "user_id", "w1", "black_user_id", "w2", "reg_date", "2024-01-01 10:00:00");
        MessageSendActivity activity = write("안녕하세요");
        waitUntil(activity::isFinishing);
        // w1 has blocked w2, so the server refuses: the screen finishes with a toast and no room
        // is created.
        assertEquals("차단 상태인 회원 입니다", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().table("message").isEmpty());
    }
}
