/*
 * Tests that effects chosen in a call change the frames the call sends, with camera, GL, face
 * model, muxer and microphone replaced by HostMedia shadows. The test sets up a full video call
 * from Bob to Anna through the call card, the offer screen and a Peer answering for Anna. It then
 * feeds camera preview frames with capture() and picks effects from the beauty sheet with
 * choose(). Each check reads the shaders, quads and matrices that GlShadow records for the last
 * frame drawn.
 */
package com.mibevo.camandchat.calls;

import android.content.Intent;
import android.graphics.PointF;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.effects.HostMedia;
import com.mibevo.camandchat.video.vo.FaceVo;
import com.mibevo.camandchat.view.CamActivity;
import com.mibevo.camandchat.view.CamCallActivity;
import com.mibevo.camandchat.view.CamOfferActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Filters and face stickers in a video call: CamActivity's filter sheet -> WebRTC -> WebRTCProxy -> FilterWrapper, on
 * the frames the call sends.
 */
@Config(shadows = {HostMedia.CameraShadow.class, HostMedia.GlShadow.class, HostMedia.FaceModelShadow.class,
        HostMedia.MuxerShadow.class, HostMedia.MicShadow.class}, instrumentedPackages = "com.google.android.gms.vision")
public class CallEffectsTest extends CallsTestBase {
    // The call screen whose beauty button choose() presses.
    private CamActivity call;
    // Shadow of the camera the call opened, set once preview starts and used by capture() to feed
    // frames.
    private HostMedia.CameraShadow camera;

    // The shadows and FaceVo keep static state, so it is reset before each test to keep earlier
    // tests from leaking in.
    @Before
    public void setUpHost() {
        HostMedia.GlShadow.reset();
        HostMedia.CameraShadow.opened = null;
        HostMedia.FaceModelShadow.face = null;
        FaceVo.getInstance().setFaceDetect(false);
    }

    private void capture() {
        // Waiting for the frame count to grow ties each check to a frame drawn after the preview
        // callback.
        int before = HostMedia.GlShadow.frames();
        camera.invokePreviewCallback(HostMedia.nv21(120, 140, 110));
        waitUntil(() -> HostMedia.GlShadow.frames() > before);
    }

    private void choose(int id) {
        call.findViewById(R.id.beauty_btn).performClick();
        // The effect buttons live in the sheet dialog that beauty_btn opens, so the latest dialog
        // is the sheet.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void aFilterAndStickersChosenInTheCallDrawTheFramesItSends() throws Exception {
        // A face 200 wide whose third point, the nose base, is at y 350. The sticker numbers below
        // derive from these values.
        HostMedia.FaceModelShadow.face = HostMedia.FaceModelShadow.face(240, 320, 200, 240, 0,
                new PointF(200, 280), new PointF(280, 280), new PointF(240, 350));
        prices(100, 100, 50, 80, 80, 40, 100);
        logIn("m1", "Bob", "남", 2000);
        member("w1", "Anna", "여");
        open(CamCallActivity.class, new Intent().putExtra("to_user_id", "w1").putExtra("to_user_name", "Anna"));
        waitUntil(() -> latestDialog() != null && findText(latestDialog().getWindow().getDecorView(), "영상") != null);
        clickText(latestDialog().getWindow().getDecorView(), "영상");
        Intent camIntent = waitForStarted();
        String roomKey = camIntent.getStringExtra("room_key");
        call = open(CamActivity.class, camIntent);
        // The offer screen is opened from the next started intent, since opening it is left to the
        // host here.
        open(CamOfferActivity.class, nextStarted());
        // Anna answers; the filter button works once her picture comes.
        Peer peer = new Peer("w1", "Anna");
        // call_ok is resent until Anna's side gets an offer. room_user_cnt is forgotten each
        // round, so each wait responds to a fresh reply rather than an old one.
        while (peer.signal("offer") == null) {
            peer.forget("room_user_cnt");
            peer.msg("call_ok", "w1" + SEP + "Anna" + SEP + roomKey + SEP + "m1" + SEP + "Bob");
            waitUntil(() -> peer.signal("offer") != null || peer.got("room_user_cnt") != null);
        }
        peer.describe("answer", "m1", roomKey, true);
        waitUntil(() -> !rows("vc_live", "room_key", roomKey).isEmpty());
        waitUntil(() -> HostMedia.CameraShadow.opened != null
                && ((HostMedia.CameraShadow) Shadow.extract(HostMedia.CameraShadow.opened)).isPreviewing());
        // Frames can only be fed once the camera is previewing.
        camera = Shadow.extract(HostMedia.CameraShadow.opened);
        capture();
        // Face detection must be on before the sticker checks, since stickers are placed on the
        // detected face.
        waitUntil(() -> FaceVo.getInstance().getFaceDetect());

        choose(R.id.beauty_gray_btn);
        capture();
        // With gray chosen, the frame uses only the grayscale fragment shader.
        assertEquals(Arrays.asList(GPUImageGrayscaleFilter.GRAYSCALE_FRAGMENT_SHADER),
                HostMedia.GlShadow.shaders(HostMedia.GlShadow.lastFrame()));

        // mustache.json: one "nose" sticker (64 x 20) 25 below the nose base, 60 narrower than the face (200) and 20
        // lower than its shape gives; in the turned frame the quad's x is the height and its y the width.
        choose(R.id.nose_btn);
        capture();
        capture();
        List<String> frame = HostMedia.GlShadow.lastFrame();
        List<String> quads = HostMedia.GlShadow.only(frame, "quad");
        assertEquals(1, quads.size());
        // Worked through: 200*20/64 is 62 in int arithmetic, minus 20 gives 42, halved gives 21.
        // So the quad spans x -21..21 and y -70..70, which is 140 wide, 60 less than 200.
        int high = (200 * 20 / 64 - 20) / 2;
        assertArrayEquals(new float[] {-high, 70, 0, -high, -70, 0, high, -70, 0, high, 70, 0},
                HostMedia.GlShadow.numbers(quads.get(0)), 0f);
        float[] mvp = HostMedia.GlShadow.numbers(HostMedia.GlShadow.only(frame, "matrix uMVPMatrix").get(0));
        // Index 12 of a column-major 4x4 matrix is the x translation: (320 - 375) / 240, about
        // -0.229.
        assertEquals((320 - (350 + 25)) / 240f, mvp[12], 1e-6);

        choose(R.id.no_btn);
        capture();
        frame = HostMedia.GlShadow.lastFrame();
        assertEquals(Arrays.asList(GPUImageFilter.NO_FILTER_FRAGMENT_SHADER), HostMedia.GlShadow.shaders(frame));
        // Choosing no effect leaves only the pass-through shader and removes the sticker quad.
        assertEquals(0, HostMedia.GlShadow.only(frame, "quad").size());
    }
}
