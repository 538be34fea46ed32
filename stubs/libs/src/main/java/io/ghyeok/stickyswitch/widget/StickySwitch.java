/*
 * Stand-in for StickySwitch of the sticky-switch library (io.ghyeok.stickyswitch.widget), which the registry does
 * not serve: a two-sided switch drawn as a track with a knob on the selected side (LEFT or RIGHT). A tap moves the
 * knob to the other side and calls the OnSelectedChangeListener; setDirection moves it and calls the listener when
 * the side changes, unless told not to.
 */
package io.ghyeok.stickyswitch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class StickySwitch extends View {

    public enum Direction { LEFT, RIGHT }

    public interface OnSelectedChangeListener {
        void onSelectedChange(Direction direction, String text);
    }

    private Direction direction = Direction.LEFT;
    private OnSelectedChangeListener onSelectedChangeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public StickySwitch(Context context) {
        super(context);
        setClickable(true);
    }

    public StickySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        this.onSelectedChangeListener = listener;
    }

    public void setDirection(Direction direction, boolean isAnimate) {
        setDirection(direction, isAnimate, true);
    }

    public void setDirection(Direction direction, boolean isAnimate, boolean shouldTriggerSelected) {
        boolean changed = this.direction != direction;
        this.direction = direction;
        invalidate();
        if (changed && shouldTriggerSelected && onSelectedChangeListener != null) {
            onSelectedChangeListener.onSelectedChange(direction, "");
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        setDirection(direction == Direction.LEFT ? Direction.RIGHT : Direction.LEFT, true);
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(64 * density), widthMeasureSpec),
                resolveSize(Math.round(28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f;
        track.set(0, 0, w, h);
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(track, r, r, paint);
        paint.setColor(Color.parseColor("#5586EB"));
        canvas.drawCircle(direction == Direction.LEFT ? r : w - r, r, r * 0.8f, paint);
    }
}
