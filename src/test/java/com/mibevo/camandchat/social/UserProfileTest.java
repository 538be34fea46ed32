/*
 * Tests the screen that shows another member. Members, a like count and past video chats are
 * seeded into server.state(), and the screen is reached by tapping a conversation row or opened
 * directly through profile(). The tests then check what the screen loads: the title, the rating
 * and the chat list with its durations and times. They also check where its three buttons lead,
 * and the toasts it shows when the member is yourself or of the same sex. The last test closes the
 * screen before the server replies and checks that nothing is loaded into it.
 */
package com.mibevo.camandchat.social;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.MessageSendActivity;
import com.mibevo.camandchat.view.ReportWriteActivity;
import com.mibevo.camandchat.view.UserProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import hyogeun.github.com.colorratingbarlib.ColorRatingBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Another member's profile. */
public class UserProfileTest extends SocialTestBase {

    /** As the ranking opens it. */
    private UserProfileActivity profile(String userId) {
        Intent intent = new Intent(app(), UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("img_type", "profile");
        return open(UserProfileActivity.class, intent);
    }

    /**
     * Builds a timestamp in the server's date format, 30 seconds further back so the elapsed time
     * sits just past the whole hour. For example, ago(3) is 3 h 0 min 30 s ago, which the list
     * shows as 03시간 00분전.
     */
    private static String ago(int hours) {
        return LocalDateTime.now().minusHours(hours).minusSeconds(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void showsTheMemberAndTheirPastVideoChats() throws Exception {
        pair();
        // A good_cnt of 4 is expected back as a rating of 4.0 on the ColorRatingBar.
        server.state().user("w1").put("good_cnt", 4);
        member("m2", "영수", "남");
        // Both seeded chats involve w1, once as receiver and once as sender, so both are listed on
        // w1's profile. out_point_time is in milliseconds: 65000 ms is 65 s, shown as 00:01:05.
        seed("vc_chat", "from_user_id", "m2", "to_user_id", "w1", "out_point_time", 65000, "reg_date", ago(50));
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s and shows as 01:02:03. At 3 hours old this
        // chat is newer than the 50-hour one, so it is row 0.
        seed("vc_chat", "from_user_id", "w1", "to_user_id", "m1", "out_point_time", 3723000, "reg_date", ago(3));
        messages();
        row(conversations(1), 0).findViewById(R.id.msgImageView).performClick();
        UserProfileActivity activity = open(UserProfileActivity.class, nextStarted());
        RecyclerView rv = activity.findViewById(R.id.user_profile_rv);
        // The title and the chat list arrive from the server after the screen opens, so the test
        // waits for both before reading rows.
        waitUntil(() -> "영희, 30대".equals(String.valueOf(activity.getSupportActionBar().getTitle())) && rv.getAdapter().getItemCount() == 2);

        assertEquals(4.0f, ((ColorRatingBar) activity.findViewById(R.id.cam_good_score)).getRating(), 0.01);
        assertEquals("대화 : 01:02:03", ((TextView) row(rv, 0).findViewById(R.id.user_profile_tv_name)).getText().toString());
        assertEquals("03시간 00분전", ((TextView) row(rv, 0).findViewById(R.id.user_profile_cam_date)).getText().toString());
        assertEquals("대화 : 00:01:05", ((TextView) row(rv, 1).findViewById(R.id.user_profile_tv_name)).getText().toString());
        // 50 hours is 2 whole days (50 / 24 = 2), so this row shows days rather than hours.
        assertEquals("2일전", ((TextView) row(rv, 1).findViewById(R.id.user_profile_cam_date)).getText().toString());

        activity.findViewById(R.id.user_profile_chat).performClick();
        Intent message = nextStarted();
        assertEquals(MessageSendActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("w1", message.getStringExtra("to_user_id"));
        assertEquals("영희", message.getStringExtra("to_user_name"));
        activity.findViewById(R.id.user_profile_cam).performClick();
        Intent call = nextStarted();
        assertEquals(CamCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("w1", call.getStringExtra("to_user_id"));
        activity.findViewById(R.id.user_profile_warning).performClick();
        Intent report = nextStarted();
        assertEquals(ReportWriteActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("영희", report.getStringExtra("to_user_name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesMyselfAndTheSameSex() {
        loginAs("m1", "철수", "남");
        member("m2", "영수", "남");
        // Opening your own profile and tapping chat is refused with a toast at once, without
        // waiting for anything to load.
        UserProfileActivity mine = profile("m1");
        mine.findViewById(R.id.user_profile_chat).performClick();
        assertEquals("본인입니다", ShadowToast.getTextOfLatestToast());

        UserProfileActivity other = profile("m2");
        // The test waits for the loaded title before tapping cam, so the same-sex check runs with
        // the member's data in place.
        waitUntil(() -> "영수, 30대".equals(String.valueOf(other.getSupportActionBar().getTitle())));
        other.findViewById(R.id.user_profile_cam).performClick();
        assertEquals("같은 성별은 영상채팅이 불가능 합니다!!", ShadowToast.getTextOfLatestToast());
    }

    /** Left before the profile comes back: the late answer loads nothing into the closed screen. */
    @Test
    public void leftBeforeTheProfileArrives() throws Exception {
        loginAs("m1", "철수", "남");
        member("w1", "영희", "여");
        Intent intent = new Intent(app(), UserProfileActivity.class).putExtra("user_id", "w1").putExtra("img_type", "profile");
        UserProfileActivity gone = closedBeforeTheReplies(UserProfileActivity.class, intent);
        assertNull(((ImageView) gone.findViewById(R.id.user_profile_image)).getDrawable());
    }
}
