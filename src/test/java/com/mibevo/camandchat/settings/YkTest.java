package com.mibevo.camandchat.settings;

import android.content.Intent;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.Yk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class YkTest extends SettingsTestBase {

    /** The write screens open Yk with "yk6" (talk posts) and "yk8" (photos, videos, voice clips). */
    @Test
    public void showsThePolicyTextOfEachModeTheWriteScreensOpen() {
        for (String mode : new String[]{"yk6", "yk8"}) {
            Yk yk = open(Yk.class, new Intent(app(), Yk.class).putExtra("mode", mode));
            TextView text = yk.findViewById(R.id.yk_text);
            waitUntil(() -> text.getText().length() > 0);
            assertEquals(server.state().config.get(mode), text.getText().toString());
        }
    }
}
