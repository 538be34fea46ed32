package com.mibevo.camandchat.social;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.TopApplication;

import java.util.Map;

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
}
