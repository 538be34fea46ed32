/*
 * Runs the app under Robolectric the way a device and its user would, until the app goes quiet.
 * run() grants the requested permissions, opens the launcher activity and registers a token. It
 * then polls in a loop: it idles the main looper, opens each activity the app started, saves each
 * newly shown dialog and hands over any pushes the server holds. Each of those events resets the
 * quiet timer. The loop ends after host.quiet milliseconds (15000 by default) without an event, or
 * once 40 screens are saved. save() numbers every screenshot through the shared shot counter.
 */
package com.mibevo.camandchat;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.mibevo.camandchat.fcm.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.billing.PlayBillingService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would, against a stub server that runs on its own (README): the manifest's launcher
 * activity under Robolectric. It does only the host's part: grants the permissions a user allows, opens each screen
 * the app starts, hands over the pushes the server keeps for this member as FCM would, prints each screen (and
 * dialog) it reaches and saves a screenshot of it in target/screens. Not part of `mvn test` (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostRun {
    /**
     * Relative to the working directory; run() creates it before the first save.
     */
    private final File screens = new File("target/screens");
    /**
     * Counts saved screens: it numbers the file names and stops the loop at 40.
     */
    private int shot;
    /**
     * The latest dialog already saved, compared by identity so a dialog that stays latest across
     * polls is saved once.
     */
    private Object lastDialog;

    @Test
    public void run() throws Exception {
        AppTestBase.retrofitAsOnAndroid();
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingService.bind(app);
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every permission the manifest requests is granted before any screen opens.
        shadowOf(app).grantPermissions(permissions);
        Robolectric.buildContentProvider(TedPermissionProvider.class).create();
        screens.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        // The timestamp makes each run register a different token.
        messagingService().onNewToken("host-token-" + System.currentTimeMillis());
        long quietSince = System.currentTimeMillis();
        // Each event sets quietSince to now. With the default 15000, the loop ends 15 s after the
        // last screen, dialog or push.
        while (System.currentTimeMillis() - quietSince < Long.getLong("host.quiet", 15000) && shot < 40) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time between idles, since idle() only runs
            // main-thread tasks.
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component are skipped, because open() needs a class name to build
            // the activity.
            if (next != null && next.getComponent() != null) {
                open(next);
                quietSince = System.currentTimeMillis();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // isShowing() keeps a dialog that was already dismissed from being saved.
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                save("dialog", dialog.getWindow().getDecorView());
                quietSince = System.currentTimeMillis();
            }
            if (handOverPushes(app)) quietSince = System.currentTimeMillis();
        }
        System.out.println("HostRun: " + shot + " screens in " + screens.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // The activity class is loaded from the intent's component, so only explicit intents reach
        // here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible before its view is
        // drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(type.getSimpleName() + " \"" + activity.getTitle() + "\"", activity.getWindow().getDecorView());
    }

    /** FCM's part: the pushes the server keeps for this member, handed to the app's messaging service. */
    private boolean handOverPushes(Application app) throws Exception {
        // Read on every poll, so the pushes follow whichever member is logged in at that moment.
        String userId = ((TopApplication) app).myUserId;
        // The path is appended directly, so a base given in host.server must end with a slash.
        String base = System.getProperty("host.server", "http://app-server.example:8080/");
        JSONArray pushes;
        try (InputStream in = new URL(base + "stub/pushes?user_id=" + userId).openStream()) {
            // The reply must be a JSON object whose "Result" array holds entries with "message"
            // and "sender" strings; getString throws if either is missing.
            pushes = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Result");
        }
        // All bundles are built before any is delivered, so an entry that fails to parse stops the
        // poll before any push reaches the app.
        List<Bundle> messages = new ArrayList<>();
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            Bundle data = new Bundle();
            data.putString("message", push.getString("message"));
            data.putString("sender", push.getString("sender"));
            messages.add(data);
        }
        for (Bundle data : messages) {
            System.out.println("push -> " + data.getString("message"));
            messagingService().onMessageReceived(new RemoteMessage(data));
        }
        // True when at least one push was delivered, which resets run()'s quiet timer.
        return !messages.isEmpty();
    }

    private MyFirebaseMessagingService messagingService() {
        // Builds and creates a new service each call, so no state carries over on the service
        // object between calls.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private void save(String name, View view) throws Exception {
        shot++;
        System.out.println("screen " + shot + ": " + name);
        // Bitmap.createBitmap throws on a zero size, so a view not yet laid out still gets a 1x1
        // image.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, shot 3 named MainActivity "Home" is saved as 03-MainActivity_Home_.png,
        // because each run of other characters becomes one underscore.
        String file = String.format("%02d-%s.png", shot, name.replaceAll("[^A-Za-z0-9]+", "_"));
        try (FileOutputStream out = new FileOutputStream(new File(screens, file))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
