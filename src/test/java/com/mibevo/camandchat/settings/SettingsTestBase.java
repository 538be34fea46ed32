package com.mibevo.camandchat.settings;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;
import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.HomeActivity;

import java.security.Permission;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the settings area's tests share: the member on HomeActivity's sections as the login leaves them, the screens
 * the app opens from there, a stop for the app's System.exit, and finding a shown text.
 */
public abstract class SettingsTestBase extends AppTestBase {

    /** This device's member on the server, with the fields TopApplication holds after the login. */
    protected Map<String, Object> me(String name, String sex, Object... fields) {
        Map<String, Object> user = member(app().myUserId, name, sex, fields);
        app().myUserName = name;
        app().myUserSex = sex;
        return user;
    }

    /** HomeActivity (as MainActivity starts it after the login) showing the section of a drawer item. */
    protected HomeActivity home(int navItem) {
        HomeActivity home = open(HomeActivity.class, new Intent(app(), HomeActivity.class));
        ((NavigationView) home.findViewById(R.id.home_nav)).getMenu().performIdentifierAction(navItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Taps a button of the settings section (ConfigFragment) and returns the intent of the screen it opens. */
    protected Intent fromSettings(int buttonId, Class<?> screen) {
        home(R.id.nav_config).findViewById(buttonId).performClick();
        return started(screen);
    }

    /** The next intent the app started for that screen; others (the home notice popup) are passed over. */
    protected Intent started(Class<?> screen) {
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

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
}
