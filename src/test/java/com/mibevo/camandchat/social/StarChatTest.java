/*
 * Checks star chats, where one member asks another for a priced chat. The woman picks a price in
 * StarChatActivity and asks. The request is saved as a coded memo on the server, in her own store
 * and in a push to the man. In the conversation, the man accepts or declines that request row
 * through a dialog. After he accepts, each message he sends costs the price and is checked against
 * his points. The price also shows up in her star history, seen from the refund screen.
 */
package com.mibevo.camandchat.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.ChatActivity;
import com.mibevo.camandchat.view.PointCheckActivity;
import com.mibevo.camandchat.view.RefundActivity;
import com.mibevo.camandchat.view.StarChatActivity;
import com.mibevo.camandchat.view.StarListActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.skydoves.powerspinner.PowerSpinnerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Star (paid) chats. */
public class StarChatTest extends SocialTestBase {

    /**
     * Opens the request screen directly, as if aimed at m1 with an out_chat_point of "0".
     */
    private StarChatActivity openStarChat() {
        Intent intent = new Intent(app(), StarChatActivity.class);
        intent.putExtra("to_user_id", "m1");
        intent.putExtra("to_user_name", "철수");
        intent.putExtra("out_chat_point", "0");
        return open(StarChatActivity.class, intent);
    }

    /** A woman, in her conversation, picks a price and asks; the request lands in her store and, as a push, with him. */
    @Test
    public void womanAsksForAStarChat() {
        pair();
        // The pair is built with m1 logged in, then the device switches to w1, so she opens the
        // room with m1 as the other side.
        switchTo("w1");
        openRoom("m1", "철수", "남", "0", "m1").findViewById(R.id.btn_star_chat).performClick();
        StarChatActivity activity = open(StarChatActivity.class, nextStarted());
        PowerSpinnerView spinner = ShadowDialog.getLatestDialog().findViewById(R.id.update_star_chat);
        // Spinner index 1 gives the price 20 that ends the memo.
        spinner.selectItemByIndex(1);
        tapDialogText("별채팅 요청");
        waitUntil(activity::isFinishing);

        // The request memo holds a marker, the request word, the asker's id and the price,
        // separated by |.
        String memo = "[@#$]별채팅신청|w1|20";
        assertEquals(memo, server.state().table("message").get(0).get("memo"));
        List<ChatMsgVo> mine = stored();
        assertEquals(1, mine.size());
        assertEquals(memo, mine.get(0).getMemo());
        List<Map<String, String>> pushes = server.state().takePushes("m1");
        assertTrue(pushes.get(0).get("message").contains("별채팅신청|w1|20"));
    }

    /** Price 0 is refused on the screen; a member who blocked her refuses on the server. */
    @Test
    public void refusesNoPriceAndBlockedMember() {
        loginAs("w1", "영희", "여");
        member("m1", "철수", "남");
        seed("black_list", "user_id", "m1", "black_user_id", "w1", "reg_date", "2024-01-01 10:00:00");
        StarChatActivity activity = openStarChat();
        // Nothing is picked yet, so the screen refuses with a toast before asking the server.
        tapDialogText("별채팅 요청");
        assertEquals("적립 별을 선택 하세요", ShadowToast.getTextOfLatestToast());

        ((PowerSpinnerView) ShadowDialog.getLatestDialog().findViewById(R.id.update_star_chat)).selectItemByIndex(0);
        // Index 0 is a real price, so the request reaches the server, which refuses because m1 has
        // blocked w1. The screen finishes and no room is created.
        tapDialogText("별채팅 요청");
        waitUntil(activity::isFinishing);
        assertEquals("차단 상태인 회원 입니다", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().table("message").isEmpty());
    }

    /** The man accepts in the conversation: every message of his then costs the stars, checked against his points. */
    @Test
    public void manAcceptsAndPaysPerMessage() {
        // m1 has 25 points: enough for one message at 20, but not two.
        pair("point", 25);
        local("w1", "m1", "[@#$]별채팅신청|w1|20", "2024-03-01 10:00:00");
        ChatActivity activity = openRoom();
        // The store's request memo is shown as readable text with the price of 20.
        assertEquals("⭐ 별20개의 채팅 요청이 왔습니다\n수락 / 거절", rowText(activity, 0));
        // Tapping the request opens the accept/decline dialog; the positive button accepts.
        rowView(activity, 0).findViewById(R.id.txt_chat_msg_you).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView top = activity.findViewById(R.id.chat_top_text);
        // Acceptance is async, so the wait is on the top banner. After it, a notice row follows,
        // the room's chat_point on the server is "20", and w1 gets an acceptance push.
        waitUntil(() -> "20포인트가 소모되는 유료 채팅 입니다.".equals(top.getText().toString()));
        assertEquals("철수님이 영희님으로 부터 요청받은\n20별 유료채팅을 수락하였습니다.", rowText(activity, 1));
        assertEquals("20", server.state().table("message").get(0).get("chat_point"));
        assertTrue(pushes("w1").contains("상대가 별채팅을 수락 했습니다."));

        // The first paid message takes 20 points, 25 leaving 5, and w1's user_r becomes 20.
        submit(activity.findViewById(R.id.msg_send_input), "반가워요");
        waitUntil(() -> rows(activity) == 3);
        assertEquals(5, points("m1"));
        assertEquals(20L, server.state().user("w1").get("user_r"));

        submit(activity.findViewById(R.id.msg_send_input), "또 보내요");
        // 5 points cannot pay 20, so the point check opens with both numbers and no row is added:
        // still 3.
        Intent check = waitForStarted();
        assertEquals(PointCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("5", check.getStringExtra("point"));
        assertEquals("20", check.getStringExtra("out_point"));
        assertEquals(3, rows(activity));

        // her star history, from the refund screen
        switchTo("w1");
        // From w1's side, the refund screen's button opens the star list, which must hold exactly
        // one entry for the 20 stars.
        open(RefundActivity.class, new Intent(app(), RefundActivity.class)).findViewById(R.id.user_star_list_btn).performClick();
        StarListActivity list = open(StarListActivity.class, nextStarted());
        RecyclerView rv = list.findViewById(R.id.star_rv);
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("유료채팅 (철수) 별 20개", ((TextView) row(rv, 0).findViewById(R.id.star_tv_title)).getText().toString());
    }

    @Test
    public void manDeclines() {
        pair("point", 25);
        local("w1", "m1", "[@#$]별채팅신청|w1|20", "2024-03-01 10:00:00");
        ChatActivity activity = openRoom();
        rowView(activity, 0).findViewById(R.id.txt_chat_msg_you).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> rows(activity) == 2);
        assertEquals("철수님이 영희님으로 부터 요청받은 20별 유료채팅을 거부하였습니다.", rowText(activity, 1));
        assertEquals("포인트 소모가 없는 무료 채팅 입니다.", ((TextView) activity.findViewById(R.id.chat_top_text)).getText().toString());
        assertEquals("0", server.state().table("message").get(0).get("chat_point"));
    }
}
