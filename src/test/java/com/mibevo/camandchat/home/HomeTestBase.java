package com.mibevo.camandchat.home;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.HomeActivity;
import com.preference.PowerPreference;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home screen reached as a member whom MainActivity's login let in, and the lists on it. */
public abstract class HomeTestBase extends AppTestBase {
    protected ActivityController<HomeActivity> controller;
    private int seq = 100;

    /**
     * The device's member of the given sex (other fields over the defaults) logs in: the app starts at MainActivity,
     * which opens the home screen. The home notice is put off for today unless a test asks for it.
     */
    protected HomeActivity home(String sex, Object... fields) throws Exception {
        member(app().myUserId, "남".equals(sex) ? "철수" : "영희", sex, fields);
        PowerPreference.getDefaultFile().putString("myPopupDay", Util.getCurrentDate("yyyy-MM-dd"));
        return open(startApp());
    }

    /** Opens the home screen the app started, once the prices it loads have come. */
    protected HomeActivity open(Intent intent) {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        TopApplication.MY_POINT = "";
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        waitUntil(() -> !"".equals(TopApplication.MY_POINT));
        layout();
        return controller.get();
    }

    /** Fragments leave the app's event bus when their views go. */
    @After
    public void closeHome() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Lays the screen out, so that lists bind the rows they show (and page on past the end). */
    protected void layout() {
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
    }

    protected void section(int menuId) {
        HomeActivity home = controller.get();
        home.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                home.findViewById(R.id.home_nav)).getMenu().findItem(menuId));
        waitUntil(() -> true);
        layout();
    }

    /** Waits for a list to hold n rows, laying it out as the rows come. */
    protected RecyclerView rows(int listId, int n) {
        RecyclerView rv = controller.get().findViewById(listId);
        waitUntil(() -> {
            layout();
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() == n;
        });
        layout();
        return rv;
    }

    /** The next screen the home screen started for a result (taken off both of Robolectric's lists). */
    protected ShadowActivity.IntentForResult startedForResult() {
        nextStarted();
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    /** Clicks a dialog's button: its listener runs from the main looper. */
    protected void press(android.app.Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        waitUntil(() -> true);
    }

    /** Waits for the row at a position of a list to show a text (after a filter, a refresh). */
    protected void waitForText(int listId, int position, int textId, String expected) {
        RecyclerView rv = controller.get().findViewById(listId);
        waitUntil(() -> {
            layout();
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
            return holder != null && expected.equals(text(holder.itemView, textId));
        });
    }

    protected View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A pull on the list: the layout's refresh listener runs as it does for the gesture. */
    protected void pull(int refreshId) throws Exception {
        SwipeRefreshLayout refresh = controller.get().findViewById(refreshId);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** A row of a server table with the given fields and a new seq. */
    protected Map<String, Object> row(String table, Object... fields) {
        Map<String, Object> row = stubs.server.StubServer.result(fields);
        row.putIfAbsent("seq", ++seq);
        row.putIfAbsent("reg_date", "2026-03-01 10:00");
        server.state().table(table).add(row);
        return row;
    }
}
