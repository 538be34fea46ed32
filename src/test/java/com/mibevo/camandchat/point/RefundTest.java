/*
 * Covers cashing stars out for money: the hub's terms and who may go on, the request form's
 * checks, what a filed request takes from the balance, and the paged list of past requests. The
 * helpers build the path a member walks. openHub seeds the member's stars and waits for the terms,
 * openForm ticks consent before opening the form and waits for the balance line, and fill enters
 * every field, choosing the bank from its popup. Results are read from toasts, the server's money
 * table and the member's user_r.
 */
package com.mibevo.camandchat.point;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.MoneyActivity;
import com.mibevo.camandchat.view.MoneyWriteActivity;
import com.mibevo.camandchat.view.RefundActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Refunds: the hub (RefundActivity), a cash-out request (MoneyWriteActivity) and my requests (MoneyActivity). */
public class RefundTest extends AppTestBase {
    /**
     * The member id every test seeds, signs in as and checks.
     */
    private static final String ME = "u-refund";

    @Test
    public void theHubShowsTheTermsAndKeepsRefundsToWomen() {
        RefundActivity hub = openHub("남", 25000);

        // The terms text is the server config value under yk3.
        assertEquals(server.state().config.get("yk3"), text(hub, R.id.bank_yk_txt));
        // A man's tap on my-requests only shows the women-only toast and starts nothing.
        hub.findViewById(R.id.user_money_btn).performClick();
        assertEquals("여성만 이용 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void aCashOutRequestIsFiled() {
        MoneyWriteActivity form = openForm(25000);
        assertEquals("25000", text(form, R.id.user_bank_out_point));

        // The amount is typed with a comma, yet the request is filed as 15000. 25000 - 15000
        // leaves 10000 in user_r.
        fill(form, "15,000", "신한은행", "110-123-456789", "김영희", "900101", "2345678", "서울시 중구");
        form.findViewById(R.id.user_money_save_btn).performClick();

        waitUntil(form::isFinishing);
        assertEquals("환급신청완료!!", ShadowToast.getTextOfLatestToast());
        assertEquals(10000L, server.state().user(ME).get("user_r"));
        Map<String, Object> request = server.state().find("money", r -> ME.equals(r.get("user_id"))).get(0);
        assertEquals("신한은행", request.get("bank"));
        assertEquals("110-123-456789", request.get("bank_num"));
        assertEquals("김영희", request.get("bank_name"));
        assertEquals(15000L, request.get("out_point"));
    }

    @Test
    public void theFormRefusesAnEmptyFieldAndAmountsOutOfBounds() {
        MoneyWriteActivity form = openForm(25000);

        // With every other field valid, an empty address alone is refused.
        fill(form, "15000", "신한은행", "110-123-456789", "김영희", "900101", "2345678", "");
        form.findViewById(R.id.user_money_save_btn).performClick();
        assertEquals("주소를 입력 하세요", ShadowToast.getTextOfLatestToast());

        // 30000 is more than the 25000 held. The 9000 below is under the 10,000 minimum.
        fill(form, "30000", "신한은행", "110-123-456789", "김영희", "900101", "2345678", "서울시 중구");
        form.findViewById(R.id.user_money_save_btn).performClick();
        assertEquals("보유한 별이 부족 합니다..", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.user_bank_out_point)).setText("9000");
        form.findViewById(R.id.user_money_save_btn).performClick();
        assertEquals("별 10,000개 이상 환급 가능합니다..", ShadowToast.getTextOfLatestToast());

        // None of the three refusals filed a request or changed the balance.
        assertTrue(server.state().table("money").isEmpty());
        assertEquals(25000L, server.state().user(ME).get("user_r"));
    }

    @Test
    public void theServerRefusesStarsSpentMeanwhile() {
        MoneyWriteActivity form = openForm(25000);
        // user_r is lowered after the form showed 25000. The form's own check still passes 15000,
        // but the server sees 12000 and refuses.
        server.state().user(ME).put("user_r", 12000L);

        fill(form, "15000", "신한은행", "110-123-456789", "김영희", "900101", "2345678", "서울시 중구");
        form.findViewById(R.id.user_money_save_btn).performClick();

        waitUntil(() -> ShadowToast.showedToast("별이 부족 합니다."));
        assertTrue(server.state().table("money").isEmpty());
        assertEquals(12000L, server.state().user(ME).get("user_r"));
    }

    @Test
    public void myRequestsArePaged() {
        RefundActivity hub = openHub("여", 0);
        // 25 requests from this member, numbered 1 to 25 with rising reg_date and only the first
        // marked Y, plus one from another member that must not appear.
        for (int i = 1; i <= 25; i++) {
            server.state().table("money").add(stubs.server.StubServer.result("user_id", ME, "bank", "신한은행",
                    "bank_num", "110-" + i, "bank_name", "김영희", "out_point", 10000L + i, "stat", i == 1 ? "Y" : "N",
                    "reg_date", "2024-01-" + (i < 10 ? "0" + i : "" + i), "end_date", ""));
        }
        server.state().table("money").add(stubs.server.StubServer.result("user_id", "someone-else", "bank", "우리은행",
                "bank_num", "1", "bank_name", "남", "out_point", 20000L, "stat", "N", "reg_date", "2024-02-01", "end_date", ""));

        hub.findViewById(R.id.user_money_btn).performClick();
        MoneyActivity list = open(MoneyActivity.class, nextStarted());
        RecyclerView rv = list.findViewById(R.id.bank_rv);
        // The first page holds 20 rows, newest first. Row 0 is request 25, showing 10025 stars and
        // the same figure in won.
        waitUntil(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals("신한은행(김영희-110-25)\n환급신청 금액 : 10025별 (10025원)", rowText(rv, 0, R.id.bank_tv_title));

        // Scrolling to the last loaded row fetches the next page, adding the remaining 5. Row 24
        // is request 1, whose Y status reads as paid.
        rv.scrollToPosition(19);
        waitUntil(() -> rv.getAdapter().getItemCount() == 25);
        rv.scrollToPosition(24);
        assertTrue(rowText(rv, 24, R.id.bank_tv_date).startsWith("신청일 : 2024-01-01, 입금 완료"));
    }

    /** A member with the stars, logged in, on the hub as the settings section opens it (ConfigFragment, config_money). */
    private RefundActivity openHub(String sex, long stars) {
        // Stars are the member's user_r, and the sex decides what the hub allows.
        member(ME, "김영희", sex, "user_r", stars);
        app().myUserId = ME;
        app().myUserSex = sex;
        RefundActivity hub = open(RefundActivity.class, new Intent(app(), RefundActivity.class));
        // Waits for the terms text, so the hub has loaded before a test taps it.
        waitUntil(() -> !text(hub, R.id.bank_yk_txt).isEmpty());
        return hub;
    }

    /** The cash-out form as a woman reaches it: consent first, then the request button; once it shows the balance. */
    private MoneyWriteActivity openForm(long stars) {
        RefundActivity hub = openHub("여", stars);
        // Without the consent tick the request button only shows a toast and opens nothing.
        hub.findViewById(R.id.user_bank_btn).performClick();
        assertEquals("환급에 필요한 개인정보 수집 및 활용에 동의 하세요", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        ((CheckBox) hub.findViewById(R.id.bank_yk)).setChecked(true);
        hub.findViewById(R.id.user_bank_btn).performClick();
        MoneyWriteActivity form = open(MoneyWriteActivity.class, nextStarted());
        // The form lists the balance in stars and the same number in won.
        waitUntil(() -> text(form, R.id.user_out_point).equals("환급가능 별 : " + stars + "개(" + stars + "원)"));
        return form;
    }

    private void fill(MoneyWriteActivity form, String amount, String bank, String account, String holder,
                      String jumin1, String jumin2, String address) {
        ((EditText) form.findViewById(R.id.user_bank_out_point)).setText(amount);
        // The bank field opens a popup list, and the choice is tapped by its text.
        form.findViewById(R.id.user_bank).performClick();
        View choices = shadowOf(app()).getLatestPopupWindow().getContentView();
        findText(choices, bank).performClick();
        ((EditText) form.findViewById(R.id.user_bank_num)).setText(account);
        ((EditText) form.findViewById(R.id.user_bank_name)).setText(holder);
        ((EditText) form.findViewById(R.id.user_jumin1)).setText(jumin1);
        ((EditText) form.findViewById(R.id.user_jumin2)).setText(jumin2);
        ((EditText) form.findViewById(R.id.user_bank_addr)).setText(address);
    }

    /**
     * Reads a TextView's text as a plain string.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        // A 480x800 layout creates holders only for rows that fit. The caller scrolls to a far
        // position first so its holder exists.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
