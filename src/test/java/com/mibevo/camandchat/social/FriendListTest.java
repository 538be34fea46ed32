/*
 * Checks m1's favourites list, opened from the home's Messages section. Twenty-one seeded
 * favourites force a second page of 20. Deleting one must reload the list from the first page, and
 * paging past exactly 20 must end the list without changing its rows. The call button on a row is
 * also checked.
 */
package com.mibevo.camandchat.social;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.FriendListActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class FriendListTest extends SocialTestBase {

    /** From Messages: my favourites, paged by 20; removing one (after paging) lists them again from the first page; call one. */
    @Test
    public void listsFavouritesRemovesOneAndCallsOne() throws Exception {
        loginAs("m1", "철수", "남");
        // Twenty-one favourites share one reg_date: one more than a page of 20.
        for (int i = 1; i <= 21; i++) {
            member("w" + i, "영희" + i, "여");
            seed("my_friend", "my_id", "m1", "to_user_id", "w" + i, "to_user_name", "영희" + i, "reg_date", "2024-01-01 10:00:00");
        }
        messages().findViewById(R.id.btn_my_friend_list).performClick();
        FriendListActivity activity = open(FriendListActivity.class, startedFromHome());
        RecyclerView rv = activity.findViewById(R.id.friend_rv);
        waitUntil(() -> rv.getAdapter().getItemCount() == 20);
        // Binding row 19, the last row of the first page, makes the list ask for page 2, so the
        // count grows to 21 and row 20 is w1's.
        row(rv, 19);
        waitUntil(() -> rv.getAdapter().getItemCount() == 21);
        assertEquals("영희1님", ((TextView) row(rv, 20).findViewById(R.id.friend_tv_title)).getText().toString());

        // Deleting w1 leaves 20 on the server and reloads from the first page, so row 0 is then
        // w21.
        row(rv, 20).findViewById(R.id.btn_friend_delete).performClick();
        waitUntil(() -> "삭제 했습니다".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals(20, server.state().table("my_friend").size());
        assertEquals("영희21님", ((TextView) row(rv, 0).findViewById(R.id.friend_tv_title)).getText().toString());
        // Exactly 20 are left: the next page comes back empty and the 20 rows stay.
        row(rv, 19);
        // isEnd is a private field of the activity, set once a page comes back empty.
        waitUntil(() -> ReflectionHelpers.<Boolean>getField(activity, "isEnd"));
        assertEquals(20, rv.getAdapter().getItemCount());

        // A row's button starts CamCallActivity with that row's member, here w21.
        row(rv, 0).findViewById(R.id.friend_msg_view).performClick();
        Intent call = nextStarted();
        assertEquals(CamCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("w21", call.getStringExtra("to_user_id"));
        assertEquals("영희21", call.getStringExtra("to_user_name"));
    }
}
