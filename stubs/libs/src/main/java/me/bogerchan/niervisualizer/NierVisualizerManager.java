/*
 * Stand-in for NierVisualizerManager of NierVisualizer (me.bogerchan.niervisualizer), which the registry does not
 * serve. init(audioSessionId) captures that audio session's waveform and spectrum with android.media.audiofx.Visualizer
 * (0: the output mix); start(surfaceView, renderers) draws each capture onto the surface with the renderers in turn,
 * about 25 times a second; pause() stops capturing and drawing, resume() goes on, release() ends it all.
 * Where the Visualizer cannot be had (no permission, no audio), the renderers draw without data.
 */
package me.bogerchan.niervisualizer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import me.bogerchan.niervisualizer.renderer.IRenderer;

public class NierVisualizerManager {

    private static final String TAG = "NierVisualizer";
    private static final long FRAME_MS = 40;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Visualizer visualizer;
    private volatile byte[] waveform;
    private volatile byte[] fft;
    private SurfaceView surfaceView;
    private IRenderer[] renderers;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            draw();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public void init(int audioSessionId) {
        try {
            visualizer = new Visualizer(audioSessionId);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] data, int samplingRate) {
                    waveform = data.clone();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] data, int samplingRate) {
                    fft = data.clone();
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, true);
        } catch (RuntimeException e) {
            Log.w(TAG, "no visualizer for session " + audioSessionId + ": " + e);
            visualizer = null;
        }
    }

    public void start(SurfaceView surfaceView, IRenderer[] renderers) {
        this.surfaceView = surfaceView;
        this.renderers = renderers;
        resume();
    }

    public void resume() {
        if (surfaceView == null || running) return;
        setCapturing(true);
        running = true;
        handler.post(frame);
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(frame);
        setCapturing(false);
    }

    public void release() {
        pause();
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        surfaceView = null;
        renderers = null;
    }

    private void setCapturing(boolean on) {
        if (visualizer == null) return;
        try {
            visualizer.setEnabled(on);
        } catch (RuntimeException e) {
            Log.w(TAG, "visualizer " + (on ? "start" : "stop") + " failed: " + e);
        }
    }

    private void draw() {
        if (surfaceView == null || renderers == null) return;
        Canvas canvas = surfaceView.getHolder().lockCanvas();
        if (canvas == null) return;
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (IRenderer renderer : renderers) renderer.render(canvas, waveform, fft);
        } finally {
            surfaceView.getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
