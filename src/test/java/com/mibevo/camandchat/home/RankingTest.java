/*
 * Checks the ranking section for a man. Members are seeded on the stub server, and only the women
 * are expected in the list. They are ordered by good_cnt, with the tie broken by user_score. The
 * three at the top go into the image slider, and tapping a row opens that member's profile. A
 * second test checks that with no one of the other sex the empty view shows instead of the list.
 */
package com.mibevo.camandchat.home;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.UserProfileActivity;
import com.smarteist.autoimageslider.SliderView;

import org.junit.Test;

import hyogeun.github.com.colorratingbarlib.ColorRatingBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The ranking of the other sex, the top three in the slider; a profile opened from it. */
public class RankingTest extends HomeTestBase {

    @Test
    public void rankingOfTheOtherSex() throws Exception {
        // w1 and w3 tie at 3 likes; w3's score of 5.0 is expected to put her second, ahead of w1's
        // 4.5. m1's 99 likes never show, since he is the viewer's own sex.
        member("w1", "지수", "여", "good_cnt", 3, "user_score", 4.5);
        member("w2", "민지", "여", "good_cnt", 9, "user_score", 2.0);
        member("w3", "수아", "여", "good_cnt", 3, "user_score", 5.0);
        member("w4", "하나", "여", "good_cnt", 1, "user_score", 1.0);
        member("m1", "민수", "남", "good_cnt", 99, "user_score", 5.0);
        HomeActivity home = home("남");
        section(R.id.nav_ranking);

        RecyclerView list = rows(R.id.ranking_rv, 4);
        // The top row's text carries the like count with its unit before the name.
        assertTrue(text(row(list, 0), R.id.ranking_tv_user).contains("9점, 민지"));
        assertTrue(text(row(list, 1), R.id.ranking_tv_user).contains("수아"));
        assertEquals("2", text(row(list, 1), R.id.ranking_num));
        // The rating bar shows the member's user_score.
        assertEquals(5.0f, ((ColorRatingBar) row(list, 1).findViewById(R.id.ranking_score)).getRating(), 0.01);
        assertTrue(text(row(list, 2), R.id.ranking_tv_user).contains("지수"));
        SliderView slider = home.findViewById(R.id.ranking_image_slider);
        // The slider's pager is found by scanning its children for a ViewPager.
        ViewPager pages = null;
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (slider.getChildAt(i) instanceof ViewPager) pages = (ViewPager) slider.getChildAt(i);
        }
        // Four members are ranked but the slider holds only three pages.
        assertEquals(3, pages.getAdapter().getCount());

        // Tapping the last row opens w4's profile with the profile image type.
        row(list, 3).performClick();
        Intent profile = nextStarted();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("w4", profile.getStringExtra("user_id"));
        assertEquals("profile", profile.getStringExtra("img_type"));
    }

    @Test
    public void noneToRank() throws Exception {
        member("m1", "민수", "남");
        HomeActivity home = home("남");
        section(R.id.nav_ranking);
        // The empty view is waited for because the ranking arrives from the server after the
        // section opens.
        waitUntil(() -> home.findViewById(R.id.ranking_area_none).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.ranking_area_view).getVisibility());
    }
}
