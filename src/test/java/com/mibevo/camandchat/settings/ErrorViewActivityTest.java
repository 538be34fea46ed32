/*
 * Throws an exception on a bare thread and checks what the app's handler for uncaught errors does.
 * It exits with status 10 and starts ErrorViewActivity with an "error" report of the cause and the
 * device. The screen must then show that report unchanged.
 */
package com.mibevo.camandchat.settings;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.ErrorViewActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ErrorViewActivityTest extends SettingsTestBase {

    @Test
    public void anUncaughtErrorShowsTheCauseAndTheDevice() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("no such room");
        });
        try (ExitTrap exit = new ExitTrap()) {
            worker.start();
            // join returns once the handler has run on the worker thread. The trap's
            // SecurityException thrown there is dropped, since the JVM ignores exceptions from an
            // uncaught-exception handler.
            worker.join();
            assertEquals(Integer.valueOf(10), exit.status);
        }

        Intent shown = nextStarted();
        assertEquals(ErrorViewActivity.class.getName(), shown.getComponent().getClassName());
        String error = shown.getStringExtra("error");
        // The report is passed as the assertion message, so a failed check prints it whole.
        assertTrue(error, error.startsWith("************ CAUSE OF ERROR ************\n\njava.lang.IllegalStateException: no such room"));
        assertTrue(error, error.contains("************ DEVICE INFORMATION ***********\nBrand: " + Build.BRAND + "\nDevice: " + Build.DEVICE));
        assertTrue(error, error.contains("SDK: " + Build.VERSION.SDK_INT + "\n"));

        ErrorViewActivity screen = open(ErrorViewActivity.class, shown);
        assertEquals(error, ((TextView) screen.findViewById(R.id.error_text)).getText().toString());
    }
}
