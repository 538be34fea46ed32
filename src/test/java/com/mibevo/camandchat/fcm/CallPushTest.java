package com.mibevo.camandchat.fcm;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamAnswerActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.PhoneActivity;
import com.mibevo.camandchat.view.PhoneAnswerActivity;
import com.mibevo.camandchat.view.RandomCallActivity;
import com.mibevo.camandchat.view.RandomCamStartActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class CallPushTest extends PushTestBase {

    private String callKey() {
        return server.state().table("vc_call").get(0).get("seq").toString();
    }

    /** Anna asks Bob for a video call while his app is in the background: a notification opens his answer screen. */
    @Test
    public void aVideoCallInvitationNotifiesAndOpensTheAnswerScreen() throws Exception {
        logIn("m1", "Bob", "남");
        member("w1", "Anna", "여");
        postAs("api/talk/insertVcChatMsg.do", "room_key", "CAM_20240101120000_1", "from_user_id", "w1",
                "from_user_sex", "여", "to_user_id", "m1", "to_user_name", "Bob");
        deliverPushes("m1");
        Notification notification = waitForNotification(4098);
        assertEquals("영상채팅신청.", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[CAM_TALK]저와 영상 채팅 해요 ^^", stored(callKey()).get(0).getMemo());
        assertEquals("N", stored(callKey()).get(0).getRead_yn());

        Intent tapped = tap(notification);
        assertEquals(HomeActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("CAM_NOTI", tapped.getStringExtra("mode"));
        open(HomeActivity.class, tapped);
        Intent answer = waitForStarted();
        assertEquals(CamAnswerActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("w1", answer.getStringExtra("to_user_id"));
        assertEquals("CAM_20240101120000_1", answer.getStringExtra("room_key"));
        TextView caller = open(CamAnswerActivity.class, answer).findViewById(R.id.img_msg_name);
        waitUntil(() -> caller.getText().toString().contains("Anna"));
    }

    /** Anna calls Bob while he uses the app: the home screen opens his voice answer screen at once. */
    @Test
    public void aVoiceCallInvitationOpensTheAnswerScreenOfTheOpenApp() throws Exception {
        loginToHome("Bob", "남");
        String me = app().myUserId;
        member("w1", "Anna", "여");
        postAs("api/talk/insertVcPhoneMsg.do", "room_key", "PHONE_20240101120000_2", "from_user_id", "w1",
                "from_user_sex", "여", "to_user_id", me, "to_user_name", "Bob");
        deliverPushes(me);
        Intent answer = waitForStarted();
        assertEquals(PhoneAnswerActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("w1", answer.getStringExtra("to_user_id"));
        assertEquals("PHONE_20240101120000_2", answer.getStringExtra("room_key"));
        assertEquals("[PHONE_TALK]저와 음성 통화 해요 ^^", stored(callKey()).get(0).getMemo());
        assertEquals(0, notificationManager().size());
    }

    /** Bob asks for a random partner while Anna uses the app: her home screen opens the invitation. */
    @Test
    public void aRandomCallInvitationOpensTheInvitationOfTheOpenApp() throws Exception {
        loginToHome("Anna", "여");
        String me = app().myUserId;
        member("m1", "Bob", "남", "point", 1000);
        postAs("api/talk/randomSendMessage.do", "pageNum", "1", "listNum", "20", "from_user_id", "m1",
                "from_user_name", "Bob", "from_user_gender", "남", "from_user_age", "30대", "to_user_gender", "여",
                "room_key", "CAM_202401011200001_3");
        deliverPushes(me);
        Intent invitation = waitForStarted();
        assertEquals(RandomCallActivity.class.getName(), invitation.getComponent().getClassName());
        assertEquals("m1", invitation.getStringExtra("from_user_id"));
        assertEquals("Bob", invitation.getStringExtra("from_user_name"));
        assertEquals(me, invitation.getStringExtra("to_user_id"));
        assertEquals("CAM_202401011200001_3", invitation.getStringExtra("room_key"));
        TextView name = open(RandomCallActivity.class, invitation).findViewById(R.id.img_msg_name);
        waitUntil(() -> name.getText().toString().contains("Bob"));
    }

    /** In the background the random invitation is a notification that opens the invitation itself. */
    @Test
    public void aRandomCallInvitationInTheBackgroundNotifies() throws Exception {
        logIn("w1", "Anna", "여");
        member("m1", "Bob", "남", "point", 1000);
        postAs("api/talk/randomSendMessage.do", "pageNum", "1", "listNum", "20", "from_user_id", "m1",
                "from_user_name", "Bob", "from_user_gender", "남", "from_user_age", "30대", "to_user_gender", "여",
                "room_key", "CAM_202401011200001_4");
        deliverPushes("w1");
        Intent tapped = tap(waitForNotification(4098));
        assertEquals(RandomCallActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("m1", tapped.getStringExtra("from_user_id"));
        assertEquals("Anna", tapped.getStringExtra("to_user_name"));
        assertEquals("CAM_202401011200001_4", tapped.getStringExtra("room_key"));
    }

    /** Anna accepts Bob's random request while he waits on its screen: the call goes on to his answer screen. */
    @Test
    public void anAcceptedRandomRequestContinuesToTheAnswerScreen() throws Exception {
        logIn("m1", "Bob", "남");
        member("w1", "Anna", "여");
        server.state().user("m1").put("point", 1000L);
        RandomCamStartActivity start = open(RandomCamStartActivity.class, new Intent().putExtra("to_user_gender", "여"));
        onScreen(start);
        List<Map<String, String>> invitations = new ArrayList<>();
        waitUntil(() -> invitations.addAll(server.state().takePushes("w1")));
        String roomKey = new JSONObject(invitations.get(0).get("message")).getString("room_key");
        postAs("api/talk/insertVcRandomChatMsg.do", "room_key", roomKey, "from_user_id", "w1", "from_user_sex", "여",
                "to_user_id", "m1", "to_user_name", "Bob");
        deliverPushes("m1");
        Intent home = waitForStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("CAM_NOTI", home.getStringExtra("mode"));
        assertEquals(roomKey, new JSONObject(home.getStringExtra("msg")).getString("room_key"));
        assertEquals("Y", stored(callKey()).get(0).getRead_yn());
        assertEquals(0, notificationManager().size());

        open(HomeActivity.class, home);
        Intent answer = waitForStarted();
        assertEquals(CamAnswerActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("w1", answer.getStringExtra("to_user_id"));
        assertEquals(roomKey, answer.getStringExtra("room_key"));
    }

    /** Bob ends his side of a voice call: the server tells Anna's phone, whose call screen closes. */
    @Test
    public void theOtherSideEndingACallEndsItHere() throws Exception {
        logIn("w1", "Anna", "여");
        member("m1", "Bob", "남", "point", 1000);
        String roomKey = "PHONE_20240101120000_5";
        app().ROOM_KEY = roomKey;
        PhoneActivity phone = open(PhoneActivity.class, new Intent().putExtra("seq", "0").putExtra("to_user_id", "m1")
                .putExtra("to_user_name", "Bob").putExtra("room_key", roomKey).putExtra("my_point", "0")
                .putExtra("cam_type", "Answer").putExtra("call_yn", "OK").putExtra("to_user_image", "")
                .putExtra("to_user_good_cnt", "0").putExtra("to_user_sex", "남").putExtra("to_user_age", "30대")
                .putExtra("to_user_contents", ""));
        onScreen(phone);
        postAs("api/talk/insertVcPhoneLiveStart.do", "from_user_id", "m1", "from_user_sex", "남", "to_user_id", "w1",
                "out_point", "5", "room_key", roomKey);
        postAs("api/talk/insertVcPhoneLiveEnd.do", "from_user_id", "m1", "from_user_sex", "남", "to_user_id", "w1",
                "out_point_time", "20000", "room_key", roomKey);
        assertEquals(1, deliverPushes("w1"));
        waitUntil(phone::isFinishing);
        assertEquals("상대가 통화를 종료 했습니다!!", ShadowToast.getTextOfLatestToast());
    }
}
