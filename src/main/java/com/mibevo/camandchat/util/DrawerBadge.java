/*
 * Draws a round counter badge inside a navigation drawer menu item. The seven-argument constructor
 * sets the view as the item's action view and styles the count text. draw then paints two
 * concentric circles under the text, sized to the larger of width and height, with an outer ring
 * in strokeColor and an inner fill in solidColor.
 */
package com.mibevo.camandchat.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.navigation.NavigationView;

/**
 * Drawer Badge
 * Navigation Drawer 메뉴 아이템에 표시하는 원형 배지
 */
public class DrawerBadge extends AppCompatTextView {

    /**
     * Ring thickness in pixels, set through setStrokeWidth. Until it is set it stays zero, and the
     * fill circle then covers the ring completely.
     */
    private float strokeWidth;
    /**
     * These defaults, a black ring and a red fill, apply until the setters replace them.
     */
    int strokeColor = Color.parseColor("#000000");
    int solidColor = Color.parseColor("#FF0000");

    public DrawerBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawerBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerBadge(Context context) {
        super(context);
    }

    // drawer Menu ID
    public DrawerBadge(Context context, NavigationView navigationView,
                       int itemId, String count, String textColor, String animationColor,
                       String defaultColor) {
        super(context);
        MenuItem itemCart = navigationView.getMenu().findItem(itemId);
        MenuItemCompat.setActionView(itemCart, this);

        DrawerBadge notifCount = (DrawerBadge) MenuItemCompat
                .getActionView(navigationView.getMenu().findItem(itemId));

        notifCount.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        notifCount.setTypeface(null, Typeface.BOLD);
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so every
        // color argument must be in a form like "#RRGGBB".
        notifCount.setTextColor(Color.parseColor(textColor));
        notifCount.setText(count);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        notifCount.setLayoutParams(params);

        notifCount.setPadding(3, 3, 3, 3);
        notifCount.setStrokeWidth(1);
        notifCount.setStrokeColor(animationColor);
        notifCount.setSolidColor(defaultColor);
        notifCount.requestLayout();
    }

    /**
     * For a view 40 by 30 pixels, diameter is 40 and radius is 20; with a 2-pixel ring the fill
     * circle has radius 18. The circles are drawn before super.draw, so the text is painted on top
     * of them.
     */
    @Override
    public void draw(Canvas canvas) {

        Paint strokePaint = new Paint();
        strokePaint.setColor(solidColor);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint solidPaint = new Paint();
        solidPaint.setColor(strokeColor);
        solidPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int h = this.getHeight();
        int w = this.getWidth();

        int diameter = ((h > w) ? h : w);
        int radius = diameter / 2;

        this.setHeight(diameter);
        this.setWidth(diameter);

        canvas.drawCircle(radius, radius, radius, solidPaint);
        canvas.drawCircle(radius, radius, radius - strokeWidth, strokePaint);

        super.draw(canvas);
    }

    /**
     * Converts dp to pixels using the screen density; for example, 1 dp at density 2.0 gives 2 px.
     */
    public void setStrokeWidth(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        strokeWidth = dp * scale;
    }

    public void setStrokeColor(String color) {
        strokeColor = Color.parseColor(color);
    }

    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
    }

}
