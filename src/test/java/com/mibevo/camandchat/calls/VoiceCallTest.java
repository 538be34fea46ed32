package com.mibevo.camandchat.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamScoreActivity;
import com.mibevo.camandchat.view.PhoneActivity;
import com.mibevo.camandchat.view.PhoneAnswerActivity;
import com.mibevo.camandchat.view.PhoneOfferActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoiceCallTest extends CallsTestBase {
    private static final String ROOM = "PHONE_20240101120000_3";

    private String me;
    private ActivityController<PhoneActivity> phoneScreen;

    /** Bob, a man with 1000 points, on his home screen; Anna's phone asks him for a voice call. */
    private void annaAsksBob() throws Exception {
        prices(100, 100, 50, 80, 80, 40, 100);
        member("w1", "Anna", "여");
        login("Bob", "남", "point", 1000);
        me = app().myUserId;
        post("api/talk/insertVcPhoneMsg.do", "room_key", ROOM, "from_user_id", "w1", "from_user_sex", "여",
                "to_user_id", me, "to_user_name", "Bob");
    }

    /** The PHONE push reaches Bob's phone, which opens his answer screen. */
    private Intent invitation() {
        handOverPushes(me);
        return waitForStarted(PhoneAnswerActivity.class);
    }

    /** Bob accepts Anna's call and the two phones connect. */
    private PhoneActivity connected(Peer anna) throws Exception {
        annaAsksBob();
        anna.msg("call_yn", "w1" + SEP + "Anna" + SEP + ROOM + SEP + me + SEP + "Bob");
        PhoneAnswerActivity answer = open(PhoneAnswerActivity.class, invitation());
        TextView notice = answer.findViewById(R.id.phone_answer_txt_img_msg_notice);
        waitUntil(() -> notice.getText().length() > 0);
        assertEquals("수락시 10초당 40 포인트가 차감됩니다.", notice.getText().toString());
        answer.findViewById(R.id.btn_phone_answer_chat_yes).performClick();
        Intent phoneIntent = waitForStarted();
        assertEquals(PhoneActivity.class.getName(), phoneIntent.getComponent().getClassName());
        assertEquals("Answer", phoneIntent.getStringExtra("cam_type"));
        assertEquals("여", phoneIntent.getStringExtra("to_user_sex"));

        phoneScreen = Robolectric.buildActivity(PhoneActivity.class, phoneIntent).setup();
        waitUntil(() -> anna.got("call_ok") != null);
        anna.describe("offer", me, ROOM, false);
        waitUntil(() -> anna.signal("answer") != null && !rows("vc_live", "from_user_id", me).isEmpty());
        assertEquals(920, point(me));
        return phoneScreen.get();
    }

    /** Anna calls Bob (a man with 1000 points, on his home screen); the PHONE push opens his answer screen, they talk. */
    @Test
    public void aVoiceCallFromTheInvitationToTheHangUp() throws Exception {
        try (Peer anna = new Peer("w1", "Anna")) {
            PhoneActivity phone = connected(anna);
            pass(20);
            assertEquals("00:00:20", ((TextView) phone.findViewById(R.id.phone_time)).getText().toString());

            phone.findViewById(R.id.video_good_btn).performClick();
            waitUntil(() -> anna.got("good_ok") != null);
            assertEquals("Bob", anna.got("good_ok"));
            phone.findViewById(R.id.video_friend_btn).performClick();
            waitUntil(() -> ShadowToast.showedToast("찜등록!!"));
            phone.findViewById(R.id.volume_switch_btn).performClick();
            assertTrue(((AudioManager) phone.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
            anna.msg("good", me + SEP + "Anna");
            waitUntil(() -> ShadowToast.showedToast("Anna님이 좋아요를 전송했습니다."));

            phone.findViewById(R.id.btn_phone_chat_no).performClick();
            assertTrue(phone.isFinishing());
            assertEquals(CamScoreActivity.class.getName(), waitForStarted().getComponent().getClassName());
            waitUntil(() -> !rows("vc_phone", "from_user_id", me).isEmpty());
            assertEquals(920 - 2 * 40, point(me));
            waitUntil(() -> anna.got("room_error_out") != null);
        }
    }

    /** Android destroys the call screen without its closing (as on a rotation): the call ends as a hang-up ends it. */
    @Test
    public void aCallScreenDestroyedByTheSystemEndsTheCall() throws Exception {
        try (Peer anna = new Peer("w1", "Anna")) {
            connected(anna);
            pass(12);
            phoneScreen.pause().stop().destroy();
            assertEquals("", app().ROOM_KEY);
            waitForStarted(CamScoreActivity.class);
            waitUntil(() -> !rows("vc_phone", "from_user_id", me).isEmpty());
            assertEquals(920 - 40, point(me));
            waitUntil(() -> anna.got("room_error_out") != null);
        }
    }

    /** Backed out of before Anna's profile comes back: the late answer leaves the closed screen alone. */
    @Test
    public void backedOutBeforeTheCallerArrives() throws Exception {
        annaAsksBob();
        PhoneAnswerActivity answer = closedBeforeTheReplies(PhoneAnswerActivity.class, invitation());
        assertEquals("", ((TextView) answer.findViewById(R.id.phone_answer_txt_img_msg_notice)).getText().toString());
    }

    /** Android destroys the answer screen without its closing (as on a rotation): its 25-second timer stops with it. */
    @Test
    public void anAnswerScreenDestroyedByTheSystemStopsItsTimer() throws Exception {
        annaAsksBob();
        ActivityController<PhoneAnswerActivity> screen = Robolectric.buildActivity(PhoneAnswerActivity.class, invitation()).setup();
        TextView notice = screen.get().findViewById(R.id.phone_answer_txt_img_msg_notice);
        waitUntil(() -> notice.getText().length() > 0);
        screen.pause().stop().destroy();
        pass(26);
        assertFalse(screen.get().isFinishing());
    }

    /** The caller's waiting popup tells a man the start price for the first minute, and can be cancelled. */
    @Test
    public void theVoiceCallersWaitingPopup() {
        prices(100, 100, 50, 80, 80, 40, 100);
        logIn("m1", "Bob", "남", 1000);
        PhoneOfferActivity offer = open(PhoneOfferActivity.class, new Intent());
        assertTrue(showsText(latestDialog().getWindow().getDecorView(), "기본 1분 80포인트 1분 이후 10초에 40포인트가 차감됩니다."));
        clickText(latestDialog().getWindow().getDecorView(), "취소");
        assertTrue(offer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
    }
}
