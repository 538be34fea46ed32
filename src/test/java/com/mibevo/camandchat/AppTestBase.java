package com.mibevo.camandchat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.mibevo.camandchat.view.HomeActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.billing.PlayBillingService;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric runs the app, the stub server runs in this JVM on port 8080 of the first free
 * loopback address (127.0.0.1 unless another run holds it), the app's hosts resolve to it through the hosts file the
 * JVM was given (jdk.net.hosts.file, written here), and each test starts from the server's seed data
 * (stubs/server/data.json) with no members.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    private static String address;

    // A test class with its own Robolectric config (shadows) runs in a sandbox of its own, with a server of its own on
    // another address; the hosts file then changes between classes, so the JVM must not keep what it resolved.
    static {
        java.security.Security.setProperty("networkaddress.cache.ttl", "0");
    }

    @BeforeClass
    public static void startServer() throws Exception {
        for (int i = 1; server == null; i++) {
            try {
                server = new StubServer().start("127.0.0." + i);
                address = "127.0.0." + i;
            } catch (java.net.BindException e) {
                continue;
            }
        }
    }

    @Before
    public void resetServer() throws Exception {
        String hosts = new String(Files.readAllBytes(Paths.get("../build/hosts")), StandardCharsets.UTF_8);
        Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")),
                hosts.replace("127.0.0.1 ", address + " ").getBytes(StandardCharsets.UTF_8));
        server.reset();
        server.state().load(Paths.get(System.getProperty("stub.data", "../stubs/server/data.json")));
    }

    /**
     * Retrofit hands its callbacks to the main looper only where it sees Android (java.vm.name "Dalvik"); here it
     * would call them on OkHttp's threads. It picks that once, when its Platform class loads: load it as on Android.
     */
    @Before
    public void retrofitOnMainLooper() throws Exception {
        retrofitAsOnAndroid();
    }

    static void retrofitAsOnAndroid() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppTestBase.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Android creates the providers of the manifest before the app starts; Robolectric leaves that to the test. */
    @Before
    public void createProviders() {
        Robolectric.buildContentProvider(TedPermissionProvider.class).create();
    }

    /** The host's Play billing service: its stand-in (stubs/billing), which answers unpaid. */
    @Before
    public void bindPlayBilling() {
        PlayBillingService.bind(app());
    }

    protected TopApplication app() {
        return (TopApplication) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (async HTTP replies arrive on it), at most 30 s (the machine may be busy). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and returns its intent. */
    protected Intent waitForStarted() {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    /** Opens the screen the app asked for, as Android would. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The permissions the manifest asks for, all of which a user allows. */
    protected void allowPermissions() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * Starts the app at its launcher activity as the host would, with the permissions allowed, and answers the
     * permission screen the app opens (TedPermission's). Returns the next screen the app starts.
     */
    protected Intent startApp() throws Exception {
        allowPermissions();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent permission = waitForStarted();
        assertEquals(TedPermissionActivity.class.getName(), permission.getComponent().getClassName());
        open(TedPermissionActivity.class, permission);
        return waitForStarted();
    }

    /** Logs in as a member registered for this device (fields over the defaults of member()) and opens the home. */
    protected HomeActivity login(String name, String sex, Object... fields) throws Exception {
        member(app().myUserId, name, sex, fields);
        Intent home = startApp();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return open(HomeActivity.class, home);
    }

    /** A member in the server's state, with the given fields over plain defaults. */
    protected Map<String, Object> member(String userId, String name, String sex, Object... fields) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("user_id", userId);
        user.put("user_name", name);
        user.put("user_sex", sex);
        user.put("user_age", "30대");
        user.put("user_area", "서울");
        user.put("noti_yn", "A");
        user.put("connect_push", "N");
        user.put("recommend", "Y");
        user.put("inapp_cnt", "0");
        user.put("sms_auth", "N");
        user.put("use_yn", "Y");
        user.put("point", 0);
        user.put("user_r", 0);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            user.put(String.valueOf(fields[i]), fields[i + 1]);
        }
        server.state().users.put(userId, user);
        return user;
    }
}
