/*
 * Drives the settings screen opened from HomeActivity's settings section against the stub server.
 * One test reads and changes the notification mode and the connect-push flag, then follows the
 * version button to the store. The other test withdraws the member. Each test seeds the member row
 * through me(), whose returned map is the server's row, so assertions on it check what the app
 * wrote back.
 */
package com.mibevo.camandchat.settings;

import android.content.Intent;
import android.widget.CheckBox;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.ConfigActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.preference.PowerPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.time.LocalDate;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigActivityTest extends SettingsTestBase {

    /**
     * Each call opens a new HomeActivity and taps config_go there, then opens the screen from the
     * intent that tap started.
     */
    private ConfigActivity openSettings() {
        return open(ConfigActivity.class, fromSettings(R.id.config_go, ConfigActivity.class));
    }

    @Test
    public void showsAndChangesTheNotificationModeAndOpensTheStorePage() {
        // noti_yn "V" is vibration only, so the screen should start with just the vibrator box
        // checked.
        Map<String, Object> me = me("민수", "남", "noti_yn", "V", "connect_push", "N");
        ConfigActivity activity = openSettings();
        CheckBox ring = activity.findViewById(R.id.config_ring);
        CheckBox vibrator = activity.findViewById(R.id.config_vibrator);
        // The mode reaches the screen from the server later, so the boxes are read only once
        // myPushYn holds it.
        waitUntil(() -> "V".equals(app().myPushYn));
        assertTrue(vibrator.isChecked());
        assertFalse(ring.isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.config_connect_push)).isChecked());

        ring.performClick(); // ring + vibrator = "A"
        waitUntil(() -> "A".equals(me.get("noti_yn")));
        waitUntil(() -> "설정변경완료!!".equals(ShadowToast.getTextOfLatestToast()));
        // Silent mode clears the ring box and overrides the vibrator choice, so the stored mode
        // becomes "M", not "A".
        activity.findViewById(R.id.config_no_sound).performClick(); // silent wins: "M"
        waitUntil(() -> "M".equals(me.get("noti_yn")));
        assertFalse(ring.isChecked());
        // the messaging service reads the choice from the preference at every push
        waitUntil(() -> "M".equals(PowerPreference.getDefaultFile().getString("myPushYn")));
        // Toggling connect-push writes connect_push on the server and myConnectPush in the app;
        // the assertion after it shows noti_yn stays "M".
        activity.findViewById(R.id.config_connect_push).performClick();
        waitUntil(() -> "Y".equals(me.get("connect_push")));
        waitUntil(() -> "Y".equals(app().myConnectPush));
        assertEquals("M", me.get("noti_yn"));

        BootstrapButton version = activity.findViewById(R.id.config_version_btn);
        assertEquals("버전정보( Var.1.0 )", version.getText().toString());
        // Consumes the intent recorded before the tap, so the next read returns what the version
        // button starts.
        nextStarted();
        version.performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mibevo.camandchat", store.getDataString());
    }

    @Test
    public void withdrawalMarksTheMemberOutDeletesMessagesAndEndsTheApp() {
        Map<String, Object> me = me("민수", "남");
        // A single unread message in the local database; the withdrawal must bring the count from
        // "1" to "0".
        ChatMsgVo unread = new ChatMsgVo();
        unread.setMessage_key("1");
        unread.setMemo("안녕");
        unread.setRead_yn("N");
        app().mDbManager.setMessage(unread);
        assertEquals("1", app().mDbManager.getMessageAllCnt());
        ConfigActivity activity = openSettings();

        activity.findViewById(R.id.config_out_btn).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // ExitTrap records the status passed to System.exit and refuses it, so the JVM keeps
        // running; try-with-resources removes it even when an assertion fails.
        try (ExitTrap exit = new ExitTrap()) {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            try {
                // If the app exits during the looper work that waitUntil runs, the trap's
                // SecurityException comes out here.
                waitUntil(() -> exit.status != null);
            } catch (SecurityException stopped) {
                // the app's System.exit, refused by the trap
            }
            assertEquals(Integer.valueOf(0), exit.status);
        }
        assertEquals("N", me.get("use_yn"));
        // out_date must be today's date in LocalDate's yyyy-MM-dd form.
        assertEquals(LocalDate.now().toString(), me.get("out_date"));
        assertEquals("0", app().mDbManager.getMessageAllCnt());
        assertTrue(activity.isFinishing());
    }
}
