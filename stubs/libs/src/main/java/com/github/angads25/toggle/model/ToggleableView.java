/*
 * Stand-in for ToggleableView of the angads25 toggle library (com.github.angads25.toggle), which the registry does
 * not serve: a view with an on/off state; a tap flips it and calls the OnToggledListener, setOn only sets it.
 */
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public abstract class ToggleableView extends View {

    protected boolean isOn;
    private OnToggledListener onToggledListener;

    public ToggleableView(Context context) {
        super(context);
        setClickable(true);
    }

    public ToggleableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOn(boolean on) {
        isOn = on;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener onToggledListener) {
        this.onToggledListener = onToggledListener;
    }

    @Override
    public boolean performClick() {
        setOn(!isOn);
        boolean handled = super.performClick();
        if (onToggledListener != null) {
            onToggledListener.onSwitched(this, isOn);
            handled = true;
        }
        return handled;
    }
}
