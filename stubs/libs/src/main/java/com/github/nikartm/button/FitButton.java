/*
 * Stand-in for FitButton of the fit-button library (com.github.nikartm.button), which the registry does not serve:
 * a button showing the text the code sets (or android:text), clicked and enabled like any button.
 */
package com.github.nikartm.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FitButton extends Button {

    public FitButton(Context context) {
        super(context);
    }

    public FitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
