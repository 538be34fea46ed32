/*
 * Drives the random call from both ends: the requester's waiting screen charges the random price,
 * pushes invitations to women a page at a time and turns a pushed acceptance into a home-screen
 * notice, while the invited member's screen accepts, declines or runs out its timer. Each test
 * sets prices and members, logs one side in, plays the other side through form posts and
 * handed-over pushes, and then checks started screens, server rows, points and pushes. Two tests
 * destroy a screen through its controller and let the clock run, to show its timers and push
 * handling no longer act on it.
 */
package com.mibevo.camandchat.calls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mibevo.camandchat.MainActivity;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.dialog.LoadingDialog;
import com.mibevo.camandchat.view.CamActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.RandomCallActivity;
import com.mibevo.camandchat.view.RandomCamStartActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RandomCallTest extends CallsTestBase {

    /** Bob asks for a random partner: women are invited 20 at a time, he asks again for the next page, one accepts. */
    @Test
    public void aRandomRequestInvitesWomenPageByPageUntilOneAccepts() throws Exception {
        prices(100, 100, 50, 80, 80, 40, 100);
        member("m2", "Dan", "남");
        // Twenty-one women are one more than a page of 20, so w21 is left for the second page; the
        // man m2 should get no invitation at all.
        for (int i = 1; i <= 21; i++) member("w" + i, "W" + i, "여");
        login("Bob", "남", "point", 1000);
        String me = app().myUserId;

        RandomCamStartActivity start = open(RandomCamStartActivity.class, new Intent().putExtra("to_user_gender", "여"));
        Dialog loading = latestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        // The charge shows on the server only after the request goes out, so the test polls for
        // 1000 - 100 = 900 (the random price is the last argument to prices).
        waitUntil(() -> point(me) == 900);
        // w20 is the last woman of the first page; the room key in her invitation is the one W1
        // names when she accepts below.
        String invitation = server.state().takePushes("w20").get(0).get("message");
        assertTrue(invitation.contains("\"msg_cmd\":\"RDSEND\"") && invitation.contains("\"from_user_name\":\"Bob\""));
        assertTrue(server.state().takePushes("w21").isEmpty());
        assertTrue(server.state().takePushes("m2").isEmpty());

        // Eleven seconds bring the countdown to 00:00, hide the loading dialog and raise the
        // dialog whose positive button asks for the next page.
        pass(11);
        assertEquals("00:00", ((TextView) start.findViewById(R.id.random_time)).getText().toString());
        assertFalse(loading.isShowing());
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !server.state().takePushes("w21").isEmpty());
        // Asking for the second page costs nothing more, so the balance stays at 900.
        assertEquals(900, point(me));

        // W1 accepts on her phone: the RDCAM push reaches this screen, which hands it to the home screen to answer.
        String roomKey = new JSONObject(invitation).getString("room_key");
        post("api/talk/insertVcRandomChatMsg.do", "room_key", roomKey, "from_user_id", "w1", "from_user_sex", "여",
                "to_user_id", me, "to_user_name", "Bob");
        // Android is made to report the waiting screen as the top screen, so the acceptance push
        // is handled as it would be while Bob waits.
        onTop(RandomCamStartActivity.class);
        handOverPushes(me);
        // waitForStarted passes over other screens, so only a HomeActivity start ends the wait;
        // its CAM_NOTI mode and msg extra carry W1's acceptance.
        Intent home = waitForStarted(HomeActivity.class);
        assertEquals("CAM_NOTI", home.getStringExtra("mode"));
        JSONObject accepted = new JSONObject(home.getStringExtra("msg"));
        assertEquals("w1", accepted.getString("from_user_id"));
        assertEquals(roomKey, accepted.getString("room_key"));
        assertTrue(start.isFinishing());
    }

    /** Anna, on her home screen, gets Bob's RDSEND push: the home screen opens the invitation with its extras. */
    private RandomCallActivity invitation() throws Exception {
        RandomCallActivity call = open(RandomCallActivity.class, invite());
        TextView name = call.findViewById(R.id.img_msg_name);
        // The requester's name comes from a later server reply, so the screen is returned only
        // once it shows Bob.
        waitUntil(() -> name.getText().toString().contains("Bob"));
        return call;
    }

    /**
     * Returns the intent that Bob's pushed invitation starts on Anna's phone without opening it,
     * so a caller can open it directly or build it through a controller.
     */
    private Intent invite() throws Exception {
        prices(100, 100, 50, 80, 80, 40, 100);
        member("m1", "Bob", "남", "point", 1000);
        login("Anna", "여");
        // Page 1 of 20 women with a fixed room key, which the tests then find in ROOM_KEY, in the
        // call screen's extras and in the push back to Bob.
        post("api/talk/randomSendMessage.do", "pageNum", "1", "listNum", "20", "from_user_id", "m1",
                "from_user_name", "Bob", "from_user_gender", "남", "from_user_age", "30대", "to_user_gender", "여",
                "room_key", "CAM_202401011200001_5");
        handOverPushes(app().myUserId);
        return waitForStarted(RandomCallActivity.class);
    }

    /** Closed before Bob's profile comes back: the late answer leaves the closed screen alone. */
    @Test
    public void closedBeforeTheRequesterArrives() throws Exception {
        RandomCallActivity call = closedBeforeTheReplies(RandomCallActivity.class, invite());
        // The empty name shows that the reply arriving after the close was not written into the
        // screen.
        assertEquals("", ((TextView) call.findViewById(R.id.img_msg_name)).getText().toString());
    }

    @Test
    public void theInvitedMemberAcceptsAndCallsTheRequester() throws Exception {
        RandomCallActivity call = invitation();
        assertEquals("CAM_202401011200001_5", app().ROOM_KEY);
        call.findViewById(R.id.btn_cam_chat_yes).performClick();
        // Accepting writes a vc_call row of type RDCAM; the call screen is looked for only after
        // one more second passes on the device clock.
        waitUntil(() -> !rows("vc_call", "type", "RDCAM").isEmpty());
        pass(1);
        Intent cam = waitForStarted(CamActivity.class);
        // The member who accepts makes the WebRTC offer to Bob, in the invitation's room.
        assertEquals("Offer", cam.getStringExtra("cam_type"));
        assertEquals("m1", cam.getStringExtra("to_user_id"));
        assertEquals("CAM_202401011200001_5", cam.getStringExtra("room_key"));
        JSONObject back = new JSONObject(server.state().takePushes("m1").get(0).get("message"));
        assertEquals("RDCAM", back.getString("msg_cmd"));
        assertEquals(app().myUserId, back.getString("from_user_id"));
        assertEquals("CAM_202401011200001_5", back.getString("room_key"));
    }

    @Test
    public void decliningGoesBackToTheStart() throws Exception {
        RandomCallActivity call = invitation();
        call.findViewById(R.id.btn_cam_chat_no).performClick();
        waitForStarted(MainActivity.class);
        assertEquals("", app().ROOM_KEY);
        assertTrue(call.isFinishing());
    }

    /** Android destroys the invitation without its closing (as on a rotation): its 25-second timer stops with it. */
    @Test
    public void anInvitationDestroyedByTheSystemStopsItsTimer() throws Exception {
        // Built through a controller instead of opened, so the test can pause, stop and destroy it
        // the way the system would.
        ActivityController<RandomCallActivity> screen = Robolectric.buildActivity(RandomCallActivity.class, invite()).setup();
        TextView name = screen.get().findViewById(R.id.img_msg_name);
        waitUntil(() -> name.getText().toString().contains("Bob"));
        screen.pause().stop().destroy();
        // 26 seconds run past the 25-second timer, and the destroyed screen is not made to finish
        // by it.
        pass(26);
        assertFalse(screen.get().isFinishing());
    }

    /** Android destroys the waiting screen without its closing (as on a rotation): its countdown and an acceptance no longer reach it. */
    @Test
    public void aWaitingScreenDestroyedByTheSystemLetsGo() throws Exception {
        prices(100, 100, 50, 80, 80, 40, 100);
        member("w1", "W1", "여");
        login("Bob", "남", "point", 1000);
        String me = app().myUserId;
        ActivityController<RandomCamStartActivity> screen =
                Robolectric.buildActivity(RandomCamStartActivity.class, new Intent().putExtra("to_user_gender", "여")).setup();
        waitUntil(() -> point(me) == 900);
        String roomKey = new JSONObject(server.state().takePushes("w1").get(0).get("message")).getString("room_key");
        screen.pause().stop().destroy();

        // After the 11 seconds that raise the ask-again dialog on a live screen, no AlertDialog is
        // the latest dialog.
        pass(11);
        assertFalse(latestDialog() instanceof AlertDialog);
        post("api/talk/insertVcRandomChatMsg.do", "room_key", roomKey, "from_user_id", "w1", "from_user_sex", "여",
                "to_user_id", me, "to_user_name", "Bob");
        onTop(RandomCamStartActivity.class);
        handOverPushes(me);
        // Drains every screen started so far; none may be a home screen opened in CAM_NOTI mode
        // for the acceptance.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            assertFalse(HomeActivity.class.getName().equals(started.getComponent().getClassName()) && "CAM_NOTI".equals(started.getStringExtra("mode")));
        }
    }
}
