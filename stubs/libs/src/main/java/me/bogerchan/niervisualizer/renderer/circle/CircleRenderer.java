/*
 * Stand-in for CircleRenderer of NierVisualizer (me.bogerchan.niervisualizer), which the registry does not serve:
 * draws the waveform as a closed line round a circle in the middle of the canvas, each sample pushing the line out
 * or in. The constructor's flag is taken as given.
 */
package me.bogerchan.niervisualizer.renderer.circle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import me.bogerchan.niervisualizer.renderer.IRenderer;

public class CircleRenderer implements IRenderer {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public CircleRenderer(boolean flag) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.WHITE);
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, byte[] fft) {
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.5f;
        if (waveform == null || waveform.length == 0) {
            canvas.drawCircle(cx, cy, r, paint);
            return;
        }
        path.reset();
        for (int i = 0; i < waveform.length; i++) {
            float v = ((waveform[i] & 0xFF) - 128) / 128f;
            double a = 2 * Math.PI * i / waveform.length;
            float rr = r * (1f + 0.3f * v);
            float x = cx + (float) (rr * Math.cos(a)), y = cy + (float) (rr * Math.sin(a));
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
