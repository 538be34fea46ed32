/*
 * Stand-in for LabelView of FlycoLabelView (com.flyco.labelview), which the registry does not serve:
 * a small label showing the text the code sets.
 */
package com.flyco.labelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LabelView extends TextView {

    public LabelView(Context context) {
        super(context);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
