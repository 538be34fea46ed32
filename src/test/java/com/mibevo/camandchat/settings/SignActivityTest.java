/*
 * Covers phone verification opened from the settings section. The SIM number fills in the form,
 * and sending stores a code in the stub server's sms table. Entering that code sets sms_auth to
 * "Y", while a wrong code or a lapsed three-minute window hands control back to the send button,
 * as a failed send also does. sendCode() and enterCode() hold the steps the tests share, and the
 * tests read the sent code from the server rather than from the screen.
 */
package com.mibevo.camandchat.settings;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.SignActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignActivityTest extends SettingsTestBase {
    private static final String PHONE = "01012345678";

    @Before
    public void simNumber() {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
    }

    private SignActivity openSign() {
        return open(SignActivity.class, fromSettings(R.id.sign_btn, SignActivity.class));
    }

    /** Taps "send code" and waits for the code entry to open; returns the code the phone received. */
    private String sendCode(SignActivity activity) {
        activity.findViewById(R.id.sign_key_btn).performClick();
        // The code entry button turns on only after a successful send, so this marks the code as
        // stored.
        waitUntil(() -> activity.findViewById(R.id.sign_write_btn).isEnabled());
        // The first sms row for this member is the one just sent, since each test sends once.
        List<Map<String, Object>> sms = server.state().find("sms", row -> app().myUserId.equals(row.get("user_id")));
        assertEquals(PHONE, sms.get(0).get("sign_phone"));
        return sms.get(0).get("code").toString();
    }

    private void enterCode(SignActivity activity, String code) {
        ((BootstrapEditText) activity.findViewById(R.id.sign_key)).setText(code);
        activity.findViewById(R.id.sign_write_btn).performClick();
    }

    @Test
    public void theCodeSentBySmsVerifiesTheMember() {
        Map<String, Object> me = me("민수", "남");
        SignActivity activity = openSign();
        assertEquals(PHONE, ((BootstrapEditText) activity.findViewById(R.id.sign_phone)).getText().toString());

        String code = sendCode(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_key_txt).getVisibility());
        // While a code is pending, the send button stays off.
        assertFalse(activity.findViewById(R.id.sign_key_btn).isEnabled());
        enterCode(activity, code);

        waitUntil(activity::isFinishing);
        assertEquals("인증되었습니다", ShadowToast.getTextOfLatestToast());
        assertEquals("Y", me.get("sms_auth"));
    }

    @Test
    public void aWrongCodeIsRefused() {
        Map<String, Object> me = me("민수", "남");
        SignActivity activity = openSign();
        String code = sendCode(activity);
        // Any code other than the sent one: "000000", or "111111" when "000000" was sent.
        enterCode(activity, code.equals("000000") ? "111111" : "000000");

        // A refusal re-enables send, disables entry and leaves the member unverified.
        waitUntil(() -> activity.findViewById(R.id.sign_key_btn).isEnabled());
        assertEquals("인증 오류!!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.sign_write_btn).isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals("N", me.get("sms_auth"));
    }

    @Test
    public void theCodeEntryClosesAfterThreeMinutes() {
        me("민수", "남");
        SignActivity activity = openSign();
        sendCode(activity);
        TextView left = activity.findViewById(R.id.sign_key_txt);

        // 175 of the 180 seconds pass, so the countdown shows single-digit seconds left and entry
        // is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(175));
        assertTrue(left.getText().toString(), left.getText().toString().startsWith("00:00:0"));
        assertTrue(activity.findViewById(R.id.sign_write_btn).isEnabled());
        // Six more seconds take it past 180: the timer ends, entry closes and send opens again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("인증제한시간 종료!!", left.getText().toString());
        assertFalse(activity.findViewById(R.id.sign_write_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.sign_key_btn).isEnabled());
    }

    @Test
    public void afterASendFailureTheSendButtonComesBack() {
        SignActivity activity = openSign();
        server.state().users.clear(); // the member is gone from the server: the send is refused
        activity.findViewById(R.id.sign_key_btn).performClick();

        // The refused send shows a toast and returns the screen to its state before the tap, with
        // send on and entry off.
        waitUntil(() -> "인증번호 전송 오류!!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.sign_key_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.sign_write_btn).isEnabled());
    }
}
