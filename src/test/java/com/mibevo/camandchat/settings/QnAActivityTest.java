/*
 * Checks the question-and-answer screen opened from settings. It lists only this member's
 * questions with their answers, sends a new question and shows it unanswered, and refuses an empty
 * one. Questions are rows of the stub server's qna table, seeded with result() as key-value pairs.
 */
package com.mibevo.camandchat.settings;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.QnAActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.server.StubServer.result;

public class QnAActivityTest extends SettingsTestBase {

    private QnAActivity openQnA() {
        return open(QnAActivity.class, fromSettings(R.id.config_qna, QnAActivity.class));
    }

    @Test
    public void showsMyQuestionsWithAnswersAndAsksANewOne() {
        me("민수", "남");
        server.state().table("qna").add(result("user_id", app().myUserId, "question", "포인트가 안 들어왔어요",
                "answer", "확인 후 적립했습니다", "read_yn", "Y", "question_date", "2026-03-01 10:00:00", "answer_date", "2026-03-01 11:00:00"));
        // A question from another member, seeded so the test can show the list leaves it out.
        server.state().table("qna").add(result("user_id", "someone-else", "question", "다른 회원의 질문",
                "answer", "", "read_yn", "N", "question_date", "2026-03-02 10:00:00", "answer_date", ""));
        QnAActivity activity = openQnA();
        ListAdapter rows = activity.getListAdapter();
        // Only the member's own row comes back, so the count settles at 1.
        waitUntil(() -> rows.getCount() == 1);
        View answered = rows.getView(0, null, activity.getListView());
        assertEquals("포인트가 안 들어왔어요", ((TextView) answered.findViewById(R.id.txt_qna_msg_my)).getText().toString());
        assertEquals(View.VISIBLE, answered.findViewById(R.id.qna_answer).getVisibility());
        assertEquals("확인 후 적립했습니다", ((TextView) answered.findViewById(R.id.txt_qna_msg_you)).getText().toString());
        // Answers are shown under the fixed name 관리자 rather than a member's name.
        assertEquals("관리자", ((TextView) answered.findViewById(R.id.qna_name_you)).getText().toString());

        EditText input = activity.findViewById(R.id.qna_message_txt);
        input.setText("환급은 언제 되나요?");
        activity.findViewById(R.id.qna_send_btn).performClick();
        // The input is cleared at the tap, before the server replies, so this holds without
        // waiting.
        assertEquals("", input.getText().toString());
        waitUntil(() -> rows.getCount() == 2);
        // The two seeded rows come first, so the new question is at index 2.
        Map<String, Object> asked = server.state().table("qna").get(2);
        assertEquals("환급은 언제 되나요?", asked.get("question"));
        View open = rows.getView(1, null, activity.getListView());
        assertEquals("환급은 언제 되나요?", ((TextView) open.findViewById(R.id.txt_qna_msg_my)).getText().toString());
        // The time shown is the question_date the server stored.
        assertEquals(asked.get("question_date"), ((TextView) open.findViewById(R.id.qna_time_my)).getText().toString());
        // With no answer yet, the answer block is GONE, not just empty.
        assertEquals(View.GONE, open.findViewById(R.id.qna_answer).getVisibility());
    }

    @Test
    public void anEmptyQuestionIsRefused() {
        me("민수", "남");
        QnAActivity activity = openQnA();
        activity.findViewById(R.id.qna_send_btn).performClick();

        // The toast appears at the tap, before any request is sent, so the table stays empty.
        assertEquals("메세지를 입력 하세요!!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().table("qna").isEmpty());
    }
}
