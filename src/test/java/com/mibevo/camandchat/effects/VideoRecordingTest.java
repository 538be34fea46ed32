package com.mibevo.camandchat.effects;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.CameraGLView;
import com.mibevo.camandchat.view.VideoRecordingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VideoRecordingActivity (nothing in the app opens it): a 10-second clip from CameraGLView through the encoder
 * package, uploaded to videoWrite.do. The host runs no GL thread, so the test calls the view's renderer as that
 * thread would; nothing is really drawn, so the Surface-fed video encoder gets no pictures here, and the clip holds
 * the microphone's sound.
 */
@Config(shadows = {HostMedia.CameraShadow.class, HostMedia.GlShadow.class, HostMedia.MuxerShadow.class})
public class VideoRecordingTest extends AppTestBase {

    @Before
    public void setUpHost() {
        HostMedia.installEncoders();
        HostMedia.CameraShadow.opened = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        ShadowAudioRecord.setSource(mic);
    }

    /** The microphone: 16-bit mono at 44.1 kHz on the host's clock; it has nothing to give ahead of that clock. */
    private final Mic mic = new Mic();

    private static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        private volatile long begin = -1;
        private volatile long served;

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            if (begin < 0) begin = SystemClock.uptimeMillis();
            if (SystemClock.uptimeMillis() < begin + served * 1000 / 44100) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            served += sizeInBytes / 2;
            return sizeInBytes;
        }

        /** The app has read all the sound up to now. */
        boolean caughtUp() {
            return begin >= 0 && begin + served * 1000 / 44100 > SystemClock.uptimeMillis();
        }
    }

    @Test
    public void recordsTenSecondsThroughTheEncodersAndUploads() throws Exception {
        member(app().myUserId, "수진", "여");
        Intent intent = new Intent(app(), VideoRecordingActivity.class).putExtra("video_title", "바다").putExtra("video_price", "20");
        VideoRecordingActivity screen = open(VideoRecordingActivity.class, intent);
        CameraGLView view = screen.findViewById(R.id.cameraView);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        assertTrue(shadowOf(HostMedia.CameraShadow.opened).isPreviewing());
        // The front camera's 640 x 480 preview is turned 270 degrees: the clip is 480 x 640.
        assertEquals(480, view.getVideoWidth());
        assertEquals(640, view.getVideoHeight());

        // Recording starts a second after the screen shows; once the encoders have given their formats the muxer
        // runs, and for 10 seconds the view draws a frame every 100 ms while the app reads the microphone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        renderer.onDrawFrame(null);
        waitUntil(() -> HostMedia.MuxerShadow.running);
        for (int i = 0; i < 110 && !"녹화완료".equals(ShadowToast.getTextOfLatestToast()); i++) {
            waitUntil(mic::caughtUp);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            renderer.onDrawFrame(null);
        }
        assertEquals("0 초", ((TextView) screen.findViewById(R.id.rc_time)).getText().toString());
        File clip = new File(HostMedia.MuxerShadow.lastPath);
        waitUntil(() -> clip.length() > 0);
        // The muxer had an H.264 track of the clip's size, and an AAC one.
        MediaFormat picture = null;
        for (MediaFormat format : HostMedia.MuxerShadow.lastFormats) {
            if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))) picture = format;
        }
        assertEquals(480, picture.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(640, picture.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(2, HostMedia.MuxerShadow.lastFormats.size());

        // A second later the clip is uploaded with the title and price the screen was given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Map<String, Object> row = server.state().table("video").get(0);
        assertEquals("바다", row.get("video_title"));
        assertEquals("20", String.valueOf(row.get("video_price")));
        assertTrue(String.valueOf(row.get("user_video")).endsWith(clip.getName()));
        File uploaded = new File(app().getCacheDir(), "uploaded.mp4");
        Files.write(uploaded.toPath(), server.state().files.get("upload/movie/" + app().myUserId + "/" + row.get("user_video")));
        Movie movie = MovieCreator.build(uploaded.getPath());
        Track sound = movie.getTracks().get(0);
        assertEquals("soun", sound.getHandler());
        // The sound of the 10 seconds (the last step of the clock may end before the app reads it).
        assertEquals(10.0, sound.getDuration() / (double) sound.getTrackMetaData().getTimescale(), 0.15);
    }
}
