/*
 * Tests the callee's invitation screen for a video call. invited() and invitation() set the
 * prices, create Bob as member m1 and log the tested member in with a sex and a point balance.
 * They then post a video-chat message from m1 to that member, hand over the pushes and wait for
 * CamAnswerActivity to be started. invitation() returns only the started intent, so each test
 * opens the screen its own way: normally, through a lifecycle controller, or closed before the
 * replies. Tests that go through to the call use a Peer for Bob, which sends call_yn and the offer
 * and reads back call_ok and the answer.
 */
package com.mibevo.camandchat.calls;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamActivity;
import com.mibevo.camandchat.view.CamAnswerActivity;
import com.mibevo.camandchat.view.PointCheckActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The callee's side of a video call: the invitation screen that the CAM push opens (through HomeActivity). */
public class AnswerTest extends CallsTestBase {
    /**
     * The room key in both the posted message and Bob's call_yn, so the accepted call and
     * app().ROOM_KEY can be compared with it.
     */
    private static final String ROOM = "CAM_20240101120000_7";

    /**
     * Set by invitation() to the logged-in member's id, and used as the callee id in later
     * messages and queries.
     */
    private String me;

    /**
     * The member (logged in, on the home screen) is asked for a video call by Bob's phone: the CAM push reaches the
     * app's messaging service, which hands it to the home screen, which opens the invitation.
     */
    private CamAnswerActivity invited(String name, String sex, int point) throws Exception {
        CamAnswerActivity answer = open(CamAnswerActivity.class, invitation(name, sex, point));
        TextView caller = answer.findViewById(R.id.img_msg_name);
        // The caller's name only appears once his profile reply has arrived, so the tests start
        // from a filled screen.
        waitUntil(() -> caller.getText().toString().contains("Bob"));
        return answer;
    }

    private Intent invitation(String name, String sex, int point) throws Exception {
        prices(100, 100, 50, 80, 80, 40, 100);
        member("m1", "Bob", "남", "point", 5000);
        login(name, sex, "point", point);
        me = app().myUserId;
        // The server keeps the resulting push for the member, and handOverPushes delivers it so
        // the app opens the invitation.
        post("api/talk/insertVcChatMsg.do", "room_key", ROOM, "from_user_id", "m1", "from_user_sex", "남",
                "to_user_id", me, "to_user_name", name);
        handOverPushes(me);
        return waitForStarted(CamAnswerActivity.class);
    }

    /** Closed before the caller's profile comes back: the late answer leaves the closed screen alone. */
    @Test
    public void closedBeforeTheCallerArrives() throws Exception {
        CamAnswerActivity answer = closedBeforeTheReplies(CamAnswerActivity.class, invitation("Anna", "여", 0));
        // The name stays empty, which shows the late profile reply was not applied to the closed
        // screen.
        assertEquals("", ((TextView) answer.findViewById(R.id.img_msg_name)).getText().toString());
    }

    @Test
    public void aWomanAcceptsAndTheCallConnects() throws Exception {
        try (Peer bob = new Peer("m1", "Bob")) {
            CamAnswerActivity answer = invited("Anna", "여", 0);
            String roomKey = ROOM;
            // call_yn fields joined by SEP in this order: caller id, caller name, room key, callee
            // id, callee name.
            bob.msg("call_yn", "m1" + SEP + "Bob" + SEP + roomKey + SEP + me + SEP + "Anna");
            answer.findViewById(R.id.btn_cam_chat_yes).performClick();
            Intent camIntent = waitForStarted();
            assertEquals(CamActivity.class.getName(), camIntent.getComponent().getClassName());
            assertEquals("Answer", camIntent.getStringExtra("cam_type"));
            assertEquals("OK", camIntent.getStringExtra("call_yn"));
            assertEquals("m1", camIntent.getStringExtra("to_user_id"));
            // Accepting stores the invitation's room key in the application.
            assertEquals(roomKey, app().ROOM_KEY);

            CamActivity cam = open(CamActivity.class, camIntent);
            // Opening the call screen makes it send call_ok to Bob; only then does Bob send his
            // offer.
            waitUntil(() -> bob.got("call_ok") != null);
            bob.describe("offer", me, roomKey, true);
            // Both are needed: Bob's answer signal, and a vc_live row recording this member as the
            // caller side of the live call.
            waitUntil(() -> bob.signal("answer") != null && !rows("vc_live", "from_user_id", me).isEmpty());
            assertTrue(bob.signal("answer").getString("sdp").contains("a=msid:android_local_stream android_local_videotrack"));
            // Anna started with 0 points and still has 0 after connecting.
            assertEquals(0, point(me));
            // Bob's phone drops off: Anna's side ends too.
            bob.close();
            waitUntil(cam::isFinishing);
            assertTrue(ShadowToast.showedToast("상대의 영상이 종료 되었습니다!!"));
        }
    }

    @Test
    public void aManWithTooFewPointsIsSentToBuyThem() throws Exception {
        CamAnswerActivity answer = invited("Dan", "남", 120);
        // With 120 points the notice gives the per-10-second charge, and accepting sends him to
        // buy points.
        assertEquals("수락시 10초당 50 포인트가 차감됩니다.",
                ((TextView) answer.findViewById(R.id.txt_img_msg_notice)).getText().toString());
        answer.findViewById(R.id.btn_cam_chat_yes).performClick();
        Intent check = waitForStarted();
        assertEquals(PointCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("150", check.getStringExtra("out_point"));
        assertTrue(answer.isFinishing());
    }

    @Test
    public void declining() throws Exception {
        CamAnswerActivity answer = invited("Anna", "여", 0);
        answer.findViewById(R.id.btn_cam_chat_no).performClick();
        assertTrue(answer.isFinishing());
        // Declining clears the room key to an empty string.
        assertEquals("", app().ROOM_KEY);
    }

    @Test
    public void itClosesByItselfAfter25Seconds() throws Exception {
        CamAnswerActivity answer = invited("Anna", "여", 0);
        // At 24 s the invitation is still open; one more second closes it with RESULT_OK.
        pass(24);
        assertFalse(answer.isFinishing());
        pass(1);
        assertTrue(answer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());
    }

    /** Android destroys the invitation without its closing (as on a rotation): its 25-second timer stops with it. */
    @Test
    public void destroyedByTheSystemItStopsItsTimer() throws Exception {
        // A controller is used instead of open() so the test can destroy the screen itself without
        // finish() being called.
        ActivityController<CamAnswerActivity> screen = Robolectric.buildActivity(CamAnswerActivity.class, invitation("Anna", "여", 0)).setup();
        TextView caller = screen.get().findViewById(R.id.img_msg_name);
        waitUntil(() -> caller.getText().toString().contains("Bob"));
        screen.pause().stop().destroy();
        // 26 s is past the 25-second mark, so a timer still running would have finished the
        // screen.
        pass(26);
        assertFalse(screen.get().isFinishing());
    }

    /** On a slow network Bob's picture takes long to come: the call screen opens without waiting for it. */
    @Test
    public void theCallOpensWhileTheCallersPictureIsSlow() throws Exception {
        // Port 0 picks a free loopback port with a backlog of one. The thread accepts the picture
        // request, holds it 6 s without replying, then closes the socket.
        try (Peer bob = new Peer("m1", "Bob"); ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket picture = slow.accept()) {
                    Thread.sleep(6000);
                    slow.close();
                } catch (Exception ignored) {
                }
            }).start();
            CamAnswerActivity answer = invited("Anna", "여", 0);
            bob.msg("call_yn", "m1" + SEP + "Bob" + SEP + ROOM + SEP + me + SEP + "Anna");
            answer.findViewById(R.id.btn_cam_chat_yes).performClick();
            Intent camIntent = waitForStarted(CamActivity.class);
            // The caller's picture URL is pointed at the slow socket.
            camIntent.putExtra("to_user_image", "http://" + slow.getInetAddress().getHostAddress() + ":" + slow.getLocalPort()
                    + "/upload/talk/m1/thum/crop_a.jpg");
            long start = System.nanoTime();
            open(CamActivity.class, camIntent);
            // The screen must open within 4 s, which is less than the 6 s hold, so it cannot have
            // waited for the picture.
            assertTrue(System.nanoTime() - start < 4_000_000_000L);
        }
    }
}
