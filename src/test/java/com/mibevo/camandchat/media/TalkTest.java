/*
 * Exercises the talk write and video-talk write screens against the stub server. It checks what
 * each screen preselects for the member's sex, which row it posts, which profile image goes with
 * the post, and the daily points that the server config grants. Config keys and member fields are
 * set before a screen opens, since the screens read them when they open. One test runs both writes
 * from the home screen and hands their results back so the home lists reload. The last test closes
 * a screen before its replies arrive.
 */
package com.mibevo.camandchat.media;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamTalkWriteActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.TalkWriteActivity;
import com.skydoves.powerspinner.PowerSpinnerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Talk posts (free or paid, with my talk photo) and video-talk invitations (with my cam photo), and their rewards. */
public class TalkTest extends MediaTestBase {

    /**
     * Reads a spinner's shown text, which is its hint until an item is selected.
     */
    private static String text(Activity screen, int id) {
        return ((PowerSpinnerView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aWomanWritesAPaidTalkWithHerTalkPhoto() {
        Map<String, Object> me = signIn("여", 0);
        me.put("talk_img", "t.jpg");
        TalkWriteActivity screen = open(TalkWriteActivity.class, new Intent(app(), TalkWriteActivity.class));
        // Waits for the price spinner's hint, which shows the screen has finished its setup.
        waitUntil(() -> "유료 채팅 적립 별 선택".equals(text(screen, R.id.update_user_bbs_point)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talk_write_notice).getVisibility());
        // The memo spinner's default text becomes the post's title.
        String memo = text(screen, R.id.bbs_write_str);

        // Choosing paid without picking a price stops the post at this toast.
        screen.findViewById(R.id.talk_money_y_btn).performClick();
        screen.findViewById(R.id.btn_bbs_write).performClick();
        assertEquals("적립 별을 선택 하세요", toast());
        ((PowerSpinnerView) screen.findViewById(R.id.update_user_bbs_point)).selectItemByIndex(3);
        // Index 3 of the price spinner is 30, as the stored user_bbs_point confirms.
        screen.findViewById(R.id.btn_bbs_write).performClick();
        waitUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> talk = server.state().table("talk").get(0);
        assertEquals(memo, talk.get("title"));
        assertEquals(30L, num(talk.get("user_bbs_point")));
        assertEquals("t.jpg", talk.get("talk_img"));

        // The next visit starts from the price she chose.
        TalkWriteActivity again = open(TalkWriteActivity.class, new Intent(app(), TalkWriteActivity.class));
        // Reopening preselects the last price, 30, together with the paid button.
        waitUntil(() -> "30".equals(text(again, R.id.update_user_bbs_point)));
        assertTrue(((RadioButton) again.findViewById(R.id.talk_money_y_btn)).isChecked());
    }

    @Test
    public void aMansTalkIsFreeAndEarnsTheDailyRewardOnce() {
        // A talk earns 10 points per day, and the reward is limited at a balance of 100.
        server.state().config.put("TALK_DAY_POINT", 10L);
        server.state().config.put("DAY_LIMIT_POINT", 100L);
        Map<String, Object> me = signIn("남", 50);
        TalkWriteActivity screen = open(TalkWriteActivity.class, new Intent(app(), TalkWriteActivity.class));
        // A man's screen starts on free, and choosing paid is refused with a toast.
        waitUntil(() -> ((RadioButton) screen.findViewById(R.id.talk_money_n_btn)).isChecked());
        assertEquals("유료 채팅 적립 별 선택", text(screen, R.id.update_user_bbs_point));
        screen.findViewById(R.id.talk_money_y_btn).performClick();
        assertEquals("여성만 이용 가능 합니다", toast());
        screen.findViewById(R.id.btn_bbs_write).performClick();
        waitUntil(() -> "포인트가 적립 되었습니다".equals(toast()));
        // 50 + 10 = 60, below the limit of 100, so the daily reward is paid. The post itself is
        // free, with price 0.
        assertEquals(60L, num(me.get("point")));
        assertEquals(0L, num(server.state().table("talk").get(0).get("user_bbs_point")));

        // Clears earlier toasts so the count below covers only the second post.
        ShadowToast.reset();
        TalkWriteActivity second = open(TalkWriteActivity.class, new Intent(app(), TalkWriteActivity.class));
        waitUntil(() -> ((RadioButton) second.findViewById(R.id.talk_money_n_btn)).isChecked());
        second.findViewById(R.id.btn_bbs_write).performClick();
        waitUntil(second::isFinishing);
        // No toast and still 60 points, so the second talk on the same day earns nothing.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(60L, num(me.get("point")));
    }

    private static int rows(HomeActivity home, int list) {
        RecyclerView rv = home.findViewById(list);
        // Returns -1 while the list or its adapter is missing, so a wait for 0 rows cannot pass
        // before the section has loaded.
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    @Test
    public void bothWritesReturnToTheirSectionRefreshed() throws Exception {
        signIn("남", 0);
        member("m2", "철수", "남");
        // One video-talk post and one talk post by another man, m2, so each list starts with a
        // row.
        server.state().table("img_talk").add(StubServer.result("seq", 1, "user_id", "m2", "contents", "안녕", "file_name", "", "reg_date", "2024-05-01 10:00:00"));
        server.state().table("talk").add(StubServer.result("seq", 2, "user_id", "m2", "title", "안녕", "user_bbs_point", 0, "talk_img", "", "reg_date", "2024-05-01 10:00:00"));
        HomeActivity home = home(R.id.nav_cam);

        // The video-talk list and its write button.
        waitUntil(() -> rows(home, R.id.img_text_rv) == 1);
        ShadowActivity.IntentForResult cam = write(home, CamTalkWriteActivity.class);
        // The video-talk write is started with request code 1000, and the talk write below with
        // 2000.
        assertEquals(1000, cam.requestCode);
        CamTalkWriteActivity camWrite = open(CamTalkWriteActivity.class, cam.intent);
        camWrite.findViewById(R.id.imgtalk_write_btn).performClick();
        waitUntil(camWrite::isFinishing);
        // Handing the write's result to the home makes it reload the list, which now has 2 rows.
        shadowOf(home).receiveResult(cam.intent, shadowOf(camWrite).getResultCode(), shadowOf(camWrite).getResultIntent());
        waitUntil(() -> rows(home, R.id.img_text_rv) == 2);

        // The talk section, showing men's posts, and its write button.
        ((NavigationView) home.findViewById(R.id.home_nav)).getMenu().performIdentifierAction(R.id.nav_talk, 0);
        // signIn set the man's search to women, so the talk list starts empty. Selecting index 0
        // of search_sex brings up m2's post.
        waitUntil(() -> rows(home, R.id.rv) == 0);
        ((PowerSpinnerView) home.findViewById(R.id.search_sex)).selectItemByIndex(0);
        waitUntil(() -> rows(home, R.id.rv) == 1);
        ShadowActivity.IntentForResult talk = write(home, TalkWriteActivity.class);
        assertEquals(2000, talk.requestCode);
        TalkWriteActivity talkWrite = open(TalkWriteActivity.class, talk.intent);
        talkWrite.findViewById(R.id.btn_bbs_write).performClick();
        waitUntil(talkWrite::isFinishing);
        shadowOf(home).receiveResult(talk.intent, shadowOf(talkWrite).getResultCode(), shadowOf(talkWrite).getResultIntent());
        waitUntil(() -> rows(home, R.id.rv) == 2);
    }

    @Test
    public void writeAVideoTalkInvitationWithMyCamPhoto() {
        server.state().config.put("CAM_DAY_POINT", 20L);
        server.state().config.put("DAY_LIMIT_POINT", 100L);
        // A balance of 500 is already above the limit of 100.
        Map<String, Object> me = signIn("남", 500);
        me.put("cam_img", "c.jpg");
        CamTalkWriteActivity screen = open(CamTalkWriteActivity.class, new Intent(app(), CamTalkWriteActivity.class));
        String memo = text(screen, R.id.imgtalk_write_str);
        screen.findViewById(R.id.imgtalk_write_btn).performClick();
        waitUntil(screen::isFinishing);

        // Above the day's limit a man earns nothing and is told so.
        assertTrue(toast().startsWith("보유한 포인트가 "));
        // The balance stays at 500, so no reward was added.
        assertEquals(500L, num(me.get("point")));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> invitation = server.state().table("img_talk").get(0);
        assertEquals(memo, invitation.get("contents"));
        // The invitation carries the memo as its contents and the member's cam_img as its picture.
        assertEquals("c.jpg", invitation.get("file_name"));
        assertFalse(memo.isEmpty());
    }

    /** Closed before my picture's details come back: the late answer loads nothing into the closed screen. */
    @Test
    public void closedBeforeMyPictureArrives() throws Exception {
        signIn("남", 0);
        CamTalkWriteActivity screen = closedBeforeTheReplies(CamTalkWriteActivity.class, new Intent(app(), CamTalkWriteActivity.class));
        // The image view still has no drawable, so the late reply set nothing on the closed
        // screen.
        assertNull(((ImageView) screen.findViewById(R.id.user_imgtalk_image)).getDrawable());
    }
}
