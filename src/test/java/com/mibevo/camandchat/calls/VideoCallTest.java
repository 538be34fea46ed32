/*
 * Runs video calls end to end between the logged-in Bob and a Peer that plays Anna over the socket
 * signalling, and checks the server's points, rows and pushes. request takes Bob from the home
 * list through the call-type dialog to the call screen and its waiting popup, keeping the peer,
 * room key, popup, its intent and the call screen's controller in fields; accept then plays Anna's
 * acceptance and WebRTC answer, and call chains the two with 2000 points. The tests use the open
 * call for chat, gifts, likes, device controls, hang-up and scoring, or end it by running out of
 * points, cancelling, the popup's timeout, the other side leaving or the system destroying the
 * screen. livePoint has to be set before request, which passes it to prices.
 */
package com.mibevo.camandchat.calls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamActivity;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.CamOfferActivity;
import com.mibevo.camandchat.view.CamScoreActivity;
import com.mibevo.camandchat.view.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoCallTest extends CallsTestBase {
    /**
     * Anna's side of the call; the tests that open it close it at their end.
     */
    private Peer peer;
    private String me;
    private String roomKey;

    /**
     * The popup shown until Anna answers; accept checks that it has finished, and the cancel test
     * reads its result.
     */
    private CamOfferActivity waiting;
    /**
     * Kept so the cancel test can hand the popup's result back to the call screen as the reply to
     * this intent.
     */
    private Intent offerIntent;
    /**
     * The call screen's controller, kept so a test can destroy the screen the way the system
     * would.
     */
    private ActivityController<CamActivity> camScreen;
    private int livePoint = 50;

    /**
     * Bob (a man with the points given) finds Anna in the home screen's video-chat list, opens her card and asks for a
     * video call; her phone is the peer.
     */
    private CamActivity request(int points) throws Exception {
        // Request and start prices are 100 each: 2000 points drop to 1900 on the request (my_point
        // below) and to 1800 once the call connects.
        prices(100, 100, livePoint, 80, 80, 40, 100);
        member("w1", "Anna", "여");
        // One img_talk row for w1 gives the home screen's list an item whose button opens her
        // card.
        server.state().table("img_talk").add(new java.util.HashMap<>(java.util.Map.of(
                "seq", 7, "user_id", "w1", "contents", "반가워요", "file_name", "")));
        HomeActivity home = login("Bob", "남", "point", points);
        me = app().myUserId;
        // The peer's constructor waits for join_ok, so Anna is in the signalling before Bob calls.
        peer = new Peer("w1", "Anna");

        RecyclerView list = home.findViewById(R.id.img_text_rv);
        // The list fills from a server reply, so its first row is polled for before its button is
        // clicked.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_cam_image_message).performClick();
        open(CamCallActivity.class, waitForStarted(CamCallActivity.class));
        // The call-type dialog appears after the card screen loads, so the test waits until the
        // latest dialog shows the 영상 choice.
        waitUntil(() -> latestDialog() != null && findText(latestDialog().getWindow().getDecorView(), "영상") != null);
        clickText(latestDialog().getWindow().getDecorView(), "영상");
        Intent camIntent = waitForStarted(CamActivity.class);
        assertEquals("Offer", camIntent.getStringExtra("cam_type"));
        assertEquals("" + (points - 100), camIntent.getStringExtra("my_point"));
        roomKey = camIntent.getStringExtra("room_key");
        String push = server.state().takePushes("w1").get(0).get("message");
        assertTrue(push.contains("\"msg_cmd\":\"CAM\"") && push.contains(roomKey));

        // Built through a controller so a test can later destroy it; it starts the waiting popup,
        // which is opened next.
        camScreen = Robolectric.buildActivity(CamActivity.class, camIntent).setup();
        CamActivity cam = camScreen.get();
        offerIntent = waitForStarted(CamOfferActivity.class);
        waiting = open(CamOfferActivity.class, offerIntent);
        return cam;
    }

    /** Anna accepts once Bob's side has opened the room; Bob's offer comes to her and she answers it. */
    private void accept() throws Exception {
        // The deadline uses wall time because the peer's replies come over its socket, not through
        // the device clock.
        long end = System.currentTimeMillis() + 10000;
        while (peer.signal("offer") == null) {
            assertTrue(System.currentTimeMillis() < end);
            // The earlier room count is dropped first so the wait below ends only on the reply to
            // this call_ok.
            peer.forget("room_user_cnt");
            // call_ok carries Anna's id and name, the room key, then Bob's id and name, joined by
            // SEP.
            peer.msg("call_ok", "w1" + SEP + "Anna" + SEP + roomKey + SEP + me + SEP + "Bob");
            // Each attempt ends on Bob's offer, which stops the loop, or on a room count, after
            // which call_ok is sent again.
            waitUntil(() -> peer.signal("offer") != null || peer.got("room_user_cnt") != null);
        }
        assertTrue(waiting.isFinishing());
        // Anna answers with audio and video tracks and a candidate; the call counts as live once a
        // vc_live row exists for the room.
        peer.describe("answer", me, roomKey, true);
        waitUntil(() -> !rows("vc_live", "room_key", roomKey).isEmpty());
    }

    private CamActivity call() throws Exception {
        CamActivity cam = request(2000);
        accept();
        return cam;
    }

    @Test
    public void videoCallConnectsAndRunsItsFeaturesUntilHangUp() throws Exception {
        // A second camera, id 1, for the camera switch below to open.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        CamActivity cam = call();
        assertEquals(1800, point(me));
        pass(25);
        TextView time = cam.findViewById(R.id.cam_time);
        assertEquals("00:00:25", time.getText().toString());
        TextView chat = cam.findViewById(R.id.chatText);

        // Text chat both ways.
        peer.msg("cam_chat_msg", "w1" + SEP + "Anna" + SEP + roomKey + SEP + me + SEP + "반가워요");
        waitUntil(() -> chat.getText().toString().contains("반가워요"));
        cam.findViewById(R.id.video_message_btn).performClick();
        ((EditText) latestDialog().findViewById(R.id.chat_msg_write_str)).setText("안녕하세요");
        // The peer gets Bob's chat as his id, name and text joined by SEP, with no room key.
        clickText(latestDialog().getWindow().getDecorView(), "전송");
        waitUntil(() -> peer.got("cam_chat_msg") != null);
        assertEquals(me + SEP + "Bob" + SEP + "안녕하세요", peer.got("cam_chat_msg"));

        // A gift of 100 points.
        cam.findViewById(R.id.video_gift_btn).performClick();
        clickText(latestDialog().getWindow().getDecorView(), "100 포인트 선물");
        waitUntil(() -> peer.got("send_gift") != null);
        assertEquals("Bob" + SEP + "100", peer.got("send_gift"));
        assertTrue(chat.getText().toString().contains("Anna님에게 선물 100 를 보냈습니다."));
        // The gift reaches Anna as Bob's name and the amount, shows in Bob's chat text and adds
        // 100 to her user_r.
        assertEquals(100L, ((Number) server.state().user("w1").get("user_r")).longValue());

        // A like, only once; a friend.
        cam.findViewById(R.id.video_good_btn).performClick();
        waitUntil(() -> peer.got("good_ok") != null);
        assertEquals("Bob", peer.got("good_ok"));
        // A second like is refused with a toast, and good_cnt stays at 1.
        cam.findViewById(R.id.video_good_btn).performClick();
        waitUntil(() -> ShadowToast.showedToast("좋아요는 1회만 가능합니다!!"));
        assertEquals(1L, ((Number) server.state().user("w1").get("good_cnt")).longValue());
        cam.findViewById(R.id.video_friend_btn).performClick();
        waitUntil(() -> ShadowToast.showedToast("찜등록!!"));
        assertEquals(1, rows("my_friend", "my_id", me).size());

        // Mute, the other camera, the speaker.
        cam.findViewById(R.id.sound_btn).performClick();
        assertEquals(R.drawable.mic_off_black_48dp,
                shadowOf(((ImageView) cam.findViewById(R.id.sound_image)).getDrawable()).getCreatedFromResId());
        cam.findViewById(R.id.camera_switch_btn).performClick();
        // The last opened camera id is polled until it becomes 1, the camera added above.
        waitUntil(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        cam.findViewById(R.id.volume_switch_btn).performClick();
        assertTrue(((AudioManager) cam.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        // Anna's gift arrives.
        peer.msg("send_gift", me + SEP + "Anna" + SEP + "500");
        waitUntil(() -> chat.getText().toString().contains("Anna님에게 선물 500 을 받았습니다."));

        // Hang up: the end is reported with the call time, Anna's side is told, and the score screen follows.
        cam.onBackPressed();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent scoreIntent = waitForStarted(CamScoreActivity.class);
        waitUntil(() -> !rows("vc_chat", "from_user_id", me).isEmpty());
        // out_point_time is in milliseconds: the 25 seconds passed plus the few steps before
        // hang-up give 25000 up to under 30000.
        long callTime = ((Number) rows("vc_chat", "from_user_id", me).get(0).get("out_point_time")).longValue();
        assertTrue(callTime >= 25000 && callTime < 30000);
        // 2000 - 100 request - 100 start - 100 gift - two live charges of 50 = 1600.
        assertEquals(2000 - 100 - 100 - 100 - 2 * 50, point(me));
        // Either way of leaving the room counts as Anna's side being told.
        waitUntil(() -> peer.got("room_out") != null || peer.got("room_error_out") != null);

        CamScoreActivity score = open(CamScoreActivity.class, scoreIntent);
        ((android.widget.RatingBar) latestDialog().findViewById(R.id.cam_user_score)).setRating(4f);
        clickText(latestDialog().getWindow().getDecorView(), "확인");
        waitUntil(score::isFinishing);
        assertTrue(ShadowToast.showedToast("저장되었습니다!!"));
        // Rating Anna 4 stars and confirming saves 4.0 as her user_score.
        assertEquals(4.0, ((Number) server.state().user("w1").get("user_score")).doubleValue(), 0.001);
        peer.close();
    }

    @Test
    public void aMansCallEndsWhenHisPointsRunOut() throws Exception {
        CamActivity cam = request(350);
        accept();
        // 350 points less the 100 request and 100 start prices leave 150.
        assertEquals(150, point(me));
        // 150 points left after the start price: 60 s, then 10 s for each 50.
        int seconds = 0;
        while (!cam.isFinishing()) {
            pass(1);
            // The clock moves one second at a time until the call screen finishes, failing past 91
            // seconds.
            assertTrue(++seconds <= 91);
        }
        assertTrue(seconds >= 88);
        assertTrue(ShadowToast.showedToast("포인트가 부족 합니다!!"));
        waitUntil(() -> !rows("vc_chat", "from_user_id", me).isEmpty());
        assertEquals(0, point(me));
        peer.close();
    }

    @Test
    public void theCallerCancelsWhileWaiting() throws Exception {
        CamActivity cam = request(2000);
        clickText(latestDialog().getWindow().getDecorView(), "취소");
        assertTrue(waiting.isFinishing());
        // Robolectric does not pass a finished screen's result to the screen that started it, so
        // the popup's result code and intent are handed to the call screen here, which then
        // finishes.
        shadowOf(cam).receiveResult(offerIntent, shadowOf(waiting).getResultCode(), shadowOf(waiting).getResultIntent());
        assertTrue(cam.isFinishing());
        // Anna accepting too late is told the request is gone.
        long end = System.currentTimeMillis() + 10000;
        // Anna's call_ok is resent every 200 ms until a room count comes back; it must be 0, and
        // no vc_live row may exist for the room.
        while (peer.got("room_user_cnt") == null) {
            assertTrue(System.currentTimeMillis() < end);
            peer.msg("call_ok", "w1" + SEP + "Anna" + SEP + roomKey + SEP + me + SEP + "Bob");
            Thread.sleep(200);
        }
        assertEquals("0", peer.got("room_user_cnt"));
        assertTrue(rows("vc_live", "room_key", roomKey).isEmpty());
        peer.close();
    }

    @Test
    public void theWaitingPopupGivesUpAfter30Seconds() {
        // logIn only writes the member and the app's user fields, so the popup is opened alone
        // with an empty intent.
        logIn("m1", "Bob", "남", 0);
        CamOfferActivity offer = open(CamOfferActivity.class, new Intent());
        // At 29 seconds the popup is still open; the 30th second closes it with RESULT_OK.
        pass(29);
        assertFalse(offer.isFinishing());
        pass(1);
        assertTrue(offer.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(offer).getResultCode());
    }

    @Test
    public void theOtherSideLeavingEndsTheCall() throws Exception {
        CamActivity cam = call();
        // 12 seconds give one live charge, so Bob ends at 1800 - 50 = 1750.
        pass(12);
        peer.msg("room_out", "w1" + SEP + "Anna" + SEP + roomKey);
        waitUntil(cam::isFinishing);
        assertTrue(ShadowToast.showedToast("상대가 영상채팅방을 나갔습니다!!"));
        waitForStarted(CamScoreActivity.class);
        waitUntil(() -> !rows("vc_chat", "from_user_id", me).isEmpty());
        assertEquals(1800 - 50, point(me));
        peer.close();
    }

    /** With the call's time priced at 0 (a live price of 0), a gift is sent and the call goes on. */
    @Test
    public void aGiftWhenTheCallsTimeIsFree() throws Exception {
        // Set before call(), because request passes livePoint to prices.
        livePoint = 0;
        CamActivity cam = call();
        cam.findViewById(R.id.video_gift_btn).performClick();
        clickText(latestDialog().getWindow().getDecorView(), "100 포인트 선물");
        waitUntil(() -> peer.got("send_gift") != null);
        TextView chat = cam.findViewById(R.id.chatText);
        waitUntil(() -> chat.getText().toString().contains("Anna님에게 선물 100 를 보냈습니다."));
        // 70 seconds run past the first minute with nothing charged for time, and the call stays
        // open.
        pass(70);
        assertFalse(cam.isFinishing());
        peer.close();
    }

    /** Android destroys the call screen without its closing (as on a rotation): the call ends as a hang-up ends it. */
    @Test
    public void aCallScreenDestroyedByTheSystemEndsTheCall() throws Exception {
        call();
        pass(12);
        // Destroying through the controller, without finishing, ends the call as a hang-up does:
        // the room key is cleared, the score screen starts, a vc_chat row is written, one live
        // charge of 50 is taken and Anna gets room_error_out.
        camScreen.pause().stop().destroy();
        assertEquals("", app().ROOM_KEY);
        waitForStarted(CamScoreActivity.class);
        waitUntil(() -> !rows("vc_chat", "from_user_id", me).isEmpty());
        assertEquals(1800 - 50, point(me));
        waitUntil(() -> peer.got("room_error_out") != null);
        peer.close();
    }
}
