/*
 * Stand-in for BadgeView of the Android ViewBadger library (com.readystatesoftware.viewbadger), which the registry
 * does not serve: a small rounded label with the text the code sets, laid over a corner of the target view group it
 * is made for; hidden until show(), hidden again by hide().
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    public static final int POSITION_TOP_RIGHT = 2;

    private final GradientDrawable background = new GradientDrawable();
    private int position = POSITION_TOP_RIGHT;
    private int marginH, marginV;

    public BadgeView(Context context, View target) {
        super(context);
        int pad = dp(4);
        setPadding(pad * 2, pad / 2, pad * 2, pad / 2);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        background.setCornerRadius(dp(10));
        background.setColor(Color.RED);
        setBackground(background);
        setVisibility(View.GONE);
        ((ViewGroup) target).addView(this, new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Puts the badge in its corner of the target, inset by the margins. */
    private void place() {
        ViewGroup parent = (ViewGroup) getParent();
        ViewGroup.MarginLayoutParams lp;
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (position == POSITION_TOP_RIGHT) {
                r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            lp = r;
        } else if (parent instanceof FrameLayout) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    position == POSITION_TOP_RIGHT ? Gravity.TOP | Gravity.RIGHT : Gravity.NO_GRAVITY);
        } else {
            lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        }
        lp.setMargins(0, dp(marginV), dp(marginH), 0);
        setLayoutParams(lp);
    }

    public void setBadgePosition(int position) {
        this.position = position;
        place();
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        marginH = horizontal;
        marginV = vertical;
        place();
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        setBackground(background);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
