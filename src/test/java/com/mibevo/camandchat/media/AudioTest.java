/*
 * Exercises voice clips against the stub server. The tests cover listening from the home list and
 * from built intents, likes, paid listening, and the list of clips the user has heard. They also
 * cover recording and uploading a clip, and a screen that is left or closed while replies are
 * pending. MediaTestBase helpers sign in with a sex and a point balance, seed members and clips,
 * and open the home screen on a section or an activity that was started. listen() builds the
 * intent the list gives for a free listen, so the rule tests can skip the list. The member and
 * clip maps are read again after actions, because the expected balances and like counts follow the
 * server's changes.
 */
package com.mibevo.camandchat.media;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.AudioViewActivity;
import com.mibevo.camandchat.view.AudioWriteActivity;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.MyViewAudioActivity;
import com.skydoves.powerspinner.PowerSpinnerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice clips: listening (free and paid), likes, the owner's actions, and recording one. */
public class AudioTest extends MediaTestBase {

    /** The intent the voice-clip list (AudioAdapter) gives for a free listen; the rule tests start from it. */
    private Intent listen(Map<String, Object> clip, String ownerName, String ownerSex) {
        // The seq is passed as a string. The viewer's own sex is taken from the app, and view_yn Y
        // marks the listen as free.
        return new Intent(app(), AudioViewActivity.class).putExtra("seq", String.valueOf(clip.get("seq")))
                .putExtra("user_id", (String) clip.get("user_id")).putExtra("user_name", ownerName)
                .putExtra("user_sex", ownerSex).putExtra("view_user_sex", app().myUserSex).putExtra("view_yn", "Y");
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.audio_title)).getText().toString();
    }

    /**
     * The player stays null until the clip's details have arrived, which the pending-reply tests
     * rely on.
     */
    private static Player player(Activity screen) {
        return ((PlayerControlView) screen.findViewById(R.id.audio_pcv)).getPlayer();
    }

    @Test
    public void listenToAClipAndLikeItOnce() throws Exception {
        signIn("여", 0);
        member("m1", "민수", "남");
        // A price of 0 makes the clip free, so the listen button opens it with no dialog.
        Map<String, Object> clip = clip("m1", "제 목소리 들어보세요", 0);
        HomeActivity home = home(R.id.nav_audio);
        firstRow(home, R.id.audio_rv).findViewById(R.id.btn_audio_listen).performClick();

        AudioViewActivity screen = open(AudioViewActivity.class, started(AudioViewActivity.class));
        // The title is filled only once the clip's details come back from the server.
        waitUntil(() -> !title(screen).isEmpty());
        // The view count already includes this first listen.
        assertEquals("민수님,30대, 조회수 : 1", title(screen));
        assertEquals("제 목소리 들어보세요", ((TextView) screen.findViewById(R.id.custom_music_controller_tv_audio)).getText().toString());
        // The media URI is built from the server's upload path, the owner's id and the clip's
        // user_audio name. fetch() then proves the stub serves those three bytes.
        String url = player(screen).getCurrentMediaItem().playbackProperties.uri.toString();
        assertEquals("http://api-server.example:8080/upload/audio/m1/" + clip.get("user_audio"), url);
        assertEquals(3, fetch(url).length());

        screen.findViewById(R.id.audio_view_good_btn).performClick();
        waitUntil(() -> "좋아요~~~".equals(toast()));
        later();
        // The second like on the same clip is refused, and the stored count stays at 1.
        screen.findViewById(R.id.audio_view_good_btn).performClick();
        waitUntil(() -> "좋아요는 1회만 가능합니다!!".equals(toast()));
        assertEquals(1L, num(clip.get("good_cnt")));
    }

    @Test
    public void messageCallOrReportTheOwner() {
        signIn("남", 0);
        member("w1", "지은", "여");
        AudioViewActivity screen = open(AudioViewActivity.class, listen(clip("w1", "안녕", 0), "지은", "여"));

        // The shared check is given the owner's id and name for the message, call and report
        // buttons.
        messageCallReport(screen, R.id.audio_message_btn, R.id.audio_cam_btn, R.id.audio_view_warning_btn, "w1", "지은");
    }

    /** Left and come back to before the clip's details arrive (a slow network): the clip plays once they come. */
    @Test
    public void leftAndBackBeforeTheClipArrives() {
        signIn("남", 0);
        member("w1", "지은", "여");
        Map<String, Object> clip = clip("w1", "안녕", 0);
        ActivityController<AudioViewActivity> screen;
        synchronized (server.state()) { // the server's handlers wait for its state: nothing is answered until the screen is back
            screen = Robolectric.buildActivity(AudioViewActivity.class, listen(clip, "지은", "여")).setup();
            // The whole pause, stop and resume cycle happens while the lock is held, so the screen
            // is back before any reply is sent.
            screen.pause().stop().restart().start().resume();
        }
        // Once the lock is released, the pending replies arrive and the player appears for the
        // resumed screen.
        waitUntil(() -> player(screen.get()) != null);
        assertEquals("http://api-server.example:8080/upload/audio/w1/" + clip.get("user_audio"),
                player(screen.get()).getCurrentMediaItem().playbackProperties.uri.toString());
    }

    @Test
    public void noCallToTheSameSexAndNoLikeOfMyOwnClip() {
        signIn("남", 0);
        member("m2", "철수", "남");
        AudioViewActivity other = open(AudioViewActivity.class, listen(clip("m2", "안녕", 0), "철수", "남"));
        // A call to a member of the same sex is refused with a toast, and nothing is started.
        other.findViewById(R.id.audio_cam_btn).performClick();
        assertEquals("같은 성별은 영상채팅이 불가능 합니다!!", toast());
        assertNull(nextStarted());

        AudioViewActivity mine = open(AudioViewActivity.class, listen(clip(app().myUserId, "내 목소리", 0), "나", "남"));
        // Liking one's own clip is refused.
        mine.findViewById(R.id.audio_view_good_btn).performClick();
        assertEquals("본인입니다", toast());
    }

    @Test
    public void aManPaysOnceToListenAndReopensTheClipFromWhatHeListenedTo() throws Exception {
        // The viewer starts with 100 points, and the clip costs 30.
        Map<String, Object> me = signIn("남", 100);
        Map<String, Object> owner = member("w1", "지은", "여");
        clip("w1", "좋은 하루 보내세요", 30);
        HomeActivity home = home(R.id.nav_audio);
        firstRow(home, R.id.audio_rv).findViewById(R.id.btn_audio_listen).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AudioViewActivity paid = open(AudioViewActivity.class, started(AudioViewActivity.class));
        // A paid listen opens with view_type V.
        assertEquals("V", paid.getIntent().getStringExtra("view_type"));
        waitUntil(() -> !title(paid).isEmpty());
        // 100 minus 30 leaves 70 with the viewer, and the owner's user_r is expected at 30.
        assertEquals(70L, num(me.get("point")));
        assertEquals(30L, num(owner.get("user_r")));

        home.findViewById(R.id.my_view_audio_btn).performClick();
        MyViewAudioActivity heard = open(MyViewAudioActivity.class, started(MyViewAudioActivity.class));
        RecyclerView list = heard.findViewById(R.id.my_view_audio_rv);
        // The list's children are counted directly; this screen is not the home screen, whose
        // layout helpers the other tests use.
        waitUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("좋은 하루 보내세요", ((TextView) row.findViewById(R.id.tv_my_view_audio_title)).getText().toString());
        // The name line ends with a suffix after the date until which the clip can be replayed.
        assertTrue(((TextView) row.findViewById(R.id.tv_my_view_audio_name)).getText().toString().endsWith(" 까지"));
        row.findViewById(R.id.btn_my_view_audio_listen).performClick();
        Intent again = started(AudioViewActivity.class);
        assertEquals("w1", again.getStringExtra("user_id"));

        AudioViewActivity replay = open(AudioViewActivity.class, again);
        waitUntil(() -> !title(replay).isEmpty());
        // Reopening the clip raises the view count to 2 but charges nothing, so the balance stays
        // at 70.
        assertEquals("지은님,30대, 조회수 : 2", title(replay));
        assertEquals(70L, num(me.get("point")));
        // The owner is of the other sex, so the call button starts a cam call.
        replay.findViewById(R.id.audio_cam_btn).performClick();
        assertEquals(CamCallActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void recordTenSecondsAndUploadTheClip() throws Exception {
        signIn("여", 0);
        // The writer is started from the home screen for a result with request code 2000.
        ShadowActivity.IntentForResult write = write(home(R.id.nav_audio), AudioWriteActivity.class);
        assertEquals(2000, write.requestCode);
        AudioWriteActivity screen = Robolectric.buildActivity(AudioWriteActivity.class, write.intent).setup().get();
        // The title is whatever the spinner holds by default, and it is compared with the uploaded
        // row.
        String title = ((PowerSpinnerView) screen.findViewById(R.id.audio_write_str)).getText().toString();
        ((PowerSpinnerView) screen.findViewById(R.id.audio_point)).selectItemByIndex(4);
        ((CheckBox) screen.findViewById(R.id.check_audio)).setChecked(true);
        // Recording disables the button until it ends.
        screen.findViewById(R.id.btn_audio_recording).performClick();
        assertFalse(screen.findViewById(R.id.btn_audio_recording).isEnabled());

        // The recorder is Robolectric's and writes nothing: write what it would have written.
        Field field = AudioWriteActivity.class.getDeclaredField("audio_file");
        // The private audio_file field holds the path the screen will upload.
        field.setAccessible(true);
        File recorded = (File) field.get(screen);
        // These bytes are compared byte for byte with the server's copy after upload.
        byte[] sound = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};
        Files.write(recorded.toPath(), sound);

        // Eleven seconds of main-looper time pass the ten-second recording, after which the timer
        // is expected back at zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("0 초", ((TextView) screen.findViewById(R.id.audio_recording_time)).getText().toString());
        tapInDialog("업로드");
        waitUntil(screen::isFinishing);

        // After the upload the screen finishes with RESULT_OK and deletes its local file.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(recorded.exists());
        Map<String, Object> row = server.state().table("audio").get(0);
        assertEquals(title, row.get("audio_title"));
        // Price index 4 is stored as 50.
        assertEquals(50L, num(row.get("audio_price")));
        // The file is kept under the owner's id and the row's user_audio name.
        assertArrayEquals(sound, server.state().files.get("upload/audio/" + app().myUserId + "/" + row.get("user_audio")));
    }

    @Test
    public void recordingNeedsTheTermsAndATitle() {
        signIn("남", 0);
        AudioWriteActivity screen = Robolectric.buildActivity(AudioWriteActivity.class, new Intent(app(), AudioWriteActivity.class)).setup().get();
        // A man's writer opened without extras hides the price area.
        assertEquals(View.GONE, screen.findViewById(R.id.audio_point_area).getVisibility());

        screen.findViewById(R.id.btn_audio_recording).performClick();
        // Without the terms box checked, recording is refused.
        assertEquals("사용자 제작 컨텐츠(UGC) 등록 약관에 동의 하세요.", toast());

        ((CheckBox) screen.findViewById(R.id.check_audio)).setChecked(true);
        ((PowerSpinnerView) screen.findViewById(R.id.audio_write_str)).setText("");
        // With the terms accepted but an empty title, recording is refused again.
        screen.findViewById(R.id.btn_audio_recording).performClick();
        assertEquals("내용을 선택 하세요", toast());
        // Neither refusal starts recording, so the button stays enabled.
        assertTrue(screen.findViewById(R.id.btn_audio_recording).isEnabled());
    }

    /** Closed before the clip's details arrive: the late answer starts no player for the closed screen. */
    @Test
    public void closedBeforeTheClipArrives() throws Exception {
        signIn("남", 0);
        member("w1", "지은", "여");
        AudioViewActivity gone = closedBeforeTheReplies(AudioViewActivity.class, listen(clip("w1", "안녕", 0), "지은", "여"), screen -> {
            // Back is pressed and its dialog confirmed to close the screen before the held replies
            // are answered.
            screen.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // The late reply leaves the closed screen with no player and no title.
        assertNull(player(gone));
        assertEquals("", title(gone));
    }
}
