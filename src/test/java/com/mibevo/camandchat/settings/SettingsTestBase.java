package com.mibevo.camandchat.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibevo.camandchat.AppTestBase;

import java.security.Permission;

/** What the settings area's tests share: a stop for the app's System.exit, and finding a shown text. */
public abstract class SettingsTestBase extends AppTestBase {

    /** Stands between the app and System.exit while installed: it keeps the status and refuses to end the JVM. */
    protected static final class ExitTrap extends SecurityManager implements AutoCloseable {
        volatile Integer status;

        ExitTrap() {
            System.setSecurityManager(this);
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        @Override
        public void close() {
            System.setSecurityManager(null);
        }
    }

    /** The first TextView under root showing exactly this text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
