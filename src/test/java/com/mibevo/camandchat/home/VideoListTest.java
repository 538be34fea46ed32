/*
 * Drives the video section with videos seeded through video(), each with a price, a view_yn flag
 * and a like count. A man's tap on a thumbnail takes one of several paths. He may be asked to
 * confirm a point charge. He may be taken straight to the video when a video_view row for him has
 * not ended. He may be sent to the point check when his points fall short. Or he may be refused
 * with a toast for an unverified or same-sex video. The points passed to home() choose among these
 * paths. Ordering by likes is checked both by the hot toggle and by the separate hot section.
 */
package com.mibevo.camandchat.home;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.PointCheckActivity;
import com.mibevo.camandchat.view.VideoViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Videos by sex, new or hot; paid views for men with the point check; free and refused items. */
public class VideoListTest extends HomeTestBase {

    /**
     * Every video gets an empty thumbnail and no views, so only price, view_yn and likes differ
     * between cases.
     */
    private void video(int seq, String userId, String title, int price, String viewYn, int goodCnt) {
        row("video", "seq", seq, "user_id", userId, "video_title", title, "video_price", price, "thumbnail", "",
                "view_yn", viewYn, "good_cnt", goodCnt, "view_cnt", 0);
    }

    @Test
    public void aManPaysToWatchAfterConfirming() throws Exception {
        member("w1", "지수", "여");
        video(11, "w1", "바다", 30, "Y", 1);
        // Holding 100 points against a price of 30 leads to the confirmation dialog rather than
        // the point check.
        HomeActivity home = home("남", "point", 100);
        section(R.id.nav_video);
        RecyclerView list = rows(R.id.new_video_rv, 1);
        assertEquals("30P", text(row(list, 0), R.id.new_video_price));

        row(list, 0).findViewById(R.id.new_video_image).performClick();
        // The dialog is waited for instead of being read right after the click.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message states the row's price and a 24-hour replay window.
        assertEquals("30포인트가 소모 됩니다.\n24시간 동안 다시 보기가 가능합니다.", shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent view = nextStarted();
        assertEquals(VideoViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("11", view.getStringExtra("seq"));
        assertEquals("w1", view.getStringExtra("user_id"));
        // A confirmed paid view opens with view_type V.
        assertEquals("V", view.getStringExtra("view_type"));
    }

    @Test
    public void paidItemsOpenFreelyAndShortOfPointsChecks() throws Exception {
        member("w1", "지수", "여");
        video(11, "w1", "바다", 30, "Y", 9);
        video(12, "w1", "산", 50, "Y", 5);
        // A video_view row ending tomorrow marks video 11 as already paid for me.
        row("video_view", "seq", 11, "view_user_id", app().myUserId, "end_date", LocalDate.now().plusDays(1).toString());
        // 40 points cover video 11's 30 but not video 12's 50.
        HomeActivity home = home("남", "point", 40);
        section(R.id.nav_video);
        // Video 12 is expected in row 0 and video 11 in row 1.
        RecyclerView list = rows(R.id.new_video_rv, 2);

        // Already paid (open until tomorrow): straight to the video.
        row(list, 1).findViewById(R.id.new_video_image).performClick();
        // This path starts the video with view_yn Y and shows no dialog.
        Intent view = waitForStarted();
        assertEquals(VideoViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("Y", view.getStringExtra("view_yn"));

        // 50 points with 40: the point check, no dialog.
        row(list, 0).findViewById(R.id.new_video_image).performClick();
        // The point check gets the current balance and the price needed, both as strings.
        Intent check = waitForStarted();
        assertEquals(PointCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("40", check.getStringExtra("point"));
        assertEquals("50", check.getStringExtra("out_point"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Hot: the most liked first.
        home.findViewById(R.id.new_search_order).performClick();
        // In hot order, the sea video with 9 likes is expected first, ahead of the mountain video
        // with 5.
        waitForText(R.id.new_video_rv, 0, R.id.new_video_info, "바다");
    }

    @Test
    public void unverifiedAndSameSexAreRefused() throws Exception {
        member("w1", "지수", "여");
        member("m1", "민수", "남");
        video(11, "w1", "바다", 30, "N", 0);
        video(12, "m1", "산", 30, "Y", 0);
        HomeActivity home = home("남", "point", 100);
        section(R.id.nav_video);
        // m1's video is left out for a man by default, which leaves only the unverified one.
        RecyclerView list = rows(R.id.new_video_rv, 1);
        row(list, 0).findViewById(R.id.new_video_image).performClick();
        // view_yn N refuses the view with a toast.
        assertEquals("인증 전입니다 인증 후 볼 수 있습니다", ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.new_search_sex).performClick();
        // The sex toggle switches the list to men's videos.
        waitForText(R.id.new_video_rv, 0, R.id.new_video_info, "산");
        row(rows(R.id.new_video_rv, 1), 0).findViewById(R.id.new_video_image).performClick();
        assertEquals("같은 성별은 보기가 불가능합니다!!", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts an activity.
        assertNull(nextStarted());
    }

    @Test
    public void hotVideosInTwoColumns() throws Exception {
        member("w1", "지수", "여");
        video(11, "w1", "바다", 30, "Y", 1);
        video(12, "w1", "산", 30, "Y", 9);
        home("남");
        section(R.id.nav_hot_video);
        RecyclerView list = rows(R.id.new_video_rv, 2);
        assertEquals("산", text(row(list, 0), R.id.new_video_info));
        // The hot section lays its videos out in a two-column grid, the most liked first.
        assertEquals(2, ((androidx.recyclerview.widget.GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    /**
     * Returns the typed ShadowAlertDialog so the message of the confirmation dialog can be read.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
