/*
 * Checks the cam-talk section of the home screen. invitation() seeds a member plus an img_talk
 * row, and home("남") opens the home as a man. The text list, the sex filter, the switch to the
 * photo grid and pull-to-refresh are each checked through row counts and row texts. The other
 * tests cover the quick chat when points fall short, and the two refusals a call button gives: for
 * one's own row and for a member of the same sex.
 */
package com.mibevo.camandchat.home;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.fragment.CamTalkFragment;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.PointCheckActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Video-chat users as a text list and a photo grid, paged, refreshed, filtered; quick random chat. */
public class CamTalkTest extends HomeTestBase {

    /**
     * Each call adds one list entry: the member record plus an img_talk row with contents as its
     * text and an empty file_name.
     */
    private void invitation(String userId, String name, String sex, String contents) {
        member(userId, name, sex);
        row("img_talk", "user_id", userId, "contents", contents, "file_name", "");
    }

    @Test
    public void usersAsTextListAndPhotoGrid() throws Exception {
        for (int i = 1; i <= 23; i++) invitation("w" + i, "여자" + i, "여", "안녕하세요 " + i);
        invitation("m1", "민수", "남", "반가워요");
        // An unended vc_live row from w23 marks her as in a chat. After the women filter she is
        // the newest row and shows "채팅중", which is why the call goes to row 1, w22.
        server.state().table("vc_live").add(stubs.server.StubServer.result("from_user_id", "w23", "to_user_id", "m1", "ended", "N"));
        HomeActivity home = home("남");

        // The text list is first (imSearchList "text"); everyone with an invitation, newest first, 20 a page.
        assertNotNull(home.camTalkTextFragment);
        // 24 rows: the 23 women plus m1. m1 was added last, so newest-first order puts "반가워요" at
        // row 0.
        RecyclerView list = rows(R.id.img_text_rv, 24);
        assertEquals("반가워요", text(row(list, 0), R.id.cam_image_title));
        assertEquals("연결가능 : 22", text(home.findViewById(R.id.home_container), R.id.quick_text_cnt));

        // Women only, and a call to the second one (w22, free) opens the call screen.
        home.findViewById(R.id.search_woman).performClick();
        list = rows(R.id.img_text_rv, 23);
        assertTrue(text(row(list, 0), R.id.cam_image_info).contains("채팅중"));
        row(list, 1).findViewById(R.id.btn_cam_image_message).performClick();
        Intent call = nextStarted();
        assertEquals(CamCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("w22", call.getStringExtra("to_user_id"));

        // The switch goes to the photo grid, which keeps the filter; a pull shows a new invitation.
        home.findViewById(R.id.switch_text_list).performClick();
        waitUntil(() -> home.camTalkFragment != null);
        assertNull(home.camTalkTextFragment);
        RecyclerView grid = rows(R.id.img_image_rv, 23);
        invitation("w24", "여자24", "여", "새로 왔어요");
        pull(R.id.swipeRefreshCamTalk);
        // 24, not 25: the new w24 invitation joins the 23 women while the kept filter still leaves
        // m1 out, and w24 is now row 0.
        grid = rows(R.id.img_image_rv, 24);
        assertEquals("새로 왔어요", text(row(grid, 0), R.id.img_tv_content));
        assertEquals(CamTalkFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.home_container).getClass());
    }

    @Test
    public void quickChatShortOfPointsOpensThePointCheck() throws Exception {
        // 40 points against the 100-point quick chat. Confirming leads to PointCheckActivity with
        // both numbers as string extras, and no further screen is started after it.
        HomeActivity home = home("남", "point", 40);
        home.findViewById(R.id.quick_text_send).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("100포인트"));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent check = nextStarted();
        assertEquals(PointCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("40", check.getStringExtra("point"));
        assertEquals("100", check.getStringExtra("out_point"));
        assertNull(nextStarted());
    }

    @Test
    public void ownRowAndSameSexAreRefused() throws Exception {
        invitation("m1", "민수", "남", "반가워요");
        HomeActivity home = home("남");
        // The viewer's own invitation is added after m1's, so with search_all it is row 0 and m1's
        // is row 1. Both taps end in a toast and start nothing.
        row("img_talk", "user_id", app().myUserId, "contents", "나예요", "file_name", "");
        home.findViewById(R.id.search_all).performClick();
        RecyclerView list = rows(R.id.img_text_rv, 2);
        row(list, 0).findViewById(R.id.btn_cam_image_message).performClick();
        assertEquals("본인입니다", ShadowToast.getTextOfLatestToast());
        row(list, 1).findViewById(R.id.btn_cam_image_message).performClick();
        assertEquals("같은 성별은 영상채팅이 불가능 합니다!!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertEquals(View.VISIBLE, home.fab.getVisibility());
    }
}
