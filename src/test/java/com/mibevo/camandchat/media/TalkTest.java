package com.mibevo.camandchat.media;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamTalkWriteActivity;
import com.mibevo.camandchat.view.MyPhotoActivity;
import com.mibevo.camandchat.view.TalkWriteActivity;
import com.skydoves.powerspinner.PowerSpinnerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Talk posts (free or paid, with my talk photo) and video-talk invitations (with my cam photo), and their rewards. */
public class TalkTest extends MediaTestBase {

    private static String text(Activity screen, int id) {
        return ((PowerSpinnerView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aWomanWritesAPaidTalkWithHerTalkPhoto() {
        Map<String, Object> me = signIn("여", 0);
        me.put("talk_img", "t.jpg");
        TalkWriteActivity screen = open(TalkWriteActivity.class, new Intent(app(), TalkWriteActivity.class));
        waitUntil(() -> "유료 채팅 적립 별 선택".equals(text(screen, R.id.update_user_bbs_point)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talk_write_notice).getVisibility());
        String memo = text(screen, R.id.bbs_write_str);

        screen.findViewById(R.id.talk_money_y_btn).performClick();
        screen.findViewById(R.id.btn_bbs_write).performClick();
        assertEquals("적립 별을 선택 하세요", toast());
        ((PowerSpinnerView) screen.findViewById(R.id.update_user_bbs_point)).selectItemByIndex(3);
        screen.findViewById(R.id.btn_bbs_write).performClick();
        waitUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> talk = server.state().table("talk").get(0);
        assertEquals(memo, talk.get("title"));
        assertEquals(30L, num(talk.get("user_bbs_point")));
        assertEquals("t.jpg", talk.get("talk_img"));

        // The next visit starts from the price she chose.
        TalkWriteActivity again = open(TalkWriteActivity.class, new Intent(app(), TalkWriteActivity.class));
        waitUntil(() -> "30".equals(text(again, R.id.update_user_bbs_point)));
        assertTrue(((RadioButton) again.findViewById(R.id.talk_money_y_btn)).isChecked());
    }

    @Test
    public void aMansTalkIsFreeAndEarnsTheDailyRewardOnce() {
        server.state().config.put("TALK_DAY_POINT", 10L);
        server.state().config.put("DAY_LIMIT_POINT", 100L);
        Map<String, Object> me = signIn("남", 50);
        TalkWriteActivity screen = open(TalkWriteActivity.class, new Intent(app(), TalkWriteActivity.class));
        waitUntil(() -> ((RadioButton) screen.findViewById(R.id.talk_money_n_btn)).isChecked());
        assertEquals("유료 채팅 적립 별 선택", text(screen, R.id.update_user_bbs_point));
        screen.findViewById(R.id.talk_money_y_btn).performClick();
        assertEquals("여성만 이용 가능 합니다", toast());
        screen.findViewById(R.id.btn_bbs_write).performClick();
        waitUntil(() -> "포인트가 적립 되었습니다".equals(toast()));
        assertEquals(60L, num(me.get("point")));
        assertEquals(0L, num(server.state().table("talk").get(0).get("user_bbs_point")));

        ShadowToast.reset();
        TalkWriteActivity second = open(TalkWriteActivity.class, new Intent(app(), TalkWriteActivity.class));
        waitUntil(() -> ((RadioButton) second.findViewById(R.id.talk_money_n_btn)).isChecked());
        second.findViewById(R.id.btn_bbs_write).performClick();
        waitUntil(second::isFinishing);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(60L, num(me.get("point")));
    }

    @Test
    public void theTalkPhotoIsChosenInMyPhotos() {
        signIn("남", 0);
        TalkWriteActivity talk = open(TalkWriteActivity.class, new Intent(app(), TalkWriteActivity.class));
        talk.findViewById(R.id.user_talk_image_btn).performClick();
        ShadowActivity.IntentForResult photos = shadowOf(talk).getNextStartedActivityForResult();
        assertEquals(MyPhotoActivity.class.getName(), photos.intent.getComponent().getClassName());
        assertEquals("talk", photos.intent.getStringExtra("image_check_type"));
        assertEquals(1, photos.requestCode);

        CamTalkWriteActivity cam = open(CamTalkWriteActivity.class, new Intent(app(), CamTalkWriteActivity.class));
        cam.findViewById(R.id.user_imgtalk_image_btn).performClick();
        assertEquals("cam", shadowOf(cam).getNextStartedActivityForResult().intent.getStringExtra("image_check_type"));
    }

    @Test
    public void writeAVideoTalkInvitationWithMyCamPhoto() {
        server.state().config.put("CAM_DAY_POINT", 20L);
        server.state().config.put("DAY_LIMIT_POINT", 100L);
        Map<String, Object> me = signIn("남", 500);
        me.put("cam_img", "c.jpg");
        CamTalkWriteActivity screen = open(CamTalkWriteActivity.class, new Intent(app(), CamTalkWriteActivity.class));
        String memo = text(screen, R.id.imgtalk_write_str);
        screen.findViewById(R.id.imgtalk_write_btn).performClick();
        waitUntil(screen::isFinishing);

        // Above the day's limit a man earns nothing and is told so.
        assertTrue(toast().startsWith("보유한 포인트가 "));
        assertEquals(500L, num(me.get("point")));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> invitation = server.state().table("img_talk").get(0);
        assertEquals(memo, invitation.get("contents"));
        assertEquals("c.jpg", invitation.get("file_name"));
        assertFalse(memo.isEmpty());
    }
}
