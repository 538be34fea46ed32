package com.mibevo.camandchat.fcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;
import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.preference.PowerPreference;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the push tests share: the member logged in as MainActivity leaves them, the host's part (what Android tells the
 * app about its screens, FCM handing over the pushes the server keeps), the other member's phone, the notifications
 * the app posts.
 */
public abstract class PushTestBase extends AppTestBase {

    /** Today's home notice was closed for the day ("오늘 하루 보지 않기"): no popup opens over the home screen. */
    @Before
    public void homeNoticeSeenToday() {
        PowerPreference.getDefaultFile().putString("myPopupDay", Util.getCurrentDate("yyyy-MM-dd"));
    }

    /** The member as MainActivity's login leaves them in the app, which is now in the background. */
    protected void logIn(String userId, String name, String sex) {
        member(userId, name, sex);
        TopApplication app = app();
        app.myUserId = userId;
        app.myUserName = name;
        app.myUserSex = sex;
        onScreen(null);
    }

    /**
     * The member of this device logs in from MainActivity and is on the home screen the app opens, which Android
     * reports on top (a notification tapped later reaches it through onNewIntent: it is singleTask).
     */
    protected ActivityController<HomeActivity> loginToHome(String name, String sex, Object... fields) throws Exception {
        member(app().myUserId, name, sex, fields);
        Intent home = startApp();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        onScreen(controller.get());
        return controller;
    }

    /** The notification setting as the settings screen saves it. */
    protected void pushSetting(String myPushYn) {
        PowerPreference.getDefaultFile().putString("myPushYn", myPushYn);
    }

    /** What Android reports: the app's screen on top of its task, in the foreground; null: the app is in the background. */
    protected void onScreen(Activity top) {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = new ArrayList<>();
        if (top != null) {
            ActivityManager.AppTask task = ShadowAppTask.newInstance();
            ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            info.topActivity = top.getComponentName();
            shadowOf(task).setTaskInfo(info);
            tasks.add(task);
        }
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), Process.myPid(), new String[]{app().getPackageName()});
        process.importance = top == null ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setAppTasks(tasks);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** FCM's part: each push the server keeps for the member, handed to the app's messaging service. */
    protected int deliverPushes(String userId) {
        List<Map<String, String>> pushes = server.state().takePushes(userId);
        for (Map<String, String> push : pushes) {
            Bundle data = new Bundle();
            data.putString("message", push.get("message"));
            data.putString("sender", push.get("sender"));
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        }
        return pushes.size();
    }

    /** A form POST to the stub server, as another member's phone makes it. */
    protected static void postAs(String path, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) form.add(keysAndValues[i], keysAndValues[i + 1]);
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("http://api.example:8080/" + path).post(form.build()).build()).execute()) {
            assertTrue(response.body().string().contains("\"isSuccess\":\"01\""));
        }
    }

    /** The notification the app posted under that id, once it is there (the avatar is loaded first). */
    protected Notification waitForNotification(int id) {
        waitUntil(() -> notificationManager().getNotification(id) != null);
        return notificationManager().getNotification(id);
    }

    protected ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The intent a tap on the notification starts. */
    protected static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The messages of a conversation in the app's local chat store. */
    protected List<ChatMsgVo> stored(String messageKey) {
        HashMap<String, String> key = new HashMap<>();
        key.put("message_key", messageKey);
        return app().mDbManager.getMessageList(key);
    }
}
