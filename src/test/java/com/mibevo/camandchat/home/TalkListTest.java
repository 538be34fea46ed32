/*
 * Seeds talk posts on the stub server, two by women in different areas and one by a man. It then
 * checks what a man sees in the talk section as the area and sex spinners change. Titles are
 * expected with their spaces removed. The price label shows points or a free label. The message
 * button on a row starts the send screen with the poster and price.
 */
package com.mibevo.camandchat.home;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.MessageSendActivity;
import com.skydoves.powerspinner.PowerSpinnerView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Talk posts of the other sex by area; a message to a poster. */
public class TalkListTest extends HomeTestBase {

    @Test
    public void talkPostsBySexAndAreaAndAMessageToAPoster() throws Exception {
        member("w1", "지수", "여", "user_area", "서울");
        member("w2", "민지", "여", "user_area", "부산");
        member("m1", "민수", "남", "user_area", "부산");
        // The post by w1 is free and the one by w2 costs 20, which gives one row of each price
        // label.
        row("talk", "user_id", "w1", "title", "서울에서 차 한잔", "user_bbs_point", 0, "talk_img", "");
        row("talk", "user_id", "w2", "title", "부산 바다 보러가요", "user_bbs_point", 20, "talk_img", "");
        row("talk", "user_id", "m1", "title", "부산 남자", "user_bbs_point", 0, "talk_img", "");
        HomeActivity home = home("남");
        section(R.id.nav_talk);

        // A man sees the women's posts of every area, newest first, with the price of a message.
        RecyclerView list = rows(R.id.rv, 2);
        // w2's post was added after w1's and is expected first.
        assertEquals("부산바다보러가요", text(row(list, 0), R.id.tv_title));
        assertTrue(text(row(list, 0), R.id.tv_name).contains("부산"));
        assertEquals("20별", text(row(list, 0), R.id.bbs_talk_point));
        assertEquals("무료", text(row(list, 1), R.id.bbs_talk_point));

        // The area 부산 (index 13 of search_area), then the men of 부산.
        ((PowerSpinnerView) home.findViewById(R.id.search_area)).selectItemByIndex(13);
        // Only w2's post matches the area among the women's posts.
        list = rows(R.id.rv, 1);
        assertEquals("부산바다보러가요", text(row(list, 0), R.id.tv_title));
        ((PowerSpinnerView) home.findViewById(R.id.search_sex)).selectItemByIndex(0);
        // The row count stays at one when the sex changes, so the wait is on the row's text
        // turning into m1's post.
        waitForText(R.id.rv, 0, R.id.tv_title, "부산남자");

        section(R.id.nav_talk);
        // Reopening the section brings back both women's posts without an area filter.
        list = rows(R.id.rv, 2);
        row(list, 0).findViewById(R.id.btn_message).performClick();
        Intent message = nextStarted();
        assertEquals(MessageSendActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("w2", message.getStringExtra("to_user_id"));
        // The price goes to the send screen as a string.
        assertEquals("20", message.getStringExtra("user_bbs_point"));
    }
}
