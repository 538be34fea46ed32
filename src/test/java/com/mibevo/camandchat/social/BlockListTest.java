/*
 * Walks the block list opened from the Messages screen against the stub server's black_list table,
 * paged by 20. It covers the first page, the second page reached by scrolling to the end, an
 * unblock that reloads from page one, and a final empty page that sets the activity's isEnd flag.
 */
package com.mibevo.camandchat.social;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.BlockListActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BlockListTest extends SocialTestBase {

    /** From Messages: my blocks, paged by 20; unblocking one reloads the list from the first page. */
    @Test
    public void listsBlocksByPageAndUnblocksOne() throws Exception {
        loginAs("m1", "철수", "남");
        // 21 blocked members is one more than a page, so the second page holds only 영희1.
        for (int i = 1; i <= 21; i++) {
            member("w" + i, "영희" + i, "여");
            seed("black_list", "user_id", "m1", "black_user_id", "w" + i, "reg_date", "2024-01-01 10:00:00");
        }
        messages().findViewById(R.id.btn_block_list).performClick();
        BlockListActivity activity = open(BlockListActivity.class, nextStarted());
        RecyclerView rv = activity.findViewById(R.id.block_rv);
        waitUntil(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals("영희21", ((TextView) row(rv, 0).findViewById(R.id.block_tv_title)).getText().toString());

        // Bringing the last row of the first page into view asks for the next page.
        row(rv, 19);
        waitUntil(() -> rv.getAdapter().getItemCount() == 21);
        assertEquals("영희1", ((TextView) row(rv, 20).findViewById(R.id.block_tv_title)).getText().toString());

        row(rv, 20).findViewById(R.id.btn_block_delete).performClick();
        waitUntil(() -> "차단을 해제 했습니다".equals(ShadowToast.getTextOfLatestToast()));
        // After the unblock, the list starts over from page one and shows all 20 remaining rows.
        waitUntil(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals(20, server.state().table("black_list").size());
        assertFalse(server.state().table("black_list").stream().anyMatch(r -> "w1".equals(r.get("black_user_id"))));
        assertEquals("영희21", ((TextView) row(rv, 0).findViewById(R.id.block_tv_title)).getText().toString());

        // Exactly 20 are left: the next page comes back empty and the 20 rows stay.
        row(rv, 19);
        // isEnd is private state of the activity, read by reflection; it turns true once a page
        // comes back empty.
        waitUntil(() -> ReflectionHelpers.<Boolean>getField(activity, "isEnd"));
        assertEquals(20, rv.getAdapter().getItemCount());
        // The latest toast is still the unblock's, so the empty page shows none.
        assertEquals("차단을 해제 했습니다", ShadowToast.getTextOfLatestToast());
    }
}
