/*
 * Tests the settings section of the home screen. One test taps the attendance button three times
 * against the stub server's point_history and user rows: a first grant, a same-day refusal, and a
 * refusal above the balance limit. The other test checks that a woman is told attendance is free
 * and that an authenticated member's sign button is disabled. It then walks a table of buttons,
 * each expected to start its own screen.
 */
package com.mibevo.camandchat.home;

import android.content.Intent;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.view.ConfigActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.MyPhotoActivity;
import com.mibevo.camandchat.view.NoticeActivity;
import com.mibevo.camandchat.view.PointActivity;
import com.mibevo.camandchat.view.ProfileActivity;
import com.mibevo.camandchat.view.QnAActivity;
import com.mibevo.camandchat.view.RefundActivity;
import com.mibevo.camandchat.view.ReportWriteActivity;
import com.mibevo.camandchat.view.Yk;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The settings section: my profile, the daily attendance point, the buttons to the settings screens. */
public class ConfigSectionTest extends HomeTestBase {

    @Test
    public void attendancePointOnceADayBelowTheLimit() throws Exception {
        HomeActivity home = home("남", "point", 50);
        section(R.id.nav_config);
        waitUntil(() -> "철수, 남, 30대".equals(((TextView) home.findViewById(R.id.config_user_info)).getText().toString()));

        // Given (Y1): the prices and balance reload, 50 + 100.
        home.findViewById(R.id.config_day_save).performClick();
        // Worked number: the seeded 50 points plus the 100-point grant give "150" in
        // TopApplication.MY_POINT. The server's history row keeps the 100 as a Long.
        waitUntil(() -> "150".equals(TopApplication.MY_POINT));
        assertEquals("출석 체크 포인트가 적립 되었습니다", ShadowToast.getTextOfLatestToast());
        assertEquals(100L, server.state().find("point_history", r -> app().myUserId.equals(r.get("user_id"))).get(0).get("user_point"));

        // Same day, second tap: refused while the history row from the first grant exists.
        home.findViewById(R.id.config_day_save).performClick();
        waitUntil(() -> "이미 출석 체크를 했습니다".equals(ShadowToast.getTextOfLatestToast()));

        // Above DAY_LIMIT_POINT (300) nothing is given (Y2).
        server.state().table("point_history").clear();
        // The history was cleared so the same-day rule no longer applies. The refusal below
        // therefore comes from 400 being above the limit of 300, and the balance stays 400.
        server.state().user(app().myUserId).put("point", 400);
        home.findViewById(R.id.config_day_save).performClick();
        waitUntil(() -> "보유한 포인트가 300 이하일때 적립 가능합니다".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(400L, ((Number) server.state().user(app().myUserId).get("point")).longValue());
    }

    @Test
    public void buttonsOpenTheSettingsScreens() throws Exception {
        HomeActivity home = home("여", "sms_auth", "Y");
        section(R.id.nav_config);
        home.findViewById(R.id.config_day_save).performClick();
        assertEquals("여성은 무료입니다.", ShadowToast.getTextOfLatestToast());
        // sms_auth Y is what leaves the sign button disabled and labelled "인증회원입니다".
        waitUntil(() -> !home.findViewById(R.id.sign_btn).isEnabled());
        assertEquals("인증회원입니다", ((TextView) home.findViewById(R.id.sign_btn)).getText().toString());

        // Each entry holds a button id, the expected activity, and an optional extra name and
        // value. A null name skips the extra check.
        Object[][] buttons = {
                {R.id.config_notice, NoticeActivity.class, null, null},
                {R.id.config_qna, QnAActivity.class, null, null},
                {R.id.config_go, ConfigActivity.class, null, null},
                {R.id.config_user_image_btn, ProfileActivity.class, null, null},
                {R.id.config_money, RefundActivity.class, null, null},
                {R.id.config_point, PointActivity.class, null, null},
                {R.id.config_message, MyPhotoActivity.class, "image_check_type", "more"},
                {R.id.config_report, ReportWriteActivity.class, "to_user_id", "all_config"},
                {R.id.config_yak1_btn, Yk.class, "mode", "yk1"},
                {R.id.config_yak2_btn, Yk.class, "mode", "yk2"}};
        for (Object[] b : buttons) {
            home.findViewById((Integer) b[0]).performClick();
            Intent started = nextStarted();
            assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
            if (b[2] != null) assertEquals(b[3], started.getStringExtra((String) b[2]));
        }
        home.findViewById(R.id.cybercenter).performClick();
        // The cybercenter button starts an intent whose data is a web address rather than an app
        // screen.
        assertEquals("https://www.cyber1388.kr:447/", nextStarted().getDataString());
    }
}
