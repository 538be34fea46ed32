/*
 * Sends reports through the dialog that ReportWriteActivity shows. From the settings section the
 * member types the target; from a chat the target arrives in the intent. The stub server's report
 * table holds what was sent.
 */
package com.mibevo.camandchat.settings;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.ReportWriteActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReportWriteActivityTest extends SettingsTestBase {

    /**
     * The activity's content is a dialog, so the latest dialog is what the tests fill in and tap.
     */
    private Dialog openReport(Intent intent) {
        open(ReportWriteActivity.class, intent);
        return ShadowDialog.getLatestDialog();
    }

    /** From the settings section (config_report): the target is typed by the member. */
    @Test
    public void reportsATypedTargetFromSettings() {
        me("민수", "남");
        Dialog dialog = openReport(fromSettings(R.id.config_report, ReportWriteActivity.class));
        ((EditText) dialog.findViewById(R.id.report_user_str)).setText("지수");
        ((EditText) dialog.findViewById(R.id.report_write_str)).setText("욕설을 했어요");
        findText(dialog.getWindow().getDecorView(), "신고").performClick();

        waitUntil(() -> "신고 완료".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> report = server.state().table("report").get(0);
        assertEquals(app().myUserId, report.get("user_id"));
        // Reports from settings carry the fixed target id all_config, and the typed name goes to
        // to_user_name.
        assertEquals("all_config", report.get("to_user_id"));
        assertEquals("지수", report.get("to_user_name"));
        assertEquals("욕설을 했어요", report.get("memo"));
        // The dialog closes once the report is accepted.
        assertFalse(dialog.isShowing());
    }

    /** From a chat or a profile the target is given (as ChatActivity passes it); the text may not be empty. */
    @Test
    public void anEmptyReportIsRefused() {
        me("민수", "남");
        Dialog dialog = openReport(new Intent(app(), ReportWriteActivity.class)
                .putExtra("to_user_id", "u2").putExtra("to_user_name", "지수"));
        // The target name from the intent fills the field in advance.
        assertEquals("지수", ((EditText) dialog.findViewById(R.id.report_user_str)).getText().toString());
        ((EditText) dialog.findViewById(R.id.report_write_str)).setText("  ");
        // Whitespace alone counts as empty: the report is refused at once, the dialog stays open
        // and nothing reaches the server.
        findText(dialog.getWindow().getDecorView(), "신고").performClick();

        assertEquals("신고 내용을 입력 하세요", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(server.state().table("report").isEmpty());
    }
}
