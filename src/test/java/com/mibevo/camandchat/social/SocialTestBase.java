package com.mibevo.camandchat.social;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.TopApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;

import static stubs.server.StubServer.result;

/** Helpers of the messages-and-people tests: a member logged in as MainActivity leaves it, rows seeded on the server. */
public abstract class SocialTestBase extends AppTestBase {

    /** The member as MainActivity's login leaves them in TopApplication, with the prices HomeActivity loads. */
    protected Map<String, Object> login(String userId, String name, String sex, Object... fields) {
        Map<String, Object> user = member(userId, name, sex, fields);
        TopApplication app = app();
        app.myUserId = userId;
        app.myUserName = name;
        app.myUserSex = sex;
        app.isBlock = false;
        TopApplication.OUT_POINT = String.valueOf(server.state().config.get("OUT_POINT"));
        return user;
    }

    protected void seed(String table, Object... fields) {
        Map<String, Object> row = result(fields);
        row.putIfAbsent("seq", server.state().nextSeq());
        server.state().table(table).add(row);
    }

    protected long points(String userId) {
        return ((Number) server.state().user(userId).get("point")).longValue();
    }

    /** The row view of a RecyclerView at a position, laid out. */
    protected static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row of the bottom sheet (menu item index) the screen shows last. */
    protected static void tapSheetRow(int which) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<View> rows = new ArrayList<>();
        clickable(sheet.getWindow().getDecorView(), rows);
        rows.get(which).performClick();
        shadowIdle();
    }

    /** Taps the button or text showing the given label in the dialog the screen shows last. */
    protected static void tapDialogText(String label) {
        View view = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        view.performClick();
        shadowIdle();
    }

    /** Types a text into a MessageInput and sends it. */
    protected static void submit(View messageInput, String text) {
        ViewGroup input = (ViewGroup) messageInput;
        ((EditText) input.getChildAt(1)).setText(text);
        input.getChildAt(2).performClick();
        shadowIdle();
    }

    private static void clickable(View view, List<View> out) {
        if (view.hasOnClickListeners() && view instanceof ViewGroup) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickable(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static View withText(View view, String label) {
        if (view instanceof TextView && view.hasOnClickListeners() && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void shadowIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
