package com.mibevo.camandchat.effects;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.vision.Frame;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.skydoves.powerspinner.PowerSpinnerView;
import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.video.filter.beauty.GPUImageBeautyFilter;
import com.mibevo.camandchat.video.vo.FaceVo;
import com.mibevo.camandchat.view.RecordingActivity;
import com.mibevo.camandchat.view.VideoWriteActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recorder (RecordingActivity, opened by VideoWriteActivity): filters and face stickers on the captured frames
 * (RecordingRTC -> WebRTCProxy -> FilterWrapper -> GPUImage filters and StickerFilters), recording a clip with sound,
 * merging it and uploading it.
 */
@Config(shadows = {HostMedia.CameraShadow.class, HostMedia.GlShadow.class, HostMedia.FaceModelShadow.class,
        HostMedia.MuxerShadow.class, HostMedia.MicShadow.class}, instrumentedPackages = "com.google.android.gms.vision")
public class RecordingTest extends AppTestBase {
    // The face the model finds, in the rotated (480 x 640) frame it is given.
    private static final float FACE_X = 240, FACE_Y = 320, FACE_W = 200, FACE_H = 240;
    private static final PointF LEFT_EYE = new PointF(200, 280), RIGHT_EYE = new PointF(280, 280), NOSE = new PointF(240, 350);

    private RecordingActivity screen;
    private HostMedia.CameraShadow camera;

    @Before
    public void setUpHost() {
        HostMedia.installEncoders();
        HostMedia.GlShadow.reset();
        HostMedia.CameraShadow.opened = null;
        HostMedia.FaceModelShadow.face = null;
        HostMedia.FaceModelShadow.lastFrame = null;
        FaceVo.getInstance().setFaceDetect(false);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    private void openRecorder(Intent intent) {
        screen = open(RecordingActivity.class, intent);
        waitUntil(() -> HostMedia.CameraShadow.opened != null
                && ((HostMedia.CameraShadow) Shadow.extract(HostMedia.CameraShadow.opened)).isPreviewing());
        camera = Shadow.extract(HostMedia.CameraShadow.opened);
    }

    private void openRecorder() {
        openRecorder(new Intent(app(), RecordingActivity.class).putExtra("video_title", "산책").putExtra("video_price", "30"));
    }

    /** Hands the camera a frame and waits until the pipeline has read the filtered frame back. */
    private void capture(byte[] nv21) {
        int before = HostMedia.GlShadow.frames();
        camera.invokePreviewCallback(nv21);
        waitUntil(() -> HostMedia.GlShadow.frames() > before);
    }

    private void capture() {
        capture(HostMedia.nv21(120, 140, 110));
    }

    /** Opens the filter sheet and taps a choice. */
    private void choose(int id) {
        screen.findViewById(R.id.recording_beauty_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void eachFilterChosenDrawsTheCapturedFrames() {
        HostMedia.FaceModelShadow.face = HostMedia.FaceModelShadow.face(FACE_X, FACE_Y, FACE_W, FACE_H, 0, LEFT_EYE, RIGHT_EYE, NOSE);
        openRecorder();
        capture();
        waitUntil(() -> FaceVo.getInstance().getFaceDetect());

        choose(R.id.beauty_btn);
        capture();
        List<String> frame = HostMedia.GlShadow.lastFrame();
        assertEquals(Arrays.asList(GPUImageBeautyFilter.BEAUTY_FRAGMENT_SHADER), HostMedia.GlShadow.shaders(frame));
        assertTrue(frame.toString(), frame.contains("uniform singleStepOffset " + 1f / 640 + " " + 1f / 480));
        // The dumper packs 4 samples a pixel: Y in 640/4 x 480 rows, then U and V side by side in 240 rows.
        assertEquals("read 160x720", frame.get(frame.size() - 1));

        choose(R.id.mosaic_btn);
        capture();
        frame = HostMedia.GlShadow.lastFrame();
        assertEquals(1, HostMedia.GlShadow.shaders(frame).size());
        assertTrue(HostMedia.GlShadow.shaders(frame).get(0).contains("imageWidthFactor"));
        assertTrue(frame.contains("uniform imageWidthFactor " + 1f / 640));
        assertTrue(HostMedia.GlShadow.calls.contains("uniform pixel 13.0"));

        // The bulge is centred on the face: x from the face's y over the frame width, y from its x over the height.
        choose(R.id.bulge_btn);
        capture();
        frame = HostMedia.GlShadow.lastFrame();
        assertEquals(Arrays.asList(GPUImageBulgeDistortionFilter.BULGE_FRAGMENT_SHADER), HostMedia.GlShadow.shaders(frame));
        assertTrue(frame.contains("uniform center " + (1 - FACE_Y / 640) + " " + FACE_X / 480));

        choose(R.id.beauty_gray_btn);
        capture();
        assertEquals(Arrays.asList(GPUImageGrayscaleFilter.GRAYSCALE_FRAGMENT_SHADER),
                HostMedia.GlShadow.shaders(HostMedia.GlShadow.lastFrame()));

        choose(R.id.no_btn);
        capture();
        assertEquals(Arrays.asList(GPUImageFilter.NO_FILTER_FRAGMENT_SHADER),
                HostMedia.GlShadow.shaders(HostMedia.GlShadow.lastFrame()));
    }

    @Test
    public void stickersSitOnTheDetectedFaceAndCanBeRemoved() {
        HostMedia.FaceModelShadow.face = HostMedia.FaceModelShadow.face(FACE_X, FACE_Y, FACE_W, FACE_H, 0, LEFT_EYE, RIGHT_EYE, NOSE);
        openRecorder();
        byte[] picture = HostMedia.nv21(120, 140, 110);
        picture[0] = 7;
        picture[640 * 480] = 9;
        capture(picture);
        waitUntil(() -> FaceVo.getInstance().getFaceDetect());
        // The model is shown the camera's own NV21 picture, turned for the front camera.
        Frame seen = HostMedia.FaceModelShadow.lastFrame;
        assertEquals(640, seen.getMetadata().getWidth());
        assertEquals(480, seen.getMetadata().getHeight());
        assertEquals(Frame.ROTATION_270, seen.getMetadata().getRotation());
        ByteBuffer seenBytes = seen.getGrayscaleImageData().duplicate();
        byte[] bytes = new byte[picture.length];
        seenBytes.get(bytes);
        assertArrayEquals(picture, bytes);

        // sunglasses.json: one "sunglasses" sticker (64 x 24) on the eyes' centre, face width + 20 across. The frame is
        // turned, so the quad's x is the face's height and its y the face's width.
        choose(R.id.glasses_btn);
        capture();
        capture();
        List<String> frame = HostMedia.GlShadow.lastFrame();
        List<String> quads = HostMedia.GlShadow.only(frame, "quad");
        assertEquals(1, quads.size());
        int high = (int) FACE_W * 24 / 64 / 2;
        float across = (FACE_W + 20) / 2;
        assertArrayEquals(new float[] {-high, across, 0, -high, -across, 0, high, -across, 0, high, across, 0},
                HostMedia.GlShadow.numbers(quads.get(0)), 0f);
        float[] mvp = HostMedia.GlShadow.numbers(HostMedia.GlShadow.only(frame, "matrix uMVPMatrix").get(0));
        // x and y are swapped into the 480 x 640 box centred on 0: (320 - eyeY) / 240, (eyeX - 240) / 320.
        assertEquals((320 - LEFT_EYE.y) / 240, mvp[12], 1e-6);
        assertEquals((LEFT_EYE.x + RIGHT_EYE.x) / 2 - 240, mvp[13] * 320, 1e-4);

        // cat.json: ears on top of the head (face top - 20) and a nose on the nose base.
        choose(R.id.cat_btn);
        capture();
        capture();
        frame = HostMedia.GlShadow.lastFrame();
        List<String> matrices = HostMedia.GlShadow.only(frame, "matrix uMVPMatrix");
        assertEquals(2, HostMedia.GlShadow.only(frame, "quad").size());
        float top = FACE_Y - FACE_H / 2;
        assertEquals((320 - (top - 20)) / 240, HostMedia.GlShadow.numbers(matrices.get(0))[12], 1e-6);
        assertEquals((320 - NOSE.y) / 240, HostMedia.GlShadow.numbers(matrices.get(1))[12], 1e-6);

        // The face leaves the picture: the stickers shrink to nothing.
        HostMedia.FaceModelShadow.face = null;
        capture();
        waitUntil(() -> !FaceVo.getInstance().getFaceDetect());
        capture();
        for (String quad : HostMedia.GlShadow.only(HostMedia.GlShadow.lastFrame(), "quad")) {
            assertArrayEquals(new float[12], HostMedia.GlShadow.numbers(quad), 0f);
        }

        // "None" takes the stickers off.
        choose(R.id.no_btn);
        capture();
        assertEquals(0, HostMedia.GlShadow.only(HostMedia.GlShadow.lastFrame(), "quad").size());
    }

    /** Where the recorder keeps its files. */
    private static File[] clips() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "camchat").listFiles();
    }

    /** Records from the start button until the 10-second countdown ends, a frame every 200 ms; returns the frames captured. */
    private int record() {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.recording_start_btn).performClick();
        int frames = 0;
        while (ShadowDialog.getLatestDialog() == before) {
            capture();
            frames++;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals("0 초", ((TextView) screen.findViewById(R.id.recording_time)).getText().toString());
        return frames;
    }

    private static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = findText(dialog.getWindow().getDecorView(), text);
        view.performClick();
    }

    private static Track track(Movie movie, String handler) {
        for (Track track : movie.getTracks()) if (handler.equals(track.getHandler())) return track;
        return null;
    }

    @Test
    public void recordAFilteredClipWithSoundMergeAndUploadIt() throws Exception {
        app().myUserSex = "여";
        member(app().myUserId, "수진", "여");
        VideoWriteActivity write = open(VideoWriteActivity.class, new Intent(app(), VideoWriteActivity.class));
        ((CheckBox) write.findViewById(R.id.check_video)).setChecked(true);
        ((PowerSpinnerView) write.findViewById(R.id.video_point)).selectItemByIndex(3);
        String title = ((PowerSpinnerView) write.findViewById(R.id.video_write_str)).getText().toString();
        write.findViewById(R.id.btn_video_recoding).performClick();
        openRecorder(nextStarted());
        choose(R.id.beauty_gray_btn);

        int frames = record();
        tapInDialog("업로드");
        waitUntil(screen::isFinishing);

        Map<String, Object> row = server.state().table("video").get(0);
        assertEquals(title, row.get("video_title"));
        assertEquals("30", String.valueOf(row.get("video_price")));
        File uploaded = new File(app().getCacheDir(), "uploaded.mp4");
        Files.write(uploaded.toPath(), server.state().files.get("upload/movie/" + app().myUserId + "/" + row.get("user_video")));
        Movie clip = MovieCreator.build(uploaded.getPath());
        assertEquals(2, clip.getTracks().size());
        // Picture: the frames captured while recording (the last may come after the stop), as the filter pipeline gave
        // them back: 640 x 480 I420 that this host's GPU read back as zeros, not the camera's own picture.
        Track picture = track(clip, "vide");
        assertTrue(picture.getSamples().size() >= frames - 1 && picture.getSamples().size() <= frames);
        ByteBuffer sample = picture.getSamples().get(0).asByteBuffer();
        assertEquals(640 * 480 * 3 / 2, sample.getInt());
        assertEquals(0, sample.getInt());
        // Sound: the microphone's 10 seconds (AAC frames of 1024 samples at 44.1 kHz, in microseconds).
        Track sound = track(clip, "soun");
        assertEquals(10.0, sound.getDuration() / (double) sound.getTrackMetaData().getTimescale(), 0.05);
        // The recording, its sound and the merged clip are gone from the phone.
        assertEquals(0, clips().length);
    }

    @Test
    public void cancelDeletesTheRecordingAndUploadsNothing() {
        member(app().myUserId, "수진", "여");
        openRecorder();
        record();
        assertEquals(2, clips().length);
        tapInDialog("취소");
        assertTrue(screen.isFinishing());
        assertEquals(0, clips().length);
        assertTrue(server.state().table("video").isEmpty());
    }
}
