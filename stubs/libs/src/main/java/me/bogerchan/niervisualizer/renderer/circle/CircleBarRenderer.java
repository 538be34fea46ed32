/*
 * Stand-in for CircleBarRenderer of NierVisualizer (me.bogerchan.niervisualizer), which the registry does not serve:
 * draws the spectrum as bars standing out of a circle in the middle of the canvas, one per frequency band, each as
 * long as its band is loud.
 */
package me.bogerchan.niervisualizer.renderer.circle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import me.bogerchan.niervisualizer.renderer.FftMagnitudes;
import me.bogerchan.niervisualizer.renderer.IRenderer;

public class CircleBarRenderer implements IRenderer {

    private static final int BARS = 64;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleBarRenderer() {
        paint.setStrokeWidth(4f);
        paint.setColor(Color.parseColor("#5586EB"));
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft) {
        float[] m = FftMagnitudes.of(fft);
        if (m.length == 0) return;
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.6f, room = Math.min(cx, cy) - r;
        int bars = Math.min(BARS, m.length);
        for (int b = 0; b < bars; b++) {
            float v = m[b * m.length / bars];
            double a = 2 * Math.PI * b / bars;
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            float len = room * v;
            canvas.drawLine(cx + r * cos, cy + r * sin, cx + (r + len) * cos, cy + (r + len) * sin, paint);
        }
    }
}
