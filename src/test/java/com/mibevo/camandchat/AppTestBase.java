package com.mibevo.camandchat;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.mibevo.camandchat.fragment.CamTalkFragment;
import com.mibevo.camandchat.fragment.CamTalkTextFragment;
import com.mibevo.camandchat.util.EventBus;
import com.mibevo.camandchat.view.CamOfferActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.PhoneOfferActivity;

import io.socket.client.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.billing.PlayBillingService;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric runs the app, the stub server runs in this JVM on port 8080 of the first free
 * loopback address (127.0.0.1 unless another run holds it), the app's hosts resolve to it through the hosts file the
 * JVM was given (jdk.net.hosts.file, written here), and each test starts from the server's seed data
 * (stubs/server/data.json) with no members. Each test is a run of the app in a process of its own, as on a device: at
 * its end the app's screens close and what the process held goes back to how a new process starts (endProcess).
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

    /**
     * The hosts file is read at each lookup, also by threads that are still at work: it is replaced whole (a lookup
     * never sees it half written, which the JVM would remember as an unknown host), and only when it changes.
     */
    @Before
    public void resetServer() throws Exception {
        String hosts = new String(Files.readAllBytes(Paths.get("../build/hosts")), StandardCharsets.UTF_8)
                .replace("127.0.0.1 ", address + " ");
        Path file = Paths.get(System.getProperty("jdk.net.hosts.file"));
        if (!Files.exists(file) || !hosts.equals(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))) {
            Path next = Files.createTempFile(file.toAbsolutePath().getParent(), "hosts", ".tmp");
            Files.write(next, hosts.getBytes(StandardCharsets.UTF_8));
            Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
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

    /** The app's screens of this test that are not destroyed yet, in the order they were created, each with its state. */
    private final Map<Activity, String> screens = new LinkedHashMap<>();

    @Before
    public void trackScreens() {
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                screens.put(activity, "created");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                screens.put(activity, "started");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                screens.put(activity, "resumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                screens.put(activity, "started");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                screens.put(activity, "created");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                screens.remove(activity);
            }
        });
    }

    /**
     * The end of the app's process. Robolectric keeps one process for all the tests of a sandbox, so what a test's app
     * left behind would reach the next test: its screens (still on the event bus, the broadcast manager, sockets and
     * timers), the replies to its requests, the static fields it set. So: the replies in flight land, the screens still
     * up close as Android closes them, and the process-wide state of the app and its libraries starts anew.
     */
    @After
    public void endProcess() throws Exception {
        settle();
        List<Activity> open = new ArrayList<>(screens.keySet());
        Collections.reverse(open);
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        for (Activity activity : open) {
            endThreadsAndSockets(activity);
            String state = screens.get(activity);
            if ("resumed".equals(state)) instrumentation.callActivityOnPause(activity);
            if (!"created".equals(state)) {
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performStop",
                        ReflectionHelpers.ClassParameter.from(boolean.class, true),
                        ReflectionHelpers.ClassParameter.from(String.class, "stop()"));
            }
            instrumentation.callActivityOnDestroy(activity);
        }
        settle();
        newProcess();
    }

    /**
     * What a screen holds that the system ends with the process, not through the app: its timers' threads and its
     * sockets (the call screens let go of theirs only when they finish).
     */
    private static void endThreadsAndSockets(Activity activity) throws IllegalAccessException {
        for (Class<?> type = activity.getClass(); type != Activity.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value = field.get(activity);
                if (value instanceof Timer) ((Timer) value).cancel();
                if (value instanceof Socket) ((Socket) value).disconnect();
            }
        }
    }

    /**
     * Idles the main looper until the app's work in flight has handed back: AsyncTasks, the lists' loads (on the
     * architecture components' IO threads), OkHttp's async calls (each runs on a thread named after its URL). The
     * signalling sockets (socket.io, port 8091) stay open: they are not requests.
     */
    private static void settle() throws InterruptedException {
        List<ThreadPoolExecutor> pools = Arrays.asList((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR,
                ReflectionHelpers.getField(ReflectionHelpers.getField(ArchTaskExecutor.getInstance(), "mDefaultTaskExecutor"), "mDiskIO"));
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean calls = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("OkHttp http") && !t.getName().contains(":8091/"));
            boolean tasks = pools.stream().anyMatch(pool -> pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
            if (!calls && !tasks && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** Static fields of the app that a new process starts with, read before the first test of this sandbox. */
    private static Map<Field, Object> initialStatics;

    /** The process-wide state of the app and its libraries as a new process has it. */
    private static void newProcess() throws Exception {
        if (initialStatics == null) return;
        for (Map.Entry<Field, Object> field : initialStatics.entrySet()) field.getKey().set(null, field.getValue());
        for (String map : new String[]{"handlersByType", "producersByType"}) {
            ((Map<?, ?>) ReflectionHelpers.getField(EventBus.getInstance(), map)).clear();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TedPermissionActivity.class, "permissionListenerStack", null);
    }

    @Before
    public void readInitialStatics() throws Exception {
        if (initialStatics != null) return;
        initialStatics = new HashMap<>();
        for (Class<?> type : Arrays.asList(TopApplication.class, CamTalkFragment.class, CamTalkTextFragment.class,
                CamOfferActivity.class, PhoneOfferActivity.class)) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    initialStatics.put(field, field.get(null));
                }
            }
        }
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

    /** Opens the screen; the user backs out and Android destroys it before the server answers; then the answers land. */
    protected <T extends Activity> T closedBeforeTheReplies(Class<T> type, Intent intent) throws InterruptedException {
        return closedBeforeTheReplies(type, intent, Activity::onBackPressed);
    }

    /** The same, for a screen that the user closes with these steps. */
    protected <T extends Activity> T closedBeforeTheReplies(Class<T> type, Intent intent, Consumer<T> close) throws InterruptedException {
        ActivityController<T> screen;
        synchronized (server.state()) { // the server's handlers wait for its state: nothing is answered until the screen is gone
            screen = Robolectric.buildActivity(type, intent).setup();
            close.accept(screen.get());
            screen.pause().stop().destroy();
        }
        settle();
        return screen.get();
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
