/*
 * Tests the call card that CamCallActivity shows for another member. card() opens the screen with
 * the member's id and name, then waits until the latest dialog holds the "영상" button, meaning the
 * profile reply has been built into the card. Each test seeds prices, members and server tables
 * first, opens the card, presses a call button and checks the started intent, the pushes queued on
 * the server and the caller's point balance.
 */
package com.mibevo.camandchat.calls;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.PhoneActivity;
import com.mibevo.camandchat.view.PointCheckActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CallCardTest extends CallsTestBase {

    /**
     * Kept by card() so a test can read the screen's private isBlackList field.
     */
    private CamCallActivity screen;

    /** Opens a member's call card, as the lists and profiles do, and waits for the profile to show. */
    private Dialog card(String userId, String name) {
        screen = open(CamCallActivity.class, new Intent().putExtra("to_user_id", userId).putExtra("to_user_name", name));
        waitUntil(() -> latestDialog() != null && findText(latestDialog().getWindow().getDecorView(), "영상") != null);
        return latestDialog();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void theCardShowsTheMemberAndAVoiceCallIsRequested() {
        prices(100, 100, 50, 80, 80, 40, 100);
        logIn("m1", "Bob", "남", 1000);
        member("w1", "Anna", "여", "user_age", "20대", "good_cnt", 3, "user_score", 3.5);
        // Map.of is immutable, so the row is copied into a HashMap the server can change.
        server.state().table("img_talk").add(new java.util.HashMap<>(java.util.Map.of(
                "seq", 7, "user_id", "w1", "contents", "반가워요 hi 카톡", "file_name", "a.jpg")));

        Dialog card = card("w1", "Anna");
        assertTrue(((TextView) findText(card.getWindow().getDecorView(), "영상")).isShown());
        assertTrue(findText(card.getWindow().getDecorView(), "영상").getHeight() > 0); // the whole card is laid out
        // The last two words of the talk text are shown masked as asterisks.
        assertEquals("반가워요 ** **", ((TextView) card.findViewById(R.id.cam_talk_content)).getText().toString());
        assertEquals(3.5f, ((RatingBar) card.findViewById(R.id.cam_talk_score)).getRating(), 0.01);
        assertEquals("영상 음성 채팅 신청시 100 포인트가 차감 됩니다.",
                ((TextView) card.findViewById(R.id.cam_talk_notice1)).getText().toString());
        assertTrue(showsText(card.getWindow().getDecorView(), "Anna, 20대, \uD83D\uDC97 3"));

        clickText(card.getWindow().getDecorView(), "음성");
        Intent phone = waitForStarted();
        assertEquals(PhoneActivity.class.getName(), phone.getComponent().getClassName());
        assertEquals("Offer", phone.getStringExtra("cam_type"));
        // my_point carries the caller's balance after the charge: 1000 before, 920 after, a
        // difference of 80.
        assertEquals("920", phone.getStringExtra("my_point"));
        assertEquals("3", phone.getStringExtra("to_user_good_cnt"));
        assertEquals("20대", phone.getStringExtra("to_user_age"));
        // The picture URL is built from w1's upload folder, the thum folder and "crop_" in front
        // of the stored file name a.jpg.
        assertEquals("http://camchat.example:8080/upload/talk/w1/thum/crop_a.jpg", phone.getStringExtra("to_user_image"));
        assertTrue(phone.getStringExtra("room_key").startsWith("PHONE_"));
        // The callee is told of the call by a push whose message has msg_cmd PHONE.
        assertTrue(server.state().takePushes("w1").get(0).get("message").contains("\"msg_cmd\":\"PHONE\""));
        assertEquals(920, point("m1"));
    }

    @Test
    public void aManWithTooFewPointsIsSentToBuyThem() {
        prices(100, 100, 50, 80, 80, 40, 100);
        logIn("m1", "Bob", "남", 150);
        member("w1", "Anna", "여");

        clickText(card("w1", "Anna").getWindow().getDecorView(), "영상");
        Intent check = waitForStarted();
        assertEquals(PointCheckActivity.class.getName(), check.getComponent().getClassName());
        // point is his balance and out_point the amount needed. With no push queued and the
        // balance left at 150, nothing was charged or sent.
        assertEquals("150", check.getStringExtra("point"));
        assertEquals("200", check.getStringExtra("out_point"));
        assertTrue(server.state().takePushes("w1").isEmpty());
        assertEquals(150, point("m1"));
    }

    /** Backed out of before the profile comes back: the late answer shows no card on the closed screen. */
    @Test
    public void backedOutBeforeTheProfileArrives() throws Exception {
        logIn("m1", "Bob", "남", 1000);
        member("w1", "Anna", "여");
        closedBeforeTheReplies(CamCallActivity.class, new Intent().putExtra("to_user_id", "w1").putExtra("to_user_name", "Anna"));
        assertNull(latestDialog());
    }

    @Test
    public void aBlockedMemberIsToldAndNotPutThrough() {
        prices(100, 100, 50, 80, 80, 40, 100);
        logIn("w2", "Cara", "여", 0);
        member("m2", "Dan", "남");
        // The row says m2 has blocked w2, so Cara is the caller who has been blocked.
        server.state().table("black_list").add(new java.util.HashMap<>(java.util.Map.of("seq", 1, "user_id", "m2",
                "black_user_id", "w2", "reg_date", "2024-01-01 00:00:00")));

        Dialog card = card("m2", "Dan");
        // Waits for the screen's own block check to finish, so the click is handled as from a
        // blocked caller.
        waitUntil(() -> ReflectionHelpers.<Boolean>getField(screen, "isBlackList"));
        clickText(card.getWindow().getDecorView(), "영상");
        assertTrue(ShadowToast.showedToast("상대가 차단 했습니다!!"));
        Dialog progress = latestDialog();
        // The progress dialog shown on the click must close before the checks that nothing else
        // happened.
        waitUntil(() -> !progress.isShowing());
        assertNull(nextStarted());
        assertTrue(server.state().takePushes("m2").isEmpty());
        // No vc_call row at all shows the call was never registered.
        assertTrue(server.state().find("vc_call", r -> true).isEmpty());
    }
}
