package com.mibevo.camandchat.social;

import android.content.Intent;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.StarChatActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.skydoves.powerspinner.PowerSpinnerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: star (paid) chats. */
public class StarChatTest extends SocialTestBase {

    private StarChatActivity openStarChat() {
        Intent intent = new Intent(app(), StarChatActivity.class);
        intent.putExtra("to_user_id", "m1");
        intent.putExtra("to_user_name", "철수");
        intent.putExtra("out_chat_point", "0");
        return open(StarChatActivity.class, intent);
    }

    /** A woman picks a price and asks; the request lands in her store and, as a push, with the man. */
    @Test
    public void womanAsksForAStarChat() {
        login("w1", "영희", "여");
        member("m1", "철수", "남");
        StarChatActivity activity = openStarChat();
        PowerSpinnerView spinner = ShadowDialog.getLatestDialog().findViewById(R.id.update_star_chat);
        spinner.selectItemByIndex(1);
        tapDialogText("별채팅 요청");
        waitUntil(activity::isFinishing);

        Map<String, Object> room = server.state().table("message").get(0);
        String memo = "[@#$]별채팅신청|w1|20";
        assertEquals(memo, room.get("memo"));
        HashMap<String, String> key = new HashMap<>();
        key.put("message_key", room.get("seq").toString());
        ArrayList<ChatMsgVo> mine = app().mDbManager.getMessageList(key);
        assertEquals(1, mine.size());
        assertEquals(memo, mine.get(0).getMemo());
        List<Map<String, String>> pushes = server.state().takePushes("m1");
        assertTrue(pushes.get(0).get("message").contains("별채팅신청|w1|20"));
    }

    /** Price 0 is refused on the screen; a member who blocked her refuses on the server. */
    @Test
    public void refusesNoPriceAndBlockedMember() {
        login("w1", "영희", "여");
        member("m1", "철수", "남");
        seed("black_list", "user_id", "m1", "black_user_id", "w1", "reg_date", "2024-01-01 10:00:00");
        StarChatActivity activity = openStarChat();
        tapDialogText("별채팅 요청");
        assertEquals("적립 별을 선택 하세요", ShadowToast.getTextOfLatestToast());

        ((PowerSpinnerView) ShadowDialog.getLatestDialog().findViewById(R.id.update_star_chat)).selectItemByIndex(0);
        tapDialogText("별채팅 요청");
        waitUntil(activity::isFinishing);
        assertEquals("차단 상태인 회원 입니다", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().table("message").isEmpty());
    }
}
