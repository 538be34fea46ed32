/*
 * Stand-in for ElegantDialog of the ElegantDialog library (com.gurutouchlabs.kenneth.elegantdialog), which the
 * registry does not serve: a dialog with a title icon and title on a top band, the caller's custom layout below, and
 * three buttons (positive, negative, got it; each an icon and a text) that call the ElegantActionListeners.
 * A cancel (back key, or a touch outside when allowed) calls onCancelListener.
 */
package com.gurutouchlabs.kenneth.elegantdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ElegantDialog {

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout top;
    private final LinearLayout bottom;
    private final ImageView titleIconView;
    private final TextView titleTextView;
    private final FrameLayout customHolder;
    private View customView;
    private final ImageView positiveIconView, negativeIconView, gotItIconView;
    private final TextView positiveTextView, negativeTextView, gotItTextView;
    private ElegantActionListeners listener;
    private float cornerRadius;
    private int topColor = Color.WHITE;
    private int bottomColor = Color.WHITE;
    private int iconBackgroundColor = Color.TRANSPARENT;

    public ElegantDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(12);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        top = new LinearLayout(context);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        top.setPadding(pad, pad, pad, pad);
        titleIconView = new ImageView(context);
        top.addView(titleIconView, new LinearLayout.LayoutParams(dp(64), dp(64)));
        titleTextView = new TextView(context);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextSize(18);
        top.addView(titleTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(pad, pad, pad, pad);
        customHolder = new FrameLayout(context);
        bottom.addView(customHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        positiveIconView = new ImageView(context);
        positiveTextView = new TextView(context);
        negativeIconView = new ImageView(context);
        negativeTextView = new TextView(context);
        gotItIconView = new ImageView(context);
        gotItTextView = new TextView(context);
        positiveTextView.setText("OK");
        negativeTextView.setText("Cancel");
        gotItTextView.setText("Got it");
        buttons.addView(button(positiveIconView, positiveTextView, 0));
        buttons.addView(button(negativeIconView, negativeTextView, 1));
        buttons.addView(button(gotItIconView, gotItTextView, 2));
        bottom.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) listener.onCancelListener(d);
            }
        });
        paint();
    }

    /** One button: its icon above its text; a click on either calls the listener (a hidden one cannot be clicked). */
    private View button(ImageView icon, TextView text, final int which) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(36), dp(36));
        iconParams.setMargins(dp(12), dp(4), dp(12), 0);
        box.addView(icon, iconParams);
        text.setGravity(Gravity.CENTER);
        box.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                if (which == 0) listener.onPositiveListener(ElegantDialog.this);
                else if (which == 1) listener.onNegativeListener(ElegantDialog.this);
                else listener.onGotItListener(ElegantDialog.this);
            }
        };
        icon.setOnClickListener(click);
        text.setOnClickListener(click);
        return box;
    }

    private int dp(int v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    private void paint() {
        GradientDrawable t = new GradientDrawable();
        t.setColor(topColor);
        t.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
        top.setBackground(t);
        GradientDrawable b = new GradientDrawable();
        b.setColor(bottomColor);
        b.setCornerRadii(new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        bottom.setBackground(b);
        GradientDrawable i = new GradientDrawable();
        i.setShape(GradientDrawable.OVAL);
        i.setColor(iconBackgroundColor);
        titleIconView.setBackground(i);
    }

    public ElegantDialog setTitleIcon(Drawable icon) {
        titleIconView.setImageDrawable(icon);
        return this;
    }

    public ElegantDialog setTitleIconBackgroundColor(int color) {
        iconBackgroundColor = color;
        paint();
        return this;
    }

    public ElegantDialog setBackgroundTopColor(int color) {
        topColor = color;
        paint();
        return this;
    }

    public ElegantDialog setBackgroundBottomColor(int color) {
        bottomColor = color;
        paint();
        return this;
    }

    public ElegantDialog setCustomView(int layoutResId) {
        customHolder.removeAllViews();
        customView = LayoutInflater.from(context).inflate(layoutResId, customHolder, false);
        customHolder.addView(customView);
        return this;
    }

    public ElegantDialog setCornerRadius(float radius) {
        cornerRadius = radius;
        paint();
        return this;
    }

    public ElegantDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ElegantDialog setTitleHidden(boolean hidden) {
        titleTextView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        return this;
    }

    public ElegantDialog setElegantActionClickListener(ElegantActionListeners listener) {
        this.listener = listener;
        return this;
    }

    /** Shown at a set width (most of the screen's), so that the custom layout is measured at the width it is drawn. */
    public void show() {
        dialog.show();
        if (dialog.getWindow() != null) {
            int width = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.9f);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public ImageView getTitleIconView() {
        return titleIconView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public View getCustomView() {
        return customView;
    }

    public ImageView getPositiveButtonIconView() {
        return positiveIconView;
    }

    public TextView getPositiveButtonTextView() {
        return positiveTextView;
    }

    public ImageView getNegativeButtonIconView() {
        return negativeIconView;
    }

    public TextView getNegativeButtonTextView() {
        return negativeTextView;
    }

    public ImageView getGotItButtonIconView() {
        return gotItIconView;
    }

    public TextView getGotItButtonTextView() {
        return gotItTextView;
    }
}
