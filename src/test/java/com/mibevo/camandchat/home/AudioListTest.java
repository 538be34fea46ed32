/*
 * Runs the voice-clip section against the stub server. Rows seeded with row(...) become the clip
 * list, and a tap on listen goes through a point confirmation before the started intent is
 * checked. The test then seeds an audio_view row for the same seq and member. After that, the same
 * tap starts a screen with view_yn Y, and the my_view_audio button opens the list of clips already
 * listened to.
 */
package com.mibevo.camandchat.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.fragment.AudioFragment;
import com.mibevo.camandchat.view.AudioViewActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.MyViewAudioActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice clips (AudioFragment) and paid listening. */
public class AudioListTest extends HomeTestBase {

    @Test
    public void aManPaysToListenAfterConfirming() throws Exception {
        member("w1", "지수", "여");
        // reg_date three days back makes the name label end in "3일전". audio_price 20 feeds both
        // the "20별" label and the 20-point confirmation text.
        row("audio", "seq", 21, "user_id", "w1", "audio_title", "좋은 아침", "audio_price", 20, "view_yn", "Y", "good_cnt", 0,
                "reg_date", LocalDate.now().minusDays(3) + " 00:00");
        HomeActivity home = home("남", "point", 100);
        section(R.id.nav_audio);
        assertEquals(AudioFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.home_container).getClass());
        RecyclerView list = rows(R.id.audio_rv, 1);
        assertEquals("좋은 아침", text(row(list, 0), R.id.tv_audio_title));
        assertTrue(text(row(list, 0), R.id.tv_audio_name).endsWith("3일전"));
        assertEquals("20별", text(row(list, 0), R.id.bbs_audio_point));

        row(list, 0).findViewById(R.id.btn_audio_listen).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("20포인트가 소모 됩니다."));
        // Confirming starts AudioViewActivity with the clip's seq as the string "21" and view_type
        // "V".
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent listen = nextStarted();
        assertEquals(AudioViewActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals("21", listen.getStringExtra("seq"));
        assertEquals("V", listen.getStringExtra("view_type"));

        // Once paid, the clip opens at once; the list of clips I listened to is a button away.
        row("audio_view", "seq", 21, "view_user_id", app().myUserId, "end_date", LocalDate.now().toString());
        // idleFor advances Robolectric's paused main looper by two seconds, running anything due
        // in that time, before the list is tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row(list, 0).findViewById(R.id.btn_audio_listen).performClick();
        listen = waitForStarted();
        assertEquals("Y", listen.getStringExtra("view_yn"));
        home.findViewById(R.id.my_view_audio_btn).performClick();
        assertEquals(MyViewAudioActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
