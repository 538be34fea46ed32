package com.mibevo.camandchat.calls;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.fcm.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the call tests share: a front camera on the device, the logged-in member, the point prices (set as
 * HomeActivity sets them and kept by the server), a main looper pump that copes with the screens' self-posting
 * timers, and the member on the other end of a call.
 */
public abstract class CallsTestBase extends AppTestBase {
    protected static final String SEP = "^#$%^";

    @Before
    public void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
    }

    protected void logIn(String userId, String name, String sex, int point) {
        member(userId, name, sex, "point", point);
        TopApplication app = app();
        app.myUserId = userId;
        app.myUserName = name;
        app.myUserSex = sex;
        app.myUserAge = "30대";
        app.ROOM_KEY = "";
    }

    /** Video, voice and random call prices: request, start (first minute), each 10 s after. */
    protected void prices(int vc, int vcStart, int vcLive, int phone, int phoneStart, int phoneLive, int rd) {
        Object[] kv = {"OUT_VC_POINT", vc, "OUT_VC_START_POINT", vcStart, "OUT_VC_LIVE_POINT", vcLive,
                "OUT_PHONE_POINT", phone, "OUT_PHONE_START_POINT", phoneStart, "OUT_PHONE_LIVE_POINT", phoneLive,
                "OUT_RD_POINT", rd};
        for (int i = 0; i < kv.length; i += 2) server.state().config.put((String) kv[i], (long) (int) kv[i + 1]);
        TopApplication.OUT_VC_POINT = "" + vc;
        TopApplication.OUT_VC_START_POINT = "" + vcStart;
        TopApplication.OUT_VC_LIVE_POINT = "" + vcLive;
        TopApplication.OUT_PHONE_POINT = "" + phone;
        TopApplication.OUT_PHONE_START_POINT = "" + phoneStart;
        TopApplication.OUT_PHONE_LIVE_POINT = "" + phoneLive;
        TopApplication.OUT_RD_POINT = "" + rd;
    }

    protected static long point(String userId) {
        return ((Number) server.state().user(userId).get("point")).longValue();
    }

    protected static List<Map<String, Object>> rows(String table, String key, Object value) {
        return server.state().find(table, r -> String.valueOf(value).equals(String.valueOf(r.get(key))));
    }

    /** A form POST to the stub server, as another member's phone makes it. */
    protected static void post(String path, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) form.add(keysAndValues[i], keysAndValues[i + 1]);
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("http://api.example:8080/" + path).post(form.build()).build()).execute()) {
            String body = response.body().string();
            assertTrue(path + " " + body, body.contains("\"isSuccess\":\"01\""));
        }
    }

    /** FCM's part: the pushes the server keeps for the member, handed to the app's messaging service. */
    protected static void handOverPushes(String userId) {
        for (Map<String, String> push : server.state().takePushes(userId)) {
            Bundle data = new Bundle();
            data.putString("message", push.get("message"));
            data.putString("sender", push.get("sender"));
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        }
    }

    /** The next screen of that kind the app starts; others it starts meanwhile (the home notice...) are passed over. */
    protected Intent waitForStarted(Class<?> type) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = nextStarted()) != null && type.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    /** What Android reports as the app's top screen. */
    protected void onTop(Class<?> type) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app(), type);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
    }

    /** Lets the given seconds pass on the device clock, one at a time, running what falls due. */
    protected static void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view showing the text (or the nearest of its parents that takes clicks), as a finger would. */
    protected static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    protected static boolean showsText(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), part)) return true;
            }
        }
        return false;
    }

    /** The other member of a call: a plain socket.io client that speaks the app's signalling. */
    protected static class Peer implements AutoCloseable {
        final String id;
        final String name;
        final Socket socket;
        final List<String[]> events = new ArrayList<>();

        Peer(String id, String name) throws Exception {
            this.id = id;
            this.name = name;
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            socket = IO.socket("http://api.example:8091/", options);
            for (String event : new String[]{"join_ok", "call_ok", "room_out", "room_user_cnt", "send_gift", "good_ok",
                    "cam_chat_msg", "room_error_out", "message"}) {
                socket.on(event, args -> {
                    synchronized (events) {
                        events.add(new String[]{event, String.valueOf(args[0])});
                    }
                });
            }
            socket.connect();
            msgWhenConnected("join", id + SEP + name);
            waitUntil(() -> got("join_ok") != null);
        }

        private void msgWhenConnected(String type, String message) throws Exception {
            waitUntil(socket::connected);
            msg(type, message);
        }

        void msg(String type, String message) throws Exception {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("message", message);
            socket.emit("msg", json);
        }

        /** The payload of the latest event of that name, or null. */
        String got(String event) {
            synchronized (events) {
                for (int i = events.size() - 1; i >= 0; i--) {
                    if (events.get(i)[0].equals(event)) return events.get(i)[1];
                }
            }
            return null;
        }

        void forget(String event) {
            synchronized (events) {
                events.removeIf(e -> e[0].equals(event));
            }
        }

        /** The latest WebRTC message of that type, or null. */
        JSONObject signal(String type) {
            synchronized (events) {
                for (int i = events.size() - 1; i >= 0; i--) {
                    if ("message".equals(events.get(i)[0])) {
                        try {
                            JSONObject json = new JSONObject(events.get(i)[1]);
                            if (type.equals(json.optString("type"))) return json;
                        } catch (org.json.JSONException e) {
                            throw new AssertionError(e);
                        }
                    }
                }
            }
            return null;
        }

        /** Its side of the WebRTC exchange: an offer or answer with an audio (and video) track, and a candidate. */
        void describe(String type, String toId, String roomKey, boolean video) throws Exception {
            String sdp = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                    + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=ice-ufrag:peer\r\na=mid:0\r\na=sendrecv\r\na=msid:peer_stream peer_audio\r\n"
                    + (video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=ice-ufrag:peer\r\na=mid:1\r\na=sendrecv\r\na=msid:peer_stream peer_video\r\n" : "");
            JSONObject description = new JSONObject();
            description.put("type", type);
            description.put("to_user_id", toId);
            description.put("sdp", sdp);
            description.put("room_key", roomKey);
            socket.emit("message", description);
            JSONObject candidate = new JSONObject();
            candidate.put("type", "candidate");
            candidate.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0 ufrag peer");
            candidate.put("id", "0");
            candidate.put("label", 0);
            candidate.put("to_user_id", toId);
            candidate.put("room_key", roomKey);
            socket.emit("message", candidate);
        }

        @Override
        public void close() {
            socket.disconnect();
        }
    }
}
