/*
 * Covers the member's photo list as it is reached from the talk write, the video-talk write and
 * the settings, checked against the stub server's photo table and its upload/talk files. photo()
 * seeds a row together with its original, thumbnail and crop files. myPhotos opens a write screen,
 * taps its photo button and opens the MyPhotoActivity started for result with code 1. photoSave
 * taps the first row and opens the PhotoSaveActivity requested with code 2. Each test hands
 * results back with receiveResult to check what each screen returns to the one below it.
 */
package com.mibevo.camandchat.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CamTalkWriteActivity;
import com.mibevo.camandchat.view.MyPhotoActivity;
import com.mibevo.camandchat.view.PhotoSaveActivity;
import com.mibevo.camandchat.view.PhotoViewActivity;
import com.mibevo.camandchat.view.TalkWriteActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My photos: the list with its verification state, adding one, and using, posting, deleting or viewing a verified one. */
public class PhotoTest extends MediaTestBase {

    /** A photo of mine on the server, as myPhotoWrite.json keeps it (view_yn "Y" once the operator verified it). */
    private Map<String, Object> photo(String name, String viewYn) {
        // All three files share the photo's name under the member's talk directory, so later
        // checks can derive the original, thumbnail and crop paths from user_img alone.
        String dir = "upload/talk/" + app().myUserId + "/";
        for (String prefix : new String[]{"", "thum/thum_", "thum/crop_"}) server.state().files.put(dir + prefix + name, new byte[]{1});
        // Takes seq from the state's shared counter, so photos seeded in the same test get
        // distinct keys.
        Map<String, Object> row = stubs.server.StubServer.result("seq", server.state().nextSeq(), "user_id", app().myUserId,
                "user_img", name, "view_yn", viewYn);
        server.state().table("photo").add(row);
        return row;
    }

    /** My photos as the talk writes open them, from their photo button ("talk" or "cam"). */
    private MyPhotoActivity myPhotos(Class<? extends Activity> write, int button, int rows) {
        // The write screen is opened bare, with only what signIn set on the app.
        Activity writeScreen = open(write, new Intent(app(), write));
        writeScreen.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(writeScreen).getNextStartedActivityForResult();
        // Both talk write screens ask for the photo list with request code 1, and the assertion
        // makes a different code fail here rather than later.
        assertEquals(1, asked.requestCode);
        MyPhotoActivity screen = open(MyPhotoActivity.class, asked.intent);
        RecyclerView list = screen.findViewById(R.id.gallery_rv);
        // Waits for exactly the expected number of laid-out rows, so a seeded photo that fails to
        // show stops the test.
        waitUntil(() -> list.getChildCount() == rows);
        return screen;
    }

    /**
     * Reads the verification label of the given row, which reflects that photo's view_yn.
     */
    private static String label(MyPhotoActivity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.gallery_rv);
        return ((TextView) list.getChildAt(row).findViewById(R.id.imgChoicePhotoViewYn)).getText().toString();
    }

    /** Taps the first (verified) photo and opens the PhotoSaveActivity the app asked for. */
    private PhotoSaveActivity photoSave(MyPhotoActivity photos, ShadowActivity.IntentForResult[] asked) {
        RecyclerView list = photos.findViewById(R.id.gallery_rv);
        list.getChildAt(0).findViewById(R.id.imgChoicePhoto).performClick();
        asked[0] = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(2, asked[0].requestCode);
        return open(PhotoSaveActivity.class, asked[0].intent);
    }

    private static CheckBox box(int id) {
        // Reads from whichever dialog is newest: the save screen's option dialog after photoSave,
        // or the apply dialog that follows a picked image.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void addAPhotoForVerificationAsMyTalkPhoto() throws Exception {
        signIn("여", 0);
        photo("a.jpg", "Y");
        // One verified and one pending photo. The label checks below show the rows keep the
        // seeding order.
        photo("b.jpg", "N");
        MyPhotoActivity screen = myPhotos(TalkWriteActivity.class, R.id.user_talk_image_btn, 2);
        assertEquals("검증완료", label(screen, 0));
        assertEquals("검증중", label(screen, 1));
        ((RecyclerView) screen.findViewById(R.id.gallery_rv)).getChildAt(1).findViewById(R.id.imgChoicePhoto).performClick();
        // Tapping the unverified row only shows a toast, and no save screen is started.
        assertEquals("검증완료 후 등록 삭제 보기가 가능 합니다!!", toast());

        ((CheckBox) screen.findViewById(R.id.check_photo)).setChecked(true);
        // The add button launches the picker only once the UGC consent box is ticked; the settings
        // test shows the refusal.
        screen.findViewById(R.id.btn_image_add).performClick();
        // The picker asks the gallery; the gallery answers with an 800 x 600 photo.
        File camera = new File(app().getCacheDir(), "camera.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", camera);
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.getAction());
        // The gallery's answer is given as a file URI pointing at the image just written to the
        // cache.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(camera)));
        RecyclerView list = screen.findViewById(R.id.gallery_rv);
        waitUntil(() -> list.getChildCount() == 3);

        // Index 2 is the upload, after the two seeded rows.
        Map<String, Object> added = server.state().table("photo").get(2);
        // A new upload starts unverified, and only the talk reservation is true because the list
        // was opened from the talk write.
        assertEquals("N", added.get("view_yn"));
        assertEquals("true", added.get("image_talk_reservation"));
        assertEquals("false", added.get("image_cam_reservation"));
        assertEquals("false", added.get("image_profile_reservation"));
        String dir = "upload/talk/" + app().myUserId + "/";
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(server.state().files.get(dir + added.get("user_img"))));
        // The stored original is 400 pixels wide, half of the picked 800, so the image is scaled
        // down on the way. Thumbnail and crop files are stored as well.
        assertEquals(400, sent.getWidth());
        assertNotNull(server.state().files.get(dir + "thum/thum_" + added.get("user_img")));
        assertNotNull(server.state().files.get(dir + "thum/crop_" + added.get("user_img")));
    }

    @Test
    public void fromTheSettingsThePlacesAreAskedFor() throws Exception {
        signIn("남", 0);
        home(R.id.nav_config).findViewById(R.id.config_message).performClick();
        MyPhotoActivity screen = open(MyPhotoActivity.class, started(MyPhotoActivity.class));
        // The settings button opens the list with image_check_type "more" instead of a single
        // place.
        assertEquals("more", screen.getIntent().getStringExtra("image_check_type"));
        // Waits for gallery_n to become visible before tapping, so the screen's load has finished
        // first.
        waitUntil(() -> screen.findViewById(R.id.gallery_n).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_image_add).performClick();
        // Without the consent box ticked, adding stops at this toast.
        assertEquals("사용자 제작 콘텐츠(UGC) 등록 약관에 동의 하세요.", toast());

        ((CheckBox) screen.findViewById(R.id.check_photo)).setChecked(true);
        screen.findViewById(R.id.btn_image_add).performClick();
        File camera = new File(app().getCacheDir(), "camera.png");
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", camera);
        // Unlike the first test, the picker's intent is answered without checking its action.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(camera)));
        // Opened from the settings, the app asks which places to apply the photo to. Ticking cam
        // and profile sends those two flags as true and leaves talk false.
        box(R.id.image_cam_save).setChecked(true);
        box(R.id.image_profile_save).setChecked(true);
        tapInDialog("신청");
        // Waits until the upload reaches the server, since the apply dialog's answer arrives
        // asynchronously.
        waitUntil(() -> !server.state().table("photo").isEmpty());
        Map<String, Object> added = server.state().table("photo").get(0);
        assertEquals("true", added.get("image_cam_reservation"));
        assertEquals("false", added.get("image_talk_reservation"));
        assertEquals("true", added.get("image_profile_reservation"));
    }

    @Test
    public void useAVerifiedPhotoAsMyTalkPhoto() {
        Map<String, Object> me = signIn("여", 0);
        photo("a.jpg", "Y");
        MyPhotoActivity photos = myPhotos(TalkWriteActivity.class, R.id.user_talk_image_btn, 1);
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        PhotoSaveActivity save = photoSave(photos, asked);
        // Opened for talk, the save dialog pre-ticks the talk box, leaves profile unticked and
        // hides the photo-talk box.
        assertTrue(box(R.id.image_talk_save).isChecked());
        assertFalse(box(R.id.image_profile_save).isChecked());
        assertEquals(View.GONE, box(R.id.image_photo_save).getVisibility());

        tapInDialog("확인");
        waitUntil(save::isFinishing);
        // Confirming sets the member's talk_img to the chosen photo and leaves user_img unset.
        assertEquals("a.jpg", me.get("talk_img"));
        assertNull(me.get("user_img"));
        Intent result = shadowOf(save).getResultIntent();
        assertEquals("talk", result.getStringExtra("result"));

        // Passing the save screen's "talk" result back makes the photo list finish with RESULT_OK,
        // handing control back to the write screen.
        shadowOf(photos).receiveResult(asked[0].intent, shadowOf(save).getResultCode(), result);
        assertTrue(photos.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
    }

    @Test
    public void deleteAPhoto() {
        signIn("여", 0);
        Map<String, Object> row = photo("a.jpg", "Y");
        // This time the list is opened from the video-talk write.
        MyPhotoActivity photos = myPhotos(CamTalkWriteActivity.class, R.id.user_imgtalk_image_btn, 1);
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        PhotoSaveActivity save = photoSave(photos, asked);
        // Ticking delete clears the cam box, so a delete is not combined with applying the photo.
        box(R.id.image_delete).performClick();
        assertFalse(box(R.id.image_cam_save).isChecked());
        tapInDialog("확인");
        waitUntil(save::isFinishing);

        // Confirming removes both the row and the original file.
        assertTrue(server.state().table("photo").isEmpty());
        assertNull(server.state().files.get("upload/talk/" + app().myUserId + "/a.jpg"));
        shadowOf(photos).receiveResult(asked[0].intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        // The photo list forwards "delete" to its caller, and the save screen's result names the
        // deleted photo.
        assertEquals("delete", shadowOf(photos).getResultIntent().getStringExtra("result"));
        assertEquals(row.get("user_img"), shadowOf(save).getResultIntent().getStringExtra("user_img"));
    }

    @Test
    public void viewAPhotoLarge() throws Exception {
        signIn("여", 0);
        photo("a.jpg", "Y");
        PhotoSaveActivity save = photoSave(myPhotos(TalkWriteActivity.class, R.id.user_talk_image_btn, 1), new ShadowActivity.IntentForResult[1]);
        // The view button starts PhotoViewActivity and finishes the save screen.
        tapInDialog("보기");
        Intent view = nextStarted();
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(save.isFinishing());

        // The viewer shows the original: the URL without "thum/thum_", which the server serves.
        String original = view.getStringExtra("file_name").replace("thum/thum_", "");
        // The file_name extra points at the thumbnail, so stripping the prefix yields the
        // original's path on the app server.
        assertEquals("http://app-server.example:8080/upload/talk/" + app().myUserId + "/a.jpg", original);
        // The original is the single byte that photo() stored.
        assertEquals(1, fetch(original).length());
        PhotoViewActivity viewer = open(PhotoViewActivity.class, view);
        // The close button finishes the viewer.
        viewer.findViewById(R.id.btn_view_out).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void postAVerifiedPhotoAsAPhotoTalk() {
        signIn("여", 0);
        photo("a.jpg", "Y");
        // No screen of the app opens my photos for "photo": open them so, as MyPhotoActivity takes any type.
        MyPhotoActivity photos = open(MyPhotoActivity.class, new Intent(app(), MyPhotoActivity.class).putExtra("image_check_type", "photo"));
        waitUntil(() -> ((RecyclerView) photos.findViewById(R.id.gallery_rv)).getChildCount() == 1);
        PhotoSaveActivity save = photoSave(photos, new ShadowActivity.IntentForResult[1]);
        // Opened for "photo", the save dialog pre-ticks the photo-talk box.
        assertTrue(box(R.id.image_photo_save).isChecked());
        tapInDialog("확인");
        waitUntil(save::isFinishing);
        // Confirming posts a photo_talk row with the photo's name and the member as owner.
        Map<String, Object> talk = server.state().table("photo_talk").get(0);
        assertEquals("a.jpg", talk.get("file_name"));
        assertEquals(app().myUserId, talk.get("user_id"));
    }
}
