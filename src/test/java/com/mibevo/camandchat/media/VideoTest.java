/*
 * Drives the video screens through Robolectric against the app's server state. A viewer opens a
 * clip from the home list or from an intent built like the list's. The play page is fetched and
 * charged, and its script's bridge events toggle the native buttons. Likes and star gifts move
 * points from viewer to uploader until the balance runs short and the point-check notice opens.
 * The upload half builds the write screen and routes the pick through the media picker, then
 * checks the stored row, clip and thumbnail, the size and type refusals and the hand-off to in-app
 * recording.
 */
package com.mibevo.camandchat.media;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.HomeActivity;
import com.mibevo.camandchat.view.PointCheckActivity;
import com.mibevo.camandchat.view.RecordingActivity;
import com.mibevo.camandchat.view.VideoViewActivity;
import com.mibevo.camandchat.view.VideoWriteActivity;
import com.skydoves.powerspinner.PowerSpinnerView;

import net.alhazmy13.mediapicker.Video.VideoPickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 10-second videos: watching through the play page and its bridge, likes, gifts, the uploader's actions, uploading. */
public class VideoTest extends MediaTestBase {

    /** The intent the video list (VideoAdapter) gives; the rule tests start from it. */
    private Intent watch(Map<String, Object> video, String ownerName, String ownerSex, String viewType) {
        // Mirrors the extras a tap in the list carries. String.valueOf turns seq into a string
        // even when the video map holds it as a number. view_user_sex comes from the signed-in
        // member, so the screen is told who is watching. A null viewType is stored as null, so
        // getStringExtra("view_type") returns null on the screen.
        return new Intent(app(), VideoViewActivity.class).putExtra("seq", String.valueOf(video.get("seq")))
                .putExtra("user_id", (String) video.get("user_id")).putExtra("user_name", ownerName)
                .putExtra("user_sex", ownerSex).putExtra("view_user_sex", app().myUserSex).putExtra("view_type", viewType);
    }

    /**
     * Robolectric's web view shadow records the last URL loaded and the JavaScript interfaces
     * added, which is all the play-page checks read.
     */
    private static ShadowWebView page(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.video_web_view));
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE, so each visibility check is one call.
     */
    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void aManWatchesAPaidVideoThroughThePlayPage() throws Exception {
        // The man starts with 100 points and the clip costs 30. Opening it should leave him 70 and
        // put 30 into the woman's user_r.
        Map<String, Object> me = signIn("남", 100);
        Map<String, Object> owner = member("w1", "지은", "여");
        Map<String, Object> video = video("w1", "오늘의 제 모습", 30);
        HomeActivity home = home(R.id.nav_video);
        // Tapping the first thumbnail in the new-video list raises a dialog, and its positive
        // button is what starts VideoViewActivity.
        firstRow(home, R.id.new_video_rv).findViewById(R.id.new_video_image).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VideoViewActivity screen = open(VideoViewActivity.class, started(VideoViewActivity.class));
        // The dialog path passes view_type "V". The watch() helper used by the other tests passes
        // null instead.
        assertEquals("V", screen.getIntent().getStringExtra("view_type"));

        // Robolectric's web view only records the URL, so the test fetches it itself. The points
        // have moved once that first fetch returns.
        String url = page(screen).getLastLoadedUrl();
        assertEquals("http://server.example:8080/video/play.do?view_user_id=" + app().myUserId + "&seq=" + video.get("seq"), url);
        String html = fetch(url);
        assertEquals(70L, num(me.get("point")));
        assertEquals(30L, num(owner.get("user_r")));
        // The page must define the playPause function the native play button calls. It must also
        // forward its events through window.Android, the name the bridge is registered under.
        assertTrue(html.contains("function playPause()") && html.contains("window.Android.callEvent(e)"));
        // Pulls the src of the video element with id v out of the HTML. The clip served there is 3
        // characters long.
        String src = html.replaceAll("(?s).*<video id=\"v\" src=\"([^\"]+)\".*", "$1");
        assertEquals(3, fetch("http://server.example:8080" + src).length());
        waitUntil(() -> ((TextView) screen.findViewById(R.id.video_title)).getText().length() > 0);
        // The title joins the owner's name, an age label and the view count, which this one
        // charged fetch has raised to 1.
        assertEquals("지은님,30대, 조회수 : 1", ((TextView) screen.findViewById(R.id.video_title)).getText().toString());

        // The page's script reports to the bridge as the video plays, pauses and ends.
        VideoViewActivity.AndroidBridge bridge = (VideoViewActivity.AndroidBridge) page(screen).getJavascriptInterface("Android");
        // The bridge is called the way the page's callEvent would call it. PLAY hides the whole
        // button area.
        bridge.callEvent("PLAY");
        assertEquals(View.GONE, shown(screen, R.id.video_btn_area));
        // PAUSE shows the pause button and hides play. END brings play back, and tapping play
        // sends javascript:playPause(); into the page instead of reloading it.
        bridge.callEvent("PAUSE");
        assertEquals(View.VISIBLE, shown(screen, R.id.video_pause_btn));
        assertEquals(View.GONE, shown(screen, R.id.video_play_btn));
        bridge.callEvent("END");
        assertEquals(View.VISIBLE, shown(screen, R.id.video_play_btn));
        screen.findViewById(R.id.video_play_btn).performClick();
        assertEquals("javascript:playPause();", page(screen).getLastLoadedUrl());

        // Watching it again while the access is open costs nothing.
        fetch(url);
        assertEquals(70L, num(me.get("point")));
    }

    @Test
    public void likeOnceAndGiveAHundredStars() {
        // 150 points: the 100-star gift leaves 50, which is below the 100 a second gift needs.
        Map<String, Object> me = signIn("남", 150);
        Map<String, Object> owner = member("w1", "지은", "여");
        Map<String, Object> video = video("w1", "같이 봐요", 0);
        VideoViewActivity screen = open(VideoViewActivity.class, watch(video, "지은", "여", null));

        // The first like shows the like toast and is counted. After later(), a second tap gets the
        // once-only toast and good_cnt stays at 1.
        screen.findViewById(R.id.video_view_good_btn).performClick();
        waitUntil(() -> "좋아요~~~".equals(toast()));
        later();
        screen.findViewById(R.id.video_view_good_btn).performClick();
        waitUntil(() -> "좋아요는 1회만 가능합니다!!".equals(toast()));
        assertEquals(1L, num(video.get("good_cnt")));

        // A star gift takes 100 points from the giver, credits 100 to the uploader's user_r and
        // plays a Lottie animation once its composition has loaded.
        screen.findViewById(R.id.video_star_btn).performClick();
        waitUntil(() -> "별 +100 선물".equals(toast()));
        LottieAnimationView star = screen.findViewById(R.id.video_view_lottie);
        waitUntil(() -> star.getComposition() != null);
        assertEquals(50L, num(me.get("point")));
        assertEquals(100L, num(owner.get("user_r")));

        // 50 left: the next gift sends him to the point shop's notice instead.
        later();
        // With 50 left no gift is sent. PointCheckActivity opens with the balance and the required
        // 100 as string extras, and the balance is unchanged.
        screen.findViewById(R.id.video_star_btn).performClick();
        Intent shop = waitForStarted();
        assertEquals(PointCheckActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("50", shop.getStringExtra("point"));
        assertEquals("100", shop.getStringExtra("out_point"));
        assertEquals(50L, num(me.get("point")));
    }

    @Test
    public void messageCallOrReportTheUploader() {
        signIn("남", 0);
        member("w1", "지은", "여");
        VideoViewActivity screen = open(VideoViewActivity.class, watch(video("w1", "같이 봐요", 0), "지은", "여", null));

        // One shared check for the message, call and report buttons, given the uploader id and
        // name they should act on.
        messageCallReport(screen, R.id.video_message_btn, R.id.video_cam_btn, R.id.video_view_warning_btn, "w1", "지은");
    }

    @Test
    public void womenSendNoStarsAndShortPointsOpenNoPage() throws Exception {
        signIn("여", 0);
        member("m1", "민수", "남");
        VideoViewActivity screen = open(VideoViewActivity.class, watch(video("m1", "안녕", 0), "민수", "남", null));
        // A woman watching a man's video gets no star button.
        assertEquals(View.GONE, shown(screen, R.id.video_star_btn));

        // A second man with only 10 points asks for a 30-point video by URL. The page says points
        // are short, has no video element and charges nothing.
        Map<String, Object> man = member("m2", "철수", "남", "point", 10);
        Map<String, Object> paid = video("w9", "유료", 30);
        member("w9", "수진", "여");
        String page = fetch("http://server.example:8080/video/play.do?view_user_id=m2&seq=" + paid.get("seq"));
        assertTrue(page.contains("포인트가 부족 합니다") && !page.contains("<video"));
        assertEquals(10L, num(man.get("point")));
    }

    /**
     * Builds the write screen with the consent box ticked, which the record button requires (see
     * goOnToRecordingInTheApp). The mp4 mapping lets the screen resolve the picked file's type.
     */
    private VideoWriteActivity writeScreen(Intent intent) {
        VideoWriteActivity screen = Robolectric.buildActivity(VideoWriteActivity.class, intent).setup().get();
        ((CheckBox) screen.findViewById(R.id.check_video)).setChecked(true);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        return screen;
    }

    /** The picker's answer for a file it copied into the app's folder. */
    private static Intent picked(File file) {
        // Puts the path under EXTRA_VIDEO_PATH, the same key the picker's real result is read by
        // in the gallery test.
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        return new Intent().putStringArrayListExtra("EXTRA_VIDEO_PATH", paths);
    }

    @Test
    public void uploadAVideoPickedFromTheGallery() throws Exception {
        signIn("여", 0);
        // The home video tab's write action starts VideoWriteActivity for a result with request
        // code 2000.
        ShadowActivity.IntentForResult write = write(home(R.id.nav_video), VideoWriteActivity.class);
        assertEquals(2000, write.requestCode);
        VideoWriteActivity screen = writeScreen(write.intent);
        ((PowerSpinnerView) screen.findViewById(R.id.video_point)).selectItemByIndex(3);
        String title = ((PowerSpinnerView) screen.findViewById(R.id.video_write_str)).getText().toString();
        screen.findViewById(R.id.btn_video_write).performClick();
        // The write button starts the picker, and its intent is fed straight into a built
        // VideoPickerActivity.
        Intent pick = nextStarted();

        // The picker asks the system's gallery; the gallery answers with a 10-second clip.
        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class, pick).setup().get();
        // A 150,000-byte file in the cache dir plays the gallery clip. It stays under the 2 MB
        // limit tested below.
        File gallery = new File(app().getCacheDir(), "clip.mp4");
        byte[] clip = new byte[150_000];
        clip[4] = 'f';
        Files.write(gallery.toPath(), clip);
        // The picker asks the system for a video. Answering that request with the file's URI makes
        // it copy the clip and finish with the copy's path.
        ShadowActivity.IntentForResult ask = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        waitUntil(picker::isFinishing);
        Intent answer = shadowOf(picker).getResultIntent();
        File copy = new File(answer.getStringArrayListExtra("EXTRA_VIDEO_PATH").get(0));

        // Handing the picker's result to the write screen uploads the copy, deletes it and
        // finishes with RESULT_OK.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), answer);
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(copy.exists());
        // The first video row holds the title and the price. The clip and thumbnail are stored
        // under upload/movie/<user id>/ by the names the row records.
        Map<String, Object> row = server.state().table("video").get(0);
        assertEquals(title, row.get("video_title"));
        assertEquals(30L, num(row.get("video_price")));
        String dir = "upload/movie/" + app().myUserId + "/";
        assertArrayEquals(clip, server.state().files.get(dir + row.get("user_video")));
        byte[] thumbnail = server.state().files.get(dir + row.get("thumbnail"));
        // 0xFF 0xD8 is the JPEG start marker, so a JPEG thumbnail was uploaded.
        assertEquals((byte) 0xFF, thumbnail[0]);
        assertEquals((byte) 0xD8, thumbnail[1]);
    }

    @Test
    public void aFileOver2MbOrNotMp4IsRefusedAndItsCopyDeleted() throws Exception {
        signIn("남", 0);
        VideoWriteActivity screen = writeScreen(new Intent(app(), VideoWriteActivity.class));
        screen.findViewById(R.id.btn_video_write).performClick();
        Intent pick = nextStarted();
        // The files go under the public Movies directory. mkdirs creates the TenSecTalk folder if
        // it is not there yet.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TenSecTalk");
        dir.mkdirs();

        File big = new File(dir, "big.mp4");
        // 2,097,258 bytes is 106 past 2 MiB (2,097,152), so just over the limit. The toast ends
        // with the size rule and the file is deleted.
        Files.write(big.toPath(), new byte[2_097_258]);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked(big));
        assertTrue(toast().endsWith("등록 2M 이하만 등록 가능합니다!"));
        assertFalse(big.exists());

        // A small .3gp file is refused for its type alone, and it is deleted too.
        File other = new File(dir, "clip.3gp");
        Files.write(other.toPath(), new byte[100]);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked(other));
        assertEquals("영상파일만 등록 가능합니다", toast());
        assertFalse(other.exists());
        // Neither file reached the server, and the screen stays open for another pick.
        assertTrue(server.state().table("video").isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void goOnToRecordingInTheApp() {
        signIn("남", 0);
        // Built directly rather than through writeScreen, so the consent box stays unticked.
        VideoWriteActivity screen = Robolectric.buildActivity(VideoWriteActivity.class, new Intent(app(), VideoWriteActivity.class)).setup().get();
        // For this male member the price area is hidden, and the recording intent below carries
        // price "0".
        assertEquals(View.GONE, shown(screen, R.id.video_point_area));
        // Without consent the record button only shows a toast and starts nothing.
        screen.findViewById(R.id.btn_video_recoding).performClick();
        assertEquals("사용자 제작 콘텐츠(UGC) 등록 약관에 동의 하세요.", toast());
        assertNull(nextStarted());

        ((CheckBox) screen.findViewById(R.id.check_video)).setChecked(true);
        String title = ((PowerSpinnerView) screen.findViewById(R.id.video_write_str)).getText().toString();
        screen.findViewById(R.id.btn_video_recoding).performClick();
        // With consent it opens RecordingActivity with the chosen title and price "0", and closes
        // the write screen.
        Intent recording = nextStarted();
        assertEquals(RecordingActivity.class.getName(), recording.getComponent().getClassName());
        assertEquals(title, String.valueOf(recording.getCharSequenceExtra("video_title")));
        assertEquals("0", recording.getStringExtra("video_price"));
        assertTrue(screen.isFinishing());
    }
}
