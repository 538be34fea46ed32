package com.mibevo.camandchat.social;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.view.ChatActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.vo.ChatMsgVo;
import com.preference.PowerPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;
import static stubs.server.StubServer.result;

/** Helpers of the messages-and-people tests: members, their conversation, the home's Messages section, dialogs. */
public abstract class SocialTestBase extends AppTestBase {
    protected ActivityController<HomeActivity> home;

    /** A member on the server, and on this device as MainActivity's login leaves them (with the price HomeActivity loads). */
    protected Map<String, Object> loginAs(String userId, String name, String sex, Object... fields) {
        Map<String, Object> user = member(userId, name, sex, fields);
        TopApplication app = app();
        app.myUserId = userId;
        app.myUserName = name;
        app.myUserSex = sex;
        app.isBlock = false;
        TopApplication.OUT_POINT = String.valueOf(server.state().config.get("OUT_POINT"));
        return user;
    }

    /** Another member, already on the server, takes the device (as after their own login). */
    protected void switchTo(String userId) {
        Map<String, Object> user = server.state().user(userId);
        app().myUserId = userId;
        app().myUserName = user.get("user_name").toString();
        app().myUserSex = user.get("user_sex").toString();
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
        View[] row = new View[1];
        rv.scrollToPosition(position);
        waitUntil(() -> {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                View root = rv.getRootView();
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
                holder = rv.findViewHolderForAdapterPosition(position);
            }
            row[0] = holder == null ? null : holder.itemView;
            return row[0] != null;
        });
        return row[0];
    }

    /** The member of loginAs goes in as the app lets them in (MainActivity's login opens the home) and opens Messages. */
    protected HomeActivity messages() throws Exception {
        PowerPreference.getDefaultFile().putString("myPopupDay", Util.getCurrentDate("yyyy-MM-dd"));
        Intent intent = startApp();
        TopApplication.MY_POINT = "";
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        waitUntil(() -> !"".equals(TopApplication.MY_POINT));
        HomeActivity activity = home.get();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.home_nav)).getMenu().findItem(R.id.nav_message));
        waitUntil(() -> activity.findViewById(R.id.message_rv) != null);
        return activity;
    }

    /** The conversation list of the home, once it shows n rooms. */
    protected RecyclerView conversations(int n) {
        waitUntil(() -> {
            RecyclerView rv = home.get().findViewById(R.id.message_rv);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == n;
        });
        return home.get().findViewById(R.id.message_rv);
    }

    /** The screen the home started for a result, as Android would hand it over. */
    protected Intent startedFromHome() {
        nextStarted();
        return shadowOf(home.get()).getNextStartedActivityForResult().intent;
    }

    /** The home's fragments leave the app's event bus when their views go. */
    @After
    public void closeHome() {
        if (home != null) home.pause().stop().destroy();
    }

    // ---- the conversation (ChatActivity) of m1 (a man) and w1 (a woman), room ROOM ----
    protected static final String ROOM = "2001";

    /** m1 logged in, w1, and their room on the server. */
    protected void pair(Object... myFields) {
        loginAs("m1", "철수", "남", myFields);
        member("w1", "영희", "여");
        seed("message", "seq", Integer.parseInt(ROOM), "user_id", "m1", "to_user_id", "w1", "memo", "",
                "chat_point", "0", "point_user_id", "w1", "mode", "M", "reg_date", "2024-03-01 10:00:00");
    }

    /** Opens the room with the extras the conversation list (MessageAdapter) gives. */
    protected ChatActivity openRoom(String toUserId, String toUserName, String toUserSex, String chatPoint, String pointUserId) {
        Intent intent = new Intent(app(), ChatActivity.class);
        intent.putExtra("seq", ROOM);
        intent.putExtra("mode", "M");
        intent.putExtra("to_user_id", toUserId);
        intent.putExtra("to_user_name", toUserName);
        intent.putExtra("to_user_sex", toUserSex);
        intent.putExtra("fileName", "");
        intent.putExtra("user_bbs_point", chatPoint);
        intent.putExtra("point_user_id", pointUserId);
        return openRoom(intent);
    }

    /** Opens a conversation the app asked for; waits until it has loaded the block state. */
    protected ChatActivity openRoom(Intent intent) {
        ChatActivity activity = open(ChatActivity.class, intent);
        TextView block = activity.findViewById(R.id.chat_black_btn);
        block.setText("");
        waitUntil(() -> block.getText().length() > 0);
        return activity;
    }

    protected ChatActivity openRoom() {
        return openRoom("w1", "영희", "여", "0", "w1");
    }

    /** A message in this device's chat store. */
    protected void local(String from, String to, String memo, String date) {
        ChatMsgVo vo = new ChatMsgVo();
        vo.setMessage_key(ROOM);
        vo.setFrom_user_id(from);
        vo.setTo_user_id(to);
        vo.setMemo(memo);
        vo.setReg_date(date);
        vo.setRead_yn("N");
        app().mDbManager.setMessage(vo);
    }

    protected List<ChatMsgVo> stored() {
        HashMap<String, String> key = new HashMap<>();
        key.put("message_key", ROOM);
        return app().mDbManager.getMessageList(key);
    }

    /** A row of the conversation as its adapter makes it. */
    protected static View rowView(ChatActivity activity, int position) {
        ListView list = activity.findViewById(R.id.chat_list);
        return list.getAdapter().getView(position, null, list);
    }

    protected static String rowText(ChatActivity activity, int position) {
        View row = rowView(activity, position);
        TextView text = row.findViewById(R.id.txt_chat_msg_my) != null ? row.findViewById(R.id.txt_chat_msg_my) : row.findViewById(R.id.txt_chat_msg_you);
        return text.getText().toString();
    }

    protected static int rows(ChatActivity activity) {
        return ((ListView) activity.findViewById(R.id.chat_list)).getAdapter().getCount();
    }

    /** The pushes the server keeps for a member, taken, as text. */
    protected static String pushes(String userId) {
        return server.state().takePushes(userId).toString();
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
