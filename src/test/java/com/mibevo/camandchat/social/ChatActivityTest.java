/*
 * Runs ChatActivity under Robolectric against the stub server, as the user would, and checks the
 * results. Most tests build the m1 and w1 pair and room ROOM with pair(), sometimes fill the
 * device store with local(), then open the room with openRoom(), which returns only after the
 * block button has its text. Each test then acts through views, bottom-sheet rows, dialogs or
 * broadcasts. Results are read back from three places: the list adapter's rows, the device store
 * through stored(), and the stub server's tables and queued pushes. Checks that depend on a
 * network answer sit behind waitUntil, because one idle of the main looper does not cover them.
 */
package com.mibevo.camandchat.social;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.ChatActivity;
import com.mibevo.camandchat.view.ChatPhotoViewActivity;
import com.mibevo.camandchat.view.PointCheckActivity;
import com.mibevo.camandchat.view.ReportWriteActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation (ChatActivity), opened as the conversation list opens it. */
public class ChatActivityTest extends SocialTestBase {
    /** Opened from the conversation list: shown from the local store, one day label (with its weekday) per day; read here and on the server. */
    @Test
    public void showsTheStoreByDayAndMarksItRead() throws Exception {
        pair();
        // Two messages fall on one day and one on the next, so the dates of the rows decide where
        // day labels appear.
        local("w1", "m1", "안녕하세요", "2024-03-01 10:00:00");
        local("m1", "w1", "반가워요", "2024-03-01 10:05:00");
        local("w1", "m1", "또 만나요", "2024-03-02 09:00:00");
        // An unread server row for the same room; opening the room must turn its read_yn to Y.
        seed("chat_msg", "message_key", ROOM, "from_user_id", "w1", "to_user_id", "m1", "memo", "또 만나요", "read_yn", "N");
        messages();
        // The room is reached the way a user reaches it: the home's Messages section, then the
        // message button of its only conversation row. startedFromHome hands over the Intent the
        // home started for a result.
        row(conversations(1), 0).findViewById(R.id.btn_msg_view).performClick();
        ChatActivity activity = openRoom(startedFromHome());

        assertEquals(3, rows(activity));
        assertEquals("안녕하세요", rowText(activity, 0));
        assertEquals("반가워요", rowText(activity, 1));
        // 2024-03-01 is a Friday and 2024-03-02 a Saturday, so the labels end in 금 and 토. Row 0 is
        // the first of its day and carries the label. Row 1 shares that day, so its label view is
        // GONE.
        assertEquals("2024-03-01 (금)", ((TextView) rowView(activity, 0).findViewById(R.id.txt_chat_top_day_you)).getText().toString());
        assertEquals(View.GONE, rowView(activity, 1).findViewById(R.id.txt_chat_top_day_view_my).getVisibility());
        assertEquals("2024-03-02 (토)", ((TextView) rowView(activity, 2).findViewById(R.id.txt_chat_top_day_you)).getText().toString());
        // The store's unread count for ROOM comes back as a string; "0" means opening the room
        // marked every local message read.
        assertEquals("0", app().mDbManager.getMessageCnt(ROOM));
        assertEquals("Y", server.state().table("chat_msg").get(0).get("read_yn"));
        assertEquals("영희님과의 채팅 입니다", ((TextView) activity.findViewById(R.id.chat_user_name)).getText().toString());
    }

    @Test
    public void sendsAText() {
        pair();
        ChatActivity activity = openRoom();
        submit(activity.findViewById(R.id.msg_send_input), "오늘 뭐해요?");
        // The send finishes asynchronously, so the wait is on the server table. The text must then
        // be in the list, the device store, the server row and a push queued for w1.
        waitUntil(() -> !server.state().table("chat_msg").isEmpty());

        assertEquals("오늘 뭐해요?", rowText(activity, 0));
        assertEquals("오늘 뭐해요?", stored().get(0).getMemo());
        assertEquals("오늘 뭐해요?", server.state().table("chat_msg").get(0).get("memo"));
        assertTrue(pushes("w1").contains("오늘 뭐해요?"));
    }

    /** The photo picked is sized down, sent in a multipart upload, kept by the server and shown (tap: full view). */
    @Test
    public void sendsAPhoto() throws Exception {
        pair();
        ChatActivity activity = openRoom();
        ((ViewGroup) activity.findViewById(R.id.msg_send_input)).getChildAt(0).performClick();
        // Child 0 of the message input opens a bottom sheet. Its row 1 starts a picker for a
        // result, which must be an ACTION_GET_CONTENT intent.
        tapSheetRow(1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A real 900×600 PNG is written to the cache directory, so the activity has an actual
        // image to scale down and upload.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's answer is fed back with a file Uri, as a gallery would return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil(() -> stored().size() == 1);

        String memo = stored().get(0).getMemo();
        // The stored memo is the [FILE] prefix followed by the thumbnail URL under
        // upload/talk/w1/thum/.
        assertTrue(memo, memo.startsWith("[FILE]http://chat-server.example:8080//upload/talk/w1/thum/thum_"));
        // path is the key the stub server files the upload under: the memo from "upload/" to its
        // end.
        String path = memo.substring(memo.indexOf("upload/"));
        // substring(6) drops the six characters of "[FILE]", leaving the URL that the row itself
        // would load.
        try (InputStream shown = new URL(memo.substring(6)).openStream()) { // the URL as stored, as the row loads it
            assertArrayEquals(server.state().files.get(path), shown.readAllBytes());
        }
        // The push to w1 carries the same upload path.
        assertTrue(pushes("w1").contains(path));
        View row = rowView(activity, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_chat_img_my).getVisibility());
        // Tapping the photo in the row must open the full view, with the bare URL passed as
        // fileName.
        row.findViewById(R.id.txt_chat_img_my).performClick();
        Intent view = nextStarted();
        assertEquals(ChatPhotoViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(memo.substring(6), view.getStringExtra("fileName"));
    }

    /** A man gives stars he has; a gift beyond his points goes to the point check. */
    @Test
    public void manGivesAGiftWithinHisPoints() {
        // m1 starts with 300 points, so the sheet rows fall on both sides of his balance.
        pair("point", 300);
        ChatActivity activity = openRoom();
        activity.findViewById(R.id.btn_plus_gift).performClick();
        // The gift sheet appears only after the screen's own work, hence the wait for a
        // BottomSheet instead of a single idle.
        waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof org.michaelbel.bottomsheet.BottomSheet);
        // Row 3 costs more than 300, so it opens PointCheckActivity with his points (300) and the
        // amount needed (3000) instead of sending.
        tapSheetRow(3);
        Intent check = nextStarted();
        assertEquals(PointCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("300", check.getStringExtra("point"));
        assertEquals("3000", check.getStringExtra("out_point"));

        // Row 0 is a 100-star gift. Its memo is stored with a marker prefix, while the row shows
        // only the text. m1 goes from 300 to 200 points, and w1's user_r becomes 100.
        tapSheetRow(0);
        waitUntil(() -> stored().size() == 1);
        assertEquals("@@##$$|100 별(P)를 선물 했습니다.", stored().get(0).getMemo());
        assertTrue(rowText(activity, 0).endsWith("100 별(P)를 선물 했습니다."));
        assertEquals(200, points("m1"));
        assertEquals(100L, server.state().user("w1").get("user_r"));
    }

    @Test
    public void womenCannotGiveGifts() {
        loginAs("w2", "수진", "여");
        member("w1", "영희", "여");
        ChatActivity activity = openRoom();
        // With a woman logged in, the gift button is hidden and the star chat button shown in its
        // place.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_plus_gift).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_star_chat).getVisibility());
    }

    /** Block: the button turns to unblock and the input hides; unblock brings both back. */
    @Test
    public void blocksAndUnblocks() {
        pair();
        ChatActivity activity = openRoom();
        TextView button = activity.findViewById(R.id.chat_black_btn);
        assertEquals("차단", button.getText().toString());
        button.performClick();
        // The label changes only when the server answers, so the wait is on the button text. The
        // black_list row then names m1 as the one who blocked.
        waitUntil(() -> "차단해제".equals(button.getText().toString()));
        assertEquals("차단 완료!!", ShadowToast.getTextOfLatestToast());
        assertEquals("m1", server.state().table("black_list").get(0).get("user_id"));
        assertEquals(View.GONE, activity.findViewById(R.id.msg_send_input).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_block_text).getVisibility());

        // Tapping again unblocks: the server row goes and the message input is visible again.
        button.performClick();
        waitUntil(() -> "차단".equals(button.getText().toString()));
        assertTrue(server.state().table("black_list").isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_send_input).getVisibility());
    }

    /** Two requests in flight (block, then a message sent before its answer): each answer reaches its own code. */
    @Test
    public void aBlockAnsweredAfterAMessageStillShows() {
        pair();
        ChatActivity activity = openRoom();
        TextView button = activity.findViewById(R.id.chat_black_btn);
        // The block request goes out, and a message follows before its answer. Once both server
        // rows exist, the button must still turn to 차단해제, so the block's answer reached the block
        // code and not the message's.
        button.performClick();
        submit(activity.findViewById(R.id.msg_send_input), "잘 있어요");
        waitUntil(() -> !server.state().table("chat_msg").isEmpty() && !server.state().table("black_list").isEmpty());
        waitUntil(() -> "차단해제".equals(button.getText().toString()));
    }

    /** When she has blocked me, the screen says so and sends nothing. */
    @Test
    public void aMemberWhoBlockedMeGetsNothing() {
        pair();
        // w1 has blocked m1, so the room opens already knowing it.
        seed("black_list", "user_id", "w1", "black_user_id", "m1");
        ChatActivity activity = openRoom();
        submit(activity.findViewById(R.id.msg_send_input), "안녕");
        // The refusal is checked straight after submit's idle: no row is added and no chat_msg
        // reaches the server.
        assertEquals("상대가 차단 했습니다!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(activity));
        assertTrue(server.state().table("chat_msg").isEmpty());
    }

    @Test
    public void addsToFavourites() {
        pair();
        ChatActivity activity = openRoom();
        ((ViewGroup) activity.findViewById(R.id.msg_send_input)).getChildAt(0).performClick();
        // Sheet row 0 adds w1 to m1's favourites, as a my_friend row with my_id m1 and to_user_id
        // w1.
        tapSheetRow(0);
        waitUntil(() -> "찜등록완료!!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> friend = server.state().table("my_friend").get(0);
        assertEquals("m1", friend.get("my_id"));
        assertEquals("w1", friend.get("to_user_id"));
    }

    @Test
    public void startsAVideoCall() {
        pair();
        ChatActivity activity = openRoom();
        // The camera button starts CamCallActivity for w1 and finishes the chat screen.
        activity.findViewById(R.id.btn_send_cam).performClick();
        Intent call = nextStarted();
        assertEquals(CamCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("w1", call.getStringExtra("to_user_id"));
        assertEquals("영희", call.getStringExtra("to_user_name"));
        assertTrue(activity.isFinishing());
    }

    /** A row that showed a call request or a photo, reused as the list reuses rows, shows only its new message. */
    @Test
    public void aReusedRowKeepsNothingOfItsLastMessage() {
        pair();
        // Four kinds of row in order: a call request, plain text, a photo and a star chat request.
        local("w1", "m1", "[CAM_TALK]저와 영상 채팅 해요 ^^", "2024-03-01 10:00:00");
        local("w1", "m1", "안녕하세요", "2024-03-01 10:01:00");
        local("w1", "m1", "[FILE]http://chat-server.example:8080/upload/talk/w1/a.jpg", "2024-03-01 10:02:00");
        local("w1", "m1", "[@#$]별채팅신청|w1|20", "2024-03-01 10:03:00");
        ChatActivity activity = openRoom();
        ListView list = activity.findViewById(R.id.chat_list);

        // The call-request row is passed back as convertView for the text. Tapping its text must
        // start nothing and finish nothing, so the call handler must not survive the reuse.
        View row = list.getAdapter().getView(1, rowView(activity, 0), list);
        row.findViewById(R.id.txt_chat_msg_you).performClick();
        assertEquals(null, nextStarted());
        assertFalse(activity.isFinishing());

        // The photo row is reused for the star request: the text view must show again and the
        // image view must be hidden.
        row = list.getAdapter().getView(3, rowView(activity, 2), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_chat_msg_you).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.txt_chat_img_you).getVisibility());
    }

    @Test
    public void sameSexCannotCall() {
        loginAs("m2", "영수", "남");
        member("m3", "민수", "남");
        // Both members are men; openRoom gets m3's extras directly, so pair() is not used.
        ChatActivity activity = openRoom("m3", "민수", "남", "0", "m3");
        activity.findViewById(R.id.btn_send_cam).performClick();
        assertEquals("같은 성별은 영상채팅이 불가능 합니다!!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reports() {
        pair();
        ChatActivity activity = openRoom();
        ((ViewGroup) activity.findViewById(R.id.msg_send_input)).getChildAt(0).performClick();
        // Sheet row 2 opens ReportWriteActivity for w1 and finishes the chat screen.
        tapSheetRow(2);
        Intent report = nextStarted();
        assertEquals(ReportWriteActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("w1", report.getStringExtra("to_user_id"));
        assertTrue(activity.isFinishing());
    }

    /** Deleted for both: the server room and my store go, she is told (MSG_DEL), the list is told to reload. */
    @Test
    public void deletesTheConversation() {
        pair();
        local("w1", "m1", "안녕하세요", "2024-03-01 10:00:00");
        ChatActivity activity = openRoom();
        activity.findViewById(R.id.all_delete_btn).performClick();
        // The delete asks for confirmation first; only the positive button goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);

        assertEquals("모든 대화가 삭제됨!!", ShadowToast.getTextOfLatestToast());
        // RESULT_OK with result "msg_delete" is what tells the conversation list to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("msg_delete", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(stored().isEmpty());
        assertTrue(server.state().table("message").isEmpty());
        assertTrue(pushes("w1").contains("MSG_DEL"));
    }

    /** Live events as the push service broadcasts them: her message shows, another room's only says so, a delete closes. */
    @Test
    public void incomingMessagesArriveLive() {
        pair();
        ChatActivity activity = openRoom();
        // The broadcasts carry the action the push service uses; msgUser decides which room an
        // event belongs to.
        activity.sendBroadcast(new Intent("com.opendailylife.live.MESSAGE").putExtra("msgUser", "w1").putExtra("msgText", "지금 뭐해요"));
        waitUntil(() -> rows(activity) == 1);
        assertEquals("지금 뭐해요", rowText(activity, 0));

        activity.sendBroadcast(new Intent("com.opendailylife.live.MESSAGE").putExtra("msgUser", "w9").putExtra("msgText", "다른 방"));
        // A message from w9 belongs to another room. After an idle the list still has one row.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, rows(activity));

        // A DELETE from w1 closes the screen, with a toast saying the other side deleted the
        // conversation.
        activity.sendBroadcast(new Intent("com.opendailylife.live.DELETE").putExtra("msgUser", "w1").putExtra("msgText", "delete"));
        waitUntil(activity::isFinishing);
        assertEquals("상대방이 대화를 삭제했습니다!!", ShadowToast.getTextOfLatestToast());
    }
}
