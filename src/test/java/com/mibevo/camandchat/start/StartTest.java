/*
 * Covers what MainActivity does before the home screen: the network check, the server version
 * check, the permission screen, login and sign-up. Each test seeds server.state() with config
 * values or member rows, launches MainActivity under Robolectric, and follows the intents it
 * starts, the dialogs it shows and the toasts it raises. Dialogs that depend on a server reply
 * appear after setup returns, so they are waited for. The only exception is the no-network dialog,
 * which is already up. The local helpers find and press AlertDialog buttons, pick
 * BootstrapDropDown items and tap the sign-up button.
 */
package com.mibevo.camandchat.start;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapDropDown;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.MainActivity;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.BlockActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.JoinActivity;
import com.mibevo.camandchat.view.JoinStartOneActivity;
import com.mibevo.camandchat.view.JoinStartTwoActivity;
import com.preference.PowerPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: network and version checks, the permission gate, the login routes and the sign-up. */
public class StartTest extends AppTestBase {

    /**
     * Polls until the newest AlertDialog exists and is showing, because dialogs raised after a
     * server reply are not up when setup returns.
     */
    private AlertDialog waitForDialog() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Clicks the button and then makes one waitUntil call with an always-true condition, so the
     * caller's asserts come after that call.
     */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void withoutNetworkTheAppSaysSoAndEnds() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before MainActivity is built.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // This dialog is read without waiting, because it is already showing when setup returns.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("WiFi, 3G(LTE) 설정후 사용가능 합니다!!", message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // Nothing was started, so ending the dialog only finishes the activity.
        assertNull(nextStarted());
    }

    @Test
    public void aNewerVersionOnTheServerAsksForTheUpdate() {
        // The server reports version 2, and the app is expected to ask for an update.
        server.state().config.put("app_version", 2L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = waitForDialog();
        assertEquals("최신 버전으로 업데이트하세요!!", message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens the Play Store page for the app's own package through a market
        // URI.
        assertEquals("market://details?id=com.mibevo.camandchat", store.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withTheCheckOffTheVersionIsNotEnforced() {
        server.state().config.put("app_version", 2L);
        // With version_check_yn set to N, the same higher version causes no dialog, and the flow
        // goes straight on to the permission screen.
        server.state().config.put("version_check_yn", "N");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(TedPermissionActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    @Test
    public void anUnknownDeviceWithPermissionsAllowedGoesToTheSignUp() throws Exception {
        Intent next = startApp();
        assertEquals(JoinStartOneActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRefusedPermissionEndsTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TedPermissionActivity permission = open(TedPermissionActivity.class, waitForStarted());
        // Reads back the permissions the permission screen actually asked for, rather than listing
        // them here.
        String[] asked = shadowOf(permission).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // Every permission whose name ends in CAMERA is denied and all others are granted.
            // Granted ones are also granted on the app, so a later check finds them.
            results[i] = asked[i].endsWith("CAMERA") ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (results[i] == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(asked[i]);
        }
        // The results are delivered with the request's own code, so the screen matches them to its
        // request.
        permission.onRequestPermissionsResult(shadowOf(permission).getLastRequestedPermission().requestCode, asked, results);
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast names the denied permissions in brackets, here only CAMERA.
        assertEquals("권한을 거부 하였습니다.\n[android.permission.CAMERA]", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aMemberLogsInToTheHomeAndTellsThoseWhoAskToBeTold() throws Exception {
        // Both members opt into connect pushes. Only the one of the opposite sex to the logging-in
        // member is expected to get one.
        member("w1", "수지", "여", "connect_push", "Y");
        member("m2", "철수", "남", "connect_push", "Y");
        HomeActivity home = login("민수", "남", "noti_yn", "V", "sms_auth", "Y");

        assertEquals("민수", app().myUserName);
        assertEquals("남", app().myUserSex);
        // A male member is set to search for female members.
        assertEquals("여", app().searchSex);
        assertEquals("Y", com.mibevo.camandchat.TopApplication.MY_SMS_AUTH);
        // The member's noti_yn is kept in the default preference file as myPushYn.
        assertEquals("V", PowerPreference.getDefaultFile().getString("myPushYn"));
        // The test stops waiting once w1's push has arrived or home is finishing.
        waitUntil(() -> !server.state().takePushes("w1").isEmpty() || home.isFinishing());
        assertTrue(server.state().takePushes("m2").isEmpty());
    }

    @Test
    public void aRecentlyWithdrawnMemberIsToldToWait() throws Exception {
        // With an out_date 3 days back, the dialog is expected to say 12 days remain before
        // rejoining.
        member(app().myUserId, "민수", "남", "use_yn", "N", "out_date", LocalDate.now().minusDays(3).toString());
        allowPermissions();
        Robolectric.buildActivity(MainActivity.class).setup();
        open(TedPermissionActivity.class, waitForStarted());

        assertEquals("12일 후에 재 가입 가능합니다?.", message(waitForDialog()));
    }

    @Test
    public void aLongWithdrawnMemberMayJoinAgain() throws Exception {
        // With an out_date 20 days back, the dialog offers to join again instead of asking the
        // member to wait.
        member(app().myUserId, "민수", "남", "use_yn", "N", "out_date", LocalDate.now().minusDays(20).toString());
        allowPermissions();
        Robolectric.buildActivity(MainActivity.class).setup();
        open(TedPermissionActivity.class, waitForStarted());
        AlertDialog dialog = waitForDialog();
        assertEquals("탈퇴 회원입니다.\n재 가입을 하시겠습니까?.", message(dialog));

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(JoinStartOneActivity.class.getName(), waitForStarted().getComponent().getClassName());
        // Accepting removes the member's record from the server before the sign-up starts.
        assertNull(server.state().user(app().myUserId));
    }

    @Test
    public void aBlockedMemberSeesTheMemoAndTheAppCloses() throws Exception {
        // use_yn X marks the member as blocked. The block screen shows the block's end date and
        // memo.
        member(app().myUserId, "민수", "남", "use_yn", "X", "block_memo", "욕설 신고", "block_end_date", "2027-01-31");
        Intent blocked = startApp();
        assertEquals(BlockActivity.class.getName(), blocked.getComponent().getClassName());
        assertTrue(app().isBlock);

        ActivityController<BlockActivity> block = Robolectric.buildActivity(BlockActivity.class, blocked).setup();
        // The text is the end date followed by a blank line and the memo.
        assertEquals("차단이 끝나는 날자는 2027-01-31 입니다.\n\n욕설 신고",
                ((TextView) block.get().findViewById(R.id.block_text)).getText().toString());
        SecurityManager before = System.getSecurityManager();
        // Turns System.exit into a SecurityException carrying the status. checkPermission is
        // overridden to allow everything else, so installing this manager does not refuse other
        // operations in the run.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(java.security.Permission perm) { }
        });
        try {
            block.get().finish();
            // This line is reached only if finish returns without calling System.exit.
            throw new AssertionError("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored even on failure, so later tests can exit and run
            // normally.
            System.setSecurityManager(before);
        }
        assertTrue(block.get().isFinishing());
    }

    /**
     * Opens a BootstrapDropDown and clicks the item at the given index in its popup list.
     */
    private static void choose(Activity activity, int id, int index) throws Exception {
        BootstrapDropDown dropDown = activity.findViewById(id);
        dropDown.performClick();
        // The popup is held in a private field, so reflection is the only way to reach its content
        // view.
        Field window = BootstrapDropDown.class.getDeclaredField("dropdownWindow");
        window.setAccessible(true);
        // The first child of the popup's content view holds one view per item.
        ViewGroup items = (ViewGroup) ((ViewGroup) ((PopupWindow) window.get(dropDown)).getContentView()).getChildAt(0);
        items.getChildAt(index).performClick();
    }

    /**
     * Taps the sign-up button, then makes one waitUntil call before the caller reads the toast.
     */
    private static void join(JoinActivity join) {
        join.findViewById(R.id.user_login_btn).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void signUpThroughTheTermsAndTheFormToTheHome() throws Exception {
        // An existing member named 수지 makes the first nickname tried on the form a duplicate.
        member("other", "수지", "여");
        JoinStartOneActivity one = open(JoinStartOneActivity.class, startApp());
        // The terms text loads after the screen opens, so the test waits for it before agreeing.
        waitUntil(() -> ((TextView) one.findViewById(R.id.join_yk_text)).getText().toString().startsWith("이용약관"));
        one.findViewById(R.id.join_yes_btn).performClick();
        JoinStartTwoActivity two = open(JoinStartTwoActivity.class, nextStarted());
        waitUntil(() -> ((TextView) two.findViewById(R.id.join_yk_text)).getText().toString().startsWith("개인정보"));
        two.findViewById(R.id.join_yes_btn).performClick();
        JoinActivity join = open(JoinActivity.class, nextStarted());

        // the account chooser the form opens answers with the member's account
        Intent chooser = shadowOf(join).getNextStartedActivityForResult().intent;
        while (nextStarted() != null) continue;
        // The form opens an account chooser for a result. Its intent is kept, and the loop drains
        // the other started intents so later nextStarted calls see only what follows. The chosen
        // account is then delivered as the result.
        shadowOf(join).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "minsu@example.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // The returned account name fills the email field.
        assertEquals("minsu@example.com", ((BootstrapEditText) join.findViewById(R.id.login_email)).getText().toString());

        join(join);
        assertEquals("닉네임을 입력 하세요", ShadowToast.getTextOfLatestToast());
        ((BootstrapEditText) join.findViewById(R.id.login_name)).setText("수지");
        join(join);
        assertEquals("성별을 선택 하세요", ShadowToast.getTextOfLatestToast());
        // Item 0 does not count as a gender: the same toast comes back, and item 1 passes the
        // check.
        choose(join, R.id.user_gender, 0);
        join(join);
        assertEquals("성별을 선택 하세요", ShadowToast.getTextOfLatestToast());
        choose(join, R.id.user_gender, 1);
        join(join);
        assertEquals("연령대를 선택 하세요", ShadowToast.getTextOfLatestToast());
        // Age item 2 is stored as 30대, and area item 1 as 서울, as the saved record below shows.
        choose(join, R.id.user_age, 2);
        join(join);
        assertEquals("지역을 선택 하세요", ShadowToast.getTextOfLatestToast());
        choose(join, R.id.user_area, 1);
        // Turning on both ring and vibrator is refused. Tapping vibrator again turns it off and
        // leaves only ring on.
        join.findViewById(R.id.ring).performClick();
        join.findViewById(R.id.vibrator).performClick();
        join(join);
        assertEquals("알림 설정 선택을 하세요", ShadowToast.getTextOfLatestToast());
        join.findViewById(R.id.vibrator).performClick();

        join(join);
        // The duplicate nickname is detected only after a server round trip, so the test waits for
        // its toast.
        waitUntil(() -> "닉네임 중복!!".equals(ShadowToast.getTextOfLatestToast()));
        ((BootstrapEditText) join.findViewById(R.id.login_name)).setText("민수");
        join(join);
        // A successful sign-up restarts MainActivity instead of opening home directly.
        Intent again = waitForStarted();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        Map<String, Object> me = server.state().user(app().myUserId);
        // The server record is compared field by field in one joined string. With only ring
        // chosen, noti_yn is expected as V.
        assertEquals("민수/남/30대/서울/minsu@example.com/V", me.get("user_name") + "/" + me.get("user_sex") + "/"
                + me.get("user_age") + "/" + me.get("user_area") + "/" + me.get("user_mail") + "/" + me.get("noti_yn"));

        // Launched with that restart intent, the now-known device passes the permission screen and
        // reaches home.
        Robolectric.buildActivity(MainActivity.class, again).setup();
        open(TedPermissionActivity.class, waitForStarted());
        assertEquals(HomeActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }
}
