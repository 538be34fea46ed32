package com.mibevo.camandchat.settings;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.MyPhotoActivity;
import com.mibevo.camandchat.view.TalkWriteActivity;
import com.mibevo.camandchat.view.Yk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class YkTest extends SettingsTestBase {

    private void showsPolicyText(Activity from, int link, String mode) {
        from.findViewById(link).performClick();
        Intent asked = started(Yk.class);
        assertEquals(mode, asked.getStringExtra("mode"));
        TextView text = open(Yk.class, asked).findViewById(R.id.yk_text);
        waitUntil(() -> text.getText().length() > 0);
        assertEquals(server.state().config.get(mode), text.getText().toString());
    }

    /** The talk post screen (HomeActivity's write button in the talk section) links women to yk6. */
    @Test
    public void theTalkPostNoticeIsYk6() {
        me("지수", "여");
        home(R.id.nav_talk).fab.performClick();
        TalkWriteActivity write = open(TalkWriteActivity.class, started(TalkWriteActivity.class));
        showsPolicyText(write, R.id.talk_write_notice_text, "yk6");
    }

    /** My photos (settings section) link to yk8, the terms of members' own photos, videos and clips. */
    @Test
    public void theOwnContentTermsAreYk8() {
        me("민수", "남");
        MyPhotoActivity photos = open(MyPhotoActivity.class, fromSettings(R.id.config_message, MyPhotoActivity.class));
        showsPolicyText(photos, R.id.check_photo_yk, "yk8");
    }
}
