/*
 * Drives the signed-in member's own-list screens against the stub server. Rows are seeded through
 * the base class helpers, each screen is opened from the home drawer, and the tests check both
 * what the rows show and what the server's tables and files hold after each tap. Deletions go
 * through an AlertDialog whose positive button confirm presses. The last test pays for a watch by
 * fetching the play page directly, then checks that reopening the video from the watched list
 * costs nothing more.
 */
package com.mibevo.camandchat.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.AudioViewActivity;
import com.mibevo.camandchat.view.MyAudioActivity;
import com.mibevo.camandchat.view.MyVideoActivity;
import com.mibevo.camandchat.view.MyViewVideoActivity;
import com.mibevo.camandchat.view.VideoViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My videos and clips (paged, open, delete ticked, delete all) and what I watched (reopen while open). */
public class MyListsTest extends MediaTestBase {

    /**
     * Uses the adapter's item count rather than getChildCount, because a RecyclerView only has
     * children for the rows it has laid out, and with 21 rows that is fewer than the rows it
     * holds.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /**
     * Casts the latest dialog to the androidx AlertDialog, so the tap just before must have opened
     * one, or the cast fails.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myVideosPagedOpenDeleteTheTickedOnesThenAll() throws Exception {
        signIn("여", 0);
        // Each of the 21 videos is priced 10. The wait below for 21 items shows that every seeded
        // row reaches the adapter, not only a first page.
        for (int i = 1; i <= 21; i++) video(app().myUserId, "영상 " + i, 10);
        home(R.id.nav_my_video);
        MyVideoActivity screen = open(MyVideoActivity.class, started(MyVideoActivity.class));
        RecyclerView list = screen.findViewById(R.id.my_video_rv);
        waitUntil(() -> count(list) == 21);
        // Child 0 holds video 21, the last seeded and so the one with the highest seq, which shows
        // the list puts the newest first.
        View newest = list.getChildAt(0);
        assertEquals("영상 21", ((TextView) newest.findViewById(R.id.my_video_info)).getText().toString());
        // The row shows the seeded price with a P suffix and the view count of 0 that video()
        // stores.
        assertEquals("10P, view:0", ((TextView) newest.findViewById(R.id.my_video_price)).getText().toString());

        newest.findViewById(R.id.my_video_image).performClick();
        Intent play = started(VideoViewActivity.class);
        // Opening one's own video passes view_type "MV" and loads myPlay.do for the viewer's id.
        // Fetching that URL shows the stub answers it with a video element.
        assertEquals("MV", play.getStringExtra("view_type"));
        VideoViewActivity mine = open(VideoViewActivity.class, play);
        String url = shadowOf((WebView) mine.findViewById(R.id.video_web_view)).getLastLoadedUrl();
        assertTrue(url.startsWith("http://server.example:8080/video/myPlay.do?view_user_id=" + app().myUserId));
        assertTrue(fetch(url).contains("<video id=\"v\""));

        // Ticks the two top rows, videos 21 and 20. After the confirmation both the list and the
        // server table drop from 21 to 19.
        newest.findViewById(R.id.my_video_delete_checkbox).performClick();
        list.getChildAt(1).findViewById(R.id.my_video_delete_checkbox).performClick();
        screen.findViewById(R.id.btn_video_my_check_delete).performClick();
        confirm();
        waitUntil(() -> count(list) == 19);
        assertEquals("선택한 10초영상 삭제!!", toast());
        assertEquals(19, server.state().table("video").size());

        // Deleting everything also removes every file under upload/movie, both the mp4 and the jpg
        // entries that video() stored.
        screen.findViewById(R.id.btn_my_video_all_delete).performClick();
        confirm();
        waitUntil(() -> count(list) == 0);
        assertEquals("전체삭제!!", toast());
        assertTrue(server.state().files.keySet().stream().noneMatch(path -> path.startsWith("upload/movie/")));
    }

    @Test
    public void myClipsOpenDeleteTheTickedOnesThenAll() throws Exception {
        signIn("남", 0);
        clip(app().myUserId, "무료 음성", 0);
        // The priced clip's row is kept so its seq can be compared with what the listening screen
        // receives.
        Map<String, Object> priced = clip(app().myUserId, "유료 음성", 30);
        home(R.id.nav_my_audio);
        MyAudioActivity screen = open(MyAudioActivity.class, started(MyAudioActivity.class));
        RecyclerView list = screen.findViewById(R.id.my_audio_rv);
        // Both rows fit on screen, so the child count is enough here. Row 0 is the priced clip,
        // which was added second.
        waitUntil(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("유료 음성", ((TextView) row.findViewById(R.id.tv_my_audio_title)).getText().toString());
        assertEquals("30별", ((TextView) row.findViewById(R.id.bbs_my_audio_point)).getText().toString());
        // A clip with price 0 shows the free label instead of an amount.
        assertEquals("무료", ((TextView) list.getChildAt(1).findViewById(R.id.bbs_my_audio_point)).getText().toString());

        row.findViewById(R.id.btn_my_audio_listen).performClick();
        Intent listen = started(AudioViewActivity.class);
        assertEquals(String.valueOf(priced.get("seq")), listen.getStringExtra("seq"));
        assertEquals(app().myUserId, listen.getStringExtra("user_id"));

        // With nothing ticked, the button only shows a toast, so no confirm follows this tap.
        screen.findViewById(R.id.btn_audio_my_check_delete).performClick();
        assertEquals("선택하세요!!", toast());
        row.findViewById(R.id.my_audio_delete_checkbox).performClick();
        // Idles past the single-click guard. Without it, the second tap on the same button within
        // a second would be ignored.
        later();
        screen.findViewById(R.id.btn_audio_my_check_delete).performClick();
        confirm();
        waitUntil(() -> count(list) == 1);
        // Only the free clip is left, so the ticked priced row was the one removed.
        assertEquals("무료 음성", server.state().table("audio").get(0).get("audio_title"));

        screen.findViewById(R.id.btn_my_audio_all_delete).performClick();
        confirm();
        waitUntil(() -> count(list) == 0);
        assertTrue(server.state().table("audio").isEmpty());
    }

    @Test
    public void reopenAVideoIWatchedWhileItIsOpen() throws Exception {
        // Starts with 100 points, and the video below costs 30.
        Map<String, Object> me = signIn("남", 100);
        member("w1", "지은", "여");
        Map<String, Object> video = video("w1", "오늘의 제 모습", 30);
        // Watched once: the play page the WebView loaded charged the price.
        fetch("http://server.example:8080/video/play.do?view_user_id=" + app().myUserId + "&seq=" + video.get("seq"));
        // 100 minus the price of 30 leaves 70.
        assertEquals(70L, num(me.get("point")));

        // The watched list is reached from a button in the video section, not from the drawer.
        home(R.id.nav_video).findViewById(R.id.my_view_list_btn).performClick();
        MyViewVideoActivity screen = open(MyViewVideoActivity.class, started(MyViewVideoActivity.class));
        RecyclerView list = screen.findViewById(R.id.my_view_video_rv);
        waitUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        String until = ((TextView) row.findViewById(R.id.my_view_video_end_date)).getText().toString();
        // The end date shown is tomorrow, followed by a space and the time part, so a paid watch
        // stays open until the next day.
        assertTrue(until, until.startsWith("~" + LocalDate.now().plusDays(1) + " "));
        row.findViewById(R.id.my_view_video_image).performClick();
        Intent again = started(VideoViewActivity.class);
        // Reopening from the watched list passes "MVV" and the owner's id, w1, instead of the
        // viewer's own id.
        assertEquals("MVV", again.getStringExtra("view_type"));
        assertEquals("w1", again.getStringExtra("user_id"));

        VideoViewActivity replay = open(VideoViewActivity.class, again);
        String url = shadowOf((WebView) replay.findViewById(R.id.video_web_view)).getLastLoadedUrl();
        assertTrue(fetch(url).contains("<video id=\"v\""));
        // The balance is still 70, so playing again while the watch is open charges nothing.
        assertEquals(70L, num(me.get("point")));
    }
}
