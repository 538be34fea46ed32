/*
 * Stand-in for AudioRecordView of the audio record view library (com.visualizer.amplitude), which the registry does
 * not serve: draws one bar per amplitude handed to update() (height in proportion to the amplitude, up to the
 * recorder's peak of 32767), the newest on the right, older ones moving left; recreate() clears the bars.
 */
package com.visualizer.amplitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AudioRecordView extends View {

    private static final float MAX_AMPLITUDE = 32767f;

    private final List<Integer> amplitudes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AudioRecordView(Context context) {
        super(context);
        paint.setColor(Color.parseColor("#FF403B"));
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#FF403B"));
    }

    public void update(int amplitude) {
        amplitudes.add(amplitude);
        invalidate();
    }

    public void recreate() {
        amplitudes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float barWidth = 3 * density, step = 5 * density;
        float w = getWidth(), h = getHeight(), mid = h / 2f;
        float x = w - barWidth;
        for (int i = amplitudes.size() - 1; i >= 0 && x >= 0; i--, x -= step) {
            float half = Math.max(density, Math.min(1f, amplitudes.get(i) / MAX_AMPLITUDE) * mid);
            canvas.drawRect(x, mid - half, x + barWidth, mid + half, paint);
        }
    }
}
