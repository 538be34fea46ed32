package com.mibevo.camandchat.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.MessageSendActivity;
import com.mibevo.camandchat.view.ReportWriteActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Members, posts and the few view helpers the post and own-list tests share. */
abstract class MediaTestBase extends AppTestBase {

    /** The member of this device on the server (name, sex, point balance), and the app as its login leaves it. */
    protected Map<String, Object> signIn(String sex, long point) {
        app().myUserName = "나";
        app().myUserSex = sex;
        app().searchSex = "남".equals(sex) ? "여" : "남";
        return member(app().myUserId, "나", sex, "point", point);
    }

    /** The signed-in member's app started as its host would, at the home screen, showing this drawer item's section. */
    protected HomeActivity home(int section) throws Exception {
        Intent start = startApp();
        assertEquals(HomeActivity.class.getName(), start.getComponent().getClassName());
        HomeActivity home = open(HomeActivity.class, start);
        ((NavigationView) home.findViewById(R.id.home_nav)).getMenu().performIdentifierAction(section, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The write screen the home's button opens for the shown section, with its request code. */
    protected static ShadowActivity.IntentForResult write(HomeActivity home, Class<?> screen) {
        home.fab.performClick();
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(home).getNextStartedActivityForResult();
        } while (!screen.getName().equals(started.intent.getComponent().getClassName()));
        return started;
    }

    /** The next screen of this kind the app started (others, such as the home's notice, are passed over). */
    protected Intent started(Class<?> screen) {
        Intent intent;
        do {
            intent = waitForStarted();
        } while (!screen.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The message, video-call and report buttons of a clip's or a video's screen open their screens for the owner. */
    protected void messageCallReport(Activity screen, int message, int call, int report, String ownerId, String ownerName) {
        screen.findViewById(message).performClick();
        Intent send = started(MessageSendActivity.class);
        assertEquals(ownerId, send.getStringExtra("to_user_id"));
        assertEquals(ownerName, send.getStringExtra("to_user_name"));
        assertEquals("", send.getStringExtra("user_bbs_point"));
        screen.findViewById(call).performClick();
        assertEquals(ownerId, started(CamCallActivity.class).getStringExtra("to_user_id"));
        screen.findViewById(report).performClick();
        assertEquals(ownerName, started(ReportWriteActivity.class).getStringExtra("to_user_name"));
        assertTrue(screen.isFinishing());
    }

    /** The first row of a list once it shows one. */
    protected static View firstRow(Activity screen, int list) {
        RecyclerView rv = screen.findViewById(list);
        waitUntil(() -> rv.getChildCount() > 0);
        return rv.getChildAt(0);
    }

    /** A clip stored on the server as audioWrite.do keeps it (verified). */
    protected Map<String, Object> clip(String owner, String title, long price) {
        int seq = server.state().nextSeq();
        server.state().files.put("upload/audio/" + owner + "/" + seq + "_a.mp3", new byte[]{1, 2, 3});
        Map<String, Object> row = stubs.server.StubServer.result("seq", seq, "user_id", owner, "audio_title", title,
                "audio_price", price, "user_audio", seq + "_a.mp3", "view_cnt", 0, "good_cnt", 0, "view_yn", "Y", "reg_date", "2024-05-01 10:00");
        server.state().table("audio").add(row);
        return row;
    }

    /** A video stored on the server as videoWrite.do keeps it (verified). */
    protected Map<String, Object> video(String owner, String title, long price) {
        int seq = server.state().nextSeq();
        server.state().files.put("upload/movie/" + owner + "/" + seq + "_v.mp4", new byte[]{1, 2, 3});
        server.state().files.put("upload/movie/" + owner + "/" + seq + "_v.jpg", new byte[]{4, 5});
        Map<String, Object> row = stubs.server.StubServer.result("seq", seq, "user_id", owner, "video_title", title,
                "video_price", price, "user_video", seq + "_v.mp4", "thumbnail", seq + "_v.jpg", "view_cnt", 0, "good_cnt", 0,
                "view_yn", "Y", "reg_date", "2024-05-01 10:00");
        server.state().table("video").add(row);
        return row;
    }

    protected static long num(Object value) {
        return Long.parseLong(String.valueOf(value));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the 1-second guard of OnSingleClickListener pass before the next tap. */
    protected static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the view showing exactly this text under root. */
    private static void tap(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view showing " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        tap(dialog.getWindow().getDecorView(), text);
    }

    /** What a GET of the URL answers, as the WebView or a player would receive it. */
    protected static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
