/*
 * Exercises HomeActivity through the test base's home(), section(), open() and controller. Prices
 * written to the stub server's config show up in TopApplication's static fields and decide the
 * quick-chat dialog. The home notice popup appears until it is put off for the day. The floating
 * write button starts a different write screen, with its own request code, per section. Intents
 * and local broadcasts of the kind pushes produce start their answer screens or update the message
 * badge.
 */
package com.mibevo.camandchat.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.fragment.MessageFragment;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.AudioWriteActivity;
import com.mibevo.camandchat.view.CamAnswerActivity;
import com.mibevo.camandchat.view.CamTalkWriteActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.MyAudioActivity;
import com.mibevo.camandchat.view.MyVideoActivity;
import com.mibevo.camandchat.view.MyViewAudioActivity;
import com.mibevo.camandchat.view.NoticePopupActivity;
import com.mibevo.camandchat.view.PhoneAnswerActivity;
import com.mibevo.camandchat.view.RandomCallActivity;
import com.mibevo.camandchat.view.RandomCamStartActivity;
import com.mibevo.camandchat.view.TalkWriteActivity;
import com.mibevo.camandchat.view.TopPopupActivity;
import com.mibevo.camandchat.view.VideoWriteActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.preference.PowerPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HomeActivity itself: the prices from the server, the home notice, the write button, pushes and broadcasts. */
public class HomeTest extends HomeTestBase {

    @Test
    public void pricesComeFromTheServerAndTheChecksFollow() throws Exception {
        // Each config value differs from its seed, so the assertions show it came from the server.
        // OUT_POINT is not set here and is checked at 30.
        server.state().config.put("OUT_RD_POINT", 70);
        server.state().config.put("OUT_VC_LIVE_POINT", 12);
        server.state().config.put("DAY_LIMIT_POINT", 250);
        HomeActivity home = home("남", "point", 80);
        assertEquals("80", TopApplication.MY_POINT);
        assertEquals("80", app().myUserPoint);
        assertEquals("70", TopApplication.OUT_RD_POINT);
        assertEquals("12", TopApplication.OUT_VC_LIVE_POINT);
        assertEquals("250", TopApplication.DAY_LIMIT_POINT);
        assertEquals("30", TopApplication.OUT_POINT);

        // 80 points cover the quick chat at 70 (at the seed price, 100, they would not).
        home.findViewById(R.id.quick_text_send).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("70포인트가 소모됩니다.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The balance of 80 covers the price of 70, so confirming starts RandomCamStartActivity
        // for a result with request code 1. It asks for the opposite sex of the man viewing.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult random = startedForResult();
        assertEquals(RandomCamStartActivity.class.getName(), random.intent.getComponent().getClassName());
        assertEquals("여", random.intent.getStringExtra("to_user_gender"));
        assertEquals(1, random.requestCode);
    }

    @Test
    public void homeNoticeUntilPutOffForToday() throws Exception {
        // One notice row is enough for the home opened by startApp to launch TopPopupActivity with
        // its memo.
        row("notice", "title", "점검 안내", "memo", "오늘 밤 점검합니다");
        member(app().myUserId, "영희", "여");
        open(startApp());
        Intent popup = waitForStarted();
        assertEquals(TopPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("오늘 밤 점검합니다", popup.getStringExtra("memo"));

        // Ticking "not today" there puts it off: the home opened again (as the call screens do) shows none.
        open(TopPopupActivity.class, popup);
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("오늘 밤 점검합니다", ((TextView) shown.findViewById(R.id.top_view_text)).getText().toString());
        shown.findViewById(R.id.top_day_close).performClick();
        assertEquals(Util.getCurrentDate("yyyy-MM-dd"), PowerPreference.getDefaultFile().getString("myPopupDay"));
        // The first home is torn down before a fresh HomeActivity is opened. No started intent
        // afterwards means no popup.
        controller.pause().stop().destroy();
        open(new Intent(app(), HomeActivity.class));
        assertNull(nextStarted());
    }

    @Test
    public void writeButtonOpensTheSectionsWriteScreenAndItsResultRefreshes() throws Exception {
        member("w1", "지수", "여");
        HomeActivity home = home("남");
        // w1 has no invitation yet, so the text list starts empty.
        rows(R.id.img_text_rv, 0);
        home.fab.performClick();
        ShadowActivity.IntentForResult write = startedForResult();
        assertEquals(CamTalkWriteActivity.class.getName(), write.intent.getComponent().getClassName());
        // From the cam-talk section the write button uses request code 1000.
        assertEquals(1000, write.requestCode);

        // What the write screen saved shows once its result comes back.
        row("img_talk", "user_id", "w1", "contents", "같이 얘기해요", "file_name", "");
        // Delivering RESULT_OK for the write request is what makes the list reload and pick up the
        // row seeded in the meantime.
        shadowOf(home).receiveResult(write.intent, Activity.RESULT_OK, new Intent());
        assertEquals("같이 얘기해요", text(row(rows(R.id.img_text_rv, 1), 0), R.id.cam_image_title));

        // Pairs of section menu id and expected request code, matched by index with screens. The
        // hot-video section shares VideoWriteActivity with the video section but uses 1000 instead
        // of 2000.
        int[][] sections = {{R.id.nav_talk, 2000}, {R.id.nav_video, 2000}, {R.id.nav_hot_video, 1000}, {R.id.nav_audio, 2000}};
        Class<?>[] screens = {TalkWriteActivity.class, VideoWriteActivity.class, VideoWriteActivity.class, AudioWriteActivity.class};
        for (int i = 0; i < sections.length; i++) {
            section(sections[i][0]);
            home.fab.performClick();
            write = startedForResult();
            assertEquals(screens[i].getName(), write.intent.getComponent().getClassName());
            assertEquals(sections[i][1], write.requestCode);
        }
        section(R.id.nav_message);
        assertEquals(View.GONE, home.fab.getVisibility());
    }

    @Test
    public void drawerOpensMyOwnLists() throws Exception {
        HomeActivity home = home("남");
        // The home opens on the video-chat section, as the toolbar title shows.
        assertEquals("영상채팅", String.valueOf(((Toolbar) home.findViewById(R.id.home_toolbar)).getTitle()));
        NavigationView nav = home.findViewById(R.id.home_nav);
        int[] items = {R.id.nav_my_video, R.id.nav_my_audio, R.id.nav_my_view_audio};
        Class<?>[] screens = {MyVideoActivity.class, MyAudioActivity.class, MyViewAudioActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Drawer items are fed straight to onNavigationItemSelected without opening the
            // drawer, and each must start its own list screen.
            home.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void pushesOpenTheirScreens() throws Exception {
        HomeActivity home = home("여");
        // isExtra is set first, so the assertion below shows that handling CAM_NOTI clears it.
        app().isExtra = true;
        // from_user_id and room_key in the msg JSON become CamAnswerActivity's to_user_id and
        // room_key extras. The other fields are not checked.
        Intent cam = new Intent(app(), HomeActivity.class).putExtra("mode", "CAM_NOTI")
                .putExtra("msg", "{\"msg_cmd\":\"CAM\",\"from_user_id\":\"m7\",\"room_key\":\"CAM_1\",\"user_id\":\"x\"}");
        controller.newIntent(cam);
        Intent answer = nextStarted();
        assertEquals(CamAnswerActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("m7", answer.getStringExtra("to_user_id"));
        assertEquals("CAM_1", answer.getStringExtra("room_key"));
        assertTrue(!app().isExtra);

        // MANAGER_NOTI passes its title and memo extras on to NoticePopupActivity.
        controller.newIntent(new Intent(app(), HomeActivity.class).putExtra("mode", "MANAGER_NOTI")
                .putExtra("title", "공지").putExtra("memo", "내용"));
        Intent notice = nextStarted();
        assertEquals(NoticePopupActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("내용", notice.getStringExtra("memo"));

        // TALK_NOTI is checked by the fragment it leaves in the home container, MessageFragment.
        controller.newIntent(new Intent(app(), HomeActivity.class).putExtra("mode", "TALK_NOTI"));
        waitUntil(() -> true);
        assertEquals(MessageFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.home_container).getClass());

        // A voice call while elsewhere: the answer screen opens from the text list.
        controller.newIntent(new Intent(app(), HomeActivity.class).putExtra("mode", "PHONE_NOTI")
                .putExtra("msg", "{\"from_user_id\":\"m8\",\"room_key\":\"PHONE_2\"}"));
        Intent phone = nextStarted();
        assertEquals(PhoneAnswerActivity.class.getName(), phone.getComponent().getClassName());
        assertEquals("m8", phone.getStringExtra("to_user_id"));
    }

    @Test
    public void broadcastsOfThePushService() throws Exception {
        HomeActivity home = home("여");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app());
        // An RDSEND message sent through LocalBroadcastManager under ACTION_RANDOM_MESSAGE starts
        // RandomCallActivity. from_user_id and room_key are carried over from the JSON.
        lbm.sendBroadcast(new Intent(TopApplication.ACTION_RANDOM_MESSAGE).putExtra("msgType", "RDSEND").putExtra("msgText",
                "{\"msg_cmd\":\"RDSEND\",\"from_user_id\":\"m1\",\"from_user_name\":\"민수\",\"to_user_id\":\"me\",\"to_user_name\":\"영희\",\"room_key\":\"CAM_9\"}"));
        Intent random = waitForStarted();
        assertEquals(RandomCallActivity.class.getName(), random.getComponent().getClassName());
        assertEquals("m1", random.getStringExtra("from_user_id"));
        assertEquals("CAM_9", random.getStringExtra("room_key"));

        // Two unread messages: the badge on the messages item shows them.
        for (int i = 0; i < 2; i++) {
            // Each pass stores one unread message (read_yn N) addressed to this member under the
            // same message_key 1001, so the badge below counts 2.
            ChatMsgVo vo = new ChatMsgVo();
            vo.setMessage_key("1001");
            vo.setFrom_user_id("m1");
            vo.setTo_user_id(app().myUserId);
            vo.setMemo("안녕 " + i);
            vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            vo.setRead_yn("N");
            app().mDbManager.setMessage(vo);
        }
        // ACTION_BADGE with BADGEUPDATE makes the home recount unread messages. The count appears
        // as a TextView action view on the messages item, which is waited for before it is read.
        lbm.sendBroadcast(new Intent(TopApplication.ACTION_BADGE).putExtra("msgType", "BADGEUPDATE"));
        NavigationView nav = home.findViewById(R.id.home_nav);
        waitUntil(() -> nav.getMenu().findItem(R.id.nav_message).getActionView() != null);
        assertEquals("2", ((TextView) nav.getMenu().findItem(R.id.nav_message).getActionView()).getText().toString());
    }
}
