/*
 * Checks the titles PointListActivity shows each member, drawn from one set of point_history rows
 * that both members appear in. Each test seeds the table and switches the app's signed-in id and
 * sex. It then goes through the refund hub's history button and lays the list out so every row has
 * a view holder. Finally it reads each title in order.
 */
package com.mibevo.camandchat.point;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.PointListActivity;
import com.mibevo.camandchat.view.RefundActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static stubs.server.StubServer.result;

/** My point history (PointListActivity), opened from the refund hub. */
public class PointHistoryTest extends AppTestBase {

    @Test
    public void myHistoryListsWhatIPaidAndBought() {
        seed();

        // Newest first: the man sees his message, his call request and his top-up. Each title
        // carries the amount, and the paid rows also carry the other member's name.
        assertEquals(List.of("쪽지 (영희) 포인트 -10", "영상신청 (영희) 포인트 -50", "포인트 충전 포인트 100"), historyOf("u-man", "남"));
    }

    @Test
    public void womenDoNotSeeCallChargesNorMessagesSentToThem() {
        seed();

        // The woman sees her attendance row and her own message. The man's rows that name her as
        // recipient are left out.
        assertEquals(List.of("출석 포인트 20", "쪽지 (철수) 포인트 -10"), historyOf("u-woman", "여"));
    }

    /** A man bought points, asked a woman for a call and wrote her; she wrote him back and got her attendance points. */
    private void seed() {
        // The five rows are stamped an hour apart, and that order is the one the list's expected
        // order follows.
        member("u-man", "철수", "남");
        member("u-woman", "영희", "여");
        add("u-man", "충전", "", "", "포인트 충전", 100, "2024-01-01 10:00:00");
        add("u-man", "영상신청", "u-woman", "영희", "영상신청", -50, "2024-01-01 11:00:00");
        add("u-man", "쪽지", "u-woman", "영희", "쪽지", -10, "2024-01-01 12:00:00");
        add("u-woman", "쪽지", "u-man", "철수", "쪽지", -10, "2024-01-01 13:00:00");
        add("u-woman", "출석", "", "", "출석", 20, "2024-01-01 14:00:00");
    }

    /**
     * Appends one row straight into the server's point_history table, without going through the
     * app.
     */
    private void add(String userId, String type, String toId, String toName, String memo, long point, String date) {
        server.state().table("point_history").add(result("user_id", userId, "user_point_type", type, "to_user_id", toId,
                "to_user_name", toName, "user_memo", memo, "user_point", point, "reg_date", date));
    }

    /** The rows' titles, as the member sees them from the refund hub (which the settings section opens). */
    private List<String> historyOf(String userId, String sex) {
        // The list is fetched for whoever app().myUserId names, so setting it chooses whose
        // history is shown.
        app().myUserId = userId;
        app().myUserSex = sex;
        RefundActivity hub = open(RefundActivity.class, new Intent(app(), RefundActivity.class));
        hub.findViewById(R.id.user_point_list_btn).performClick();
        PointListActivity list = open(PointListActivity.class, nextStarted());
        RecyclerView rv = list.findViewById(R.id.point_rv);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        // A 480x2000 layout gives room for every row. Without it, findViewHolderForAdapterPosition
        // would return null for positions that were never laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.point_tv_title)).getText().toString());
        }
        return titles;
    }
}
