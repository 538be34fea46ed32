/*
 * Stand-in for ColumnarType1Renderer of NierVisualizer (me.bogerchan.niervisualizer), which the registry does not
 * serve: draws the spectrum as columns along the bottom of the canvas, one per frequency band, each as tall as its
 * band is loud.
 */
package me.bogerchan.niervisualizer.renderer.columnar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import me.bogerchan.niervisualizer.renderer.FftMagnitudes;
import me.bogerchan.niervisualizer.renderer.IRenderer;

public class ColumnarType1Renderer implements IRenderer {

    private static final int COLUMNS = 32;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColumnarType1Renderer() {
        paint.setColor(Color.parseColor("#FF403B"));
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft) {
        float[] m = FftMagnitudes.of(fft);
        if (m.length == 0) return;
        int columns = Math.min(COLUMNS, m.length);
        float w = canvas.getWidth() / (float) columns, h = canvas.getHeight();
        for (int c = 0; c < columns; c++) {
            float v = m[c * m.length / columns];
            canvas.drawRect(c * w + 1, h - v * h / 3f, (c + 1) * w - 1, h, paint);
        }
    }
}
