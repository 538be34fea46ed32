/*
 * Covers the notice screens: the list opened from the settings section, one notice opened from
 * that list, a late reply after the viewer is closed, the empty list, and a pushed admin notice
 * shown over HomeActivity. Rows of the stub server's notice table supply the expected values.
 */
package com.mibevo.camandchat.settings;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.NoticeActivity;
import com.mibevo.camandchat.view.NoticePopupActivity;
import com.mibevo.camandchat.view.NoticeViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NoticeTest extends SettingsTestBase {

    private NoticeActivity openNotices() {
        return open(NoticeActivity.class, fromSettings(R.id.config_notice, NoticeActivity.class));
    }

    @Test
    public void listsTheNoticesAndShowsOne() {
        me("민수", "남");
        // The notice table's last row is the newest, and it should appear as the list's first row.
        Map<String, Object> newest = server.state().table("notice").get(server.state().table("notice").size() - 1);
        NoticeActivity list = openNotices();
        RecyclerView rv = list.findViewById(R.id.notice_rv);
        // The list loads from the server after opening, so this waits until the adapter holds
        // every table row.
        waitUntil(() -> rv.getAdapter().getItemCount() == server.state().table("notice").size());
        // Robolectric runs no layout pass by itself; measuring and laying out the RecyclerView
        // creates its child views, and without it getChildAt(0) returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        View first = rv.getChildAt(0);
        assertEquals(newest.get("title"), ((TextView) first.findViewById(R.id.notice_tv_title)).getText().toString());
        assertEquals(newest.get("reg_date"), ((TextView) first.findViewById(R.id.notice_tv_date)).getText().toString());

        first.performClick();
        Intent one = nextStarted();
        assertEquals(NoticeViewActivity.class.getName(), one.getComponent().getClassName());
        NoticeViewActivity view = open(NoticeViewActivity.class, one);
        // The request's progress dialog shows first; the notice's own dialog comes with the reply.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.notice_memo) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), newest.get("title").toString()));
        assertEquals(newest.get("memo"), ((TextView) dialog.findViewById(R.id.notice_memo)).getText().toString());
        assertEquals(newest.get("reg_date"), ((TextView) dialog.findViewById(R.id.notice_reg_date)).getText().toString());
        // Opening the notice once makes the server count exactly one view on it.
        assertEquals(1L, newest.get("view_cnt"));

        // Cancel closes the dialog and also finishes NoticeViewActivity.
        findText(dialog.getWindow().getDecorView(), "취소").performClick();
        assertTrue(view.isFinishing());
    }

    /** Backed out of before the notice comes back: the late reply opens no dialog on the closed screen. */
    @Test
    public void backedOutBeforeTheNoticeArrives() throws Exception {
        me("민수", "남");
        Object seq = server.state().table("notice").get(0).get("seq");
        // The viewer is opened directly with the first notice's seq as a String extra.
        closedBeforeTheReplies(NoticeViewActivity.class, new Intent(app(), NoticeViewActivity.class).putExtra("seq", String.valueOf(seq)));
        // The latest dialog is the request's progress dialog; having no notice_memo means the
        // notice dialog never opened.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.notice_memo));
    }

    @Test
    public void anEmptyListSaysSo() {
        me("민수", "남");
        // With the table emptied, the list request returns nothing and a toast is shown instead of
        // rows.
        server.state().table("notice").clear();
        openNotices();
        waitUntil(() -> "공지사항이 없습니다!!".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A pushed MANAGER_NOTI notification opens HomeActivity with the push's title and memo. */
    @Test
    public void showsAPushedAdminNotice() {
        me("민수", "남");
        Intent push = new Intent(app(), HomeActivity.class).putExtra("mode", "MANAGER_NOTI")
                .putExtra("title", "점검 안내").putExtra("memo", "오늘 밤 2시부터 점검합니다.");
        open(HomeActivity.class, push);
        // started() passes over the other intents HomeActivity starts and returns the popup's.
        NoticePopupActivity popup = open(NoticePopupActivity.class, started(NoticePopupActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "점검 안내"));
        assertEquals("오늘 밤 2시부터 점검합니다.", ((TextView) dialog.findViewById(R.id.notice_view_text)).getText().toString());

        findText(dialog.getWindow().getDecorView(), "취소").performClick();
        assertTrue(popup.isFinishing());
    }
}
