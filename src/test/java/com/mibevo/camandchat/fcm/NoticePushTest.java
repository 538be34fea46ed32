package com.mibevo.camandchat.fcm;

import android.app.Notification;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.BlockActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.NoticePopupActivity;
import com.mibevo.camandchat.view.QnAActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.server.StubServer.result;

/**
 * Notices, Q&A answers, gifts, blocks and members who connect (onto the open home screen). The admin's back office is no part of the app: its
 * pushes (NOTICE, QNA_Answer, BLOCK) are kept on the server here as it would send them.
 */
public class NoticePushTest extends PushTestBase {

    /** The home screen a tap on the notification opens; the screen it opens in turn. */
    private HomeActivity tapToHome(Notification notification, String mode) {
        Intent tapped = tap(notification);
        assertEquals(HomeActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(mode, tapped.getStringExtra("mode"));
        assertTrue(app().isExtra);
        return open(HomeActivity.class, tapped);
    }

    @Test
    public void anAdminNoticeOpensItsPopup() {
        logIn("m1", "Bob", "남");
        server.state().push("m1", result("msg_cmd", "NOTICE", "title", "점검 안내", "memo", "오늘 밤 2시부터 점검합니다."));
        deliverPushes("m1");
        Notification notification = waitForNotification(4098);
        assertEquals("점검 안내", notification.extras.getString(Notification.EXTRA_TITLE));
        tapToHome(notification, "MANAGER_NOTI");
        Intent popup = waitForStarted();
        assertEquals(NoticePopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("점검 안내", popup.getStringExtra("title"));
        assertEquals("오늘 밤 2시부터 점검합니다.", popup.getStringExtra("memo"));
    }

    @Test
    public void aQnaAnswerOpensTheQna() {
        logIn("m1", "Bob", "남");
        server.state().push("m1", result("msg_cmd", "QNA_Answer"));
        deliverPushes("m1");
        Notification notification = waitForNotification(4097);
        assertEquals("Q&A 답변이 등록 되었습니다.", notification.extras.getString(Notification.EXTRA_TEXT));
        tapToHome(notification, "QNA_NOTI");
        assertEquals(QnAActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    /** Anna gives Bob stars: the notification tells him and opens his messages. */
    @Test
    public void aGiftNotifiesAndOpensTheMessages() throws Exception {
        logIn("m1", "Bob", "남");
        member("w1", "Anna", "여", "point", 500);
        postAs("api/talk/giftSave.do", "to_user_id", "w1", "user_id", "m1", "seq", "NO", "gift_point_str", "100",
                "gift_comment_write_str", "");
        deliverPushes("m1");
        Notification notification = waitForNotification(4097);
        assertEquals("Anna님이 100 별(P)를 선물 했습니다.", notification.extras.getString(Notification.EXTRA_TEXT));
        HomeActivity home = tapToHome(notification, "COMMENT_NOTI");
        assertTrue(home.<NavigationView>findViewById(R.id.home_nav).getMenu().findItem(R.id.nav_message).isChecked());
    }

    /** The admin blocks Bob: the app marks him blocked and the notification opens the block notice. */
    @Test
    public void aBlockMarksTheMemberAndOpensTheBlockNotice() {
        logIn("m1", "Bob", "남");
        server.state().user("m1").put("use_yn", "X");
        server.state().user("m1").put("block_memo", "욕설 신고로 7일 이용 정지");
        server.state().push("m1", result("msg_cmd", "BLOCK", "block_memo", "욕설 신고로 7일 이용 정지"));
        deliverPushes("m1");
        assertTrue(app().isBlock);
        Notification notification = waitForNotification(4097);
        assertEquals("관리자 전달 사항이 있습니다.", notification.extras.getString(Notification.EXTRA_TEXT));
        tapToHome(notification, "BLOCK_NOTI");
        Intent block = waitForStarted();
        assertEquals(BlockActivity.class.getName(), block.getComponent().getClassName());
        assertEquals("욕설 신고로 7일 이용 정지", block.getStringExtra("message"));
    }

    /** Anna logs in; Bob asked to hear of members of the other sex who connect: the notification opens the cam list. */
    @Test
    public void aConnectedMemberIsAnnounced() throws Exception {
        ActivityController<HomeActivity> controller = loginToHome("Bob", "남", "connect_push", "Y");
        HomeActivity home = controller.get();
        home.goFragment("message");
        member("w1", "Anna", "여", "user_age", "20대");
        postAs("api/talk/sendPush.json", "user_id", "w1", "app_type", "CC");
        deliverPushes(app().myUserId);
        Notification notification = waitForNotification(4098);
        assertEquals("Anna,여,20대 유저님이 접속 했습니다", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("CONNECT_NOTI", tap(notification).getStringExtra("mode"));
        controller.newIntent(tap(notification));
        assertTrue(home.<NavigationView>findViewById(R.id.home_nav).getMenu().findItem(R.id.nav_cam).isChecked());
    }
}
