/*
 * Stand-in for AbstractDialog of the MaterialDialog library (com.shreyaspatil.MaterialDialog), served only under
 * another package (dev.shreyaspatil): a dialog with a title, a message and up to two buttons (a text and an icon
 * each) that call their OnClickListener with the dialog and the button (BUTTON_POSITIVE or BUTTON_NEGATIVE).
 */
package com.shreyaspatil.MaterialDialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shreyaspatil.MaterialDialog.interfaces.DialogInterface;

public abstract class AbstractDialog implements DialogInterface {

    public interface OnClickListener {
        void onClick(DialogInterface dialogInterface, int which);
    }

    protected final Dialog dialog;

    protected AbstractDialog(Activity activity, String title, String message, boolean cancelable,
                             String positiveText, int positiveIcon, OnClickListener positiveListener,
                             String negativeText, int negativeIcon, OnClickListener negativeListener) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);

        // This stub builds the content in code from a plain LinearLayout of framework TextViews
        // and Buttons, with no animation; the library instead inflates its own Material-styled
        // layout and uses MaterialButtons for the two actions.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        if (title != null) {
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(titleView);
        }
        if (message != null) {
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setPadding(0, pad / 2, 0, pad / 2);
            root.addView(messageView);
        }
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        if (negativeText != null) {
            buttons.addView(button(activity, negativeText, negativeIcon, negativeListener,
                    android.content.DialogInterface.BUTTON_NEGATIVE));
        }
        if (positiveText != null) {
            buttons.addView(button(activity, positiveText, positiveIcon, positiveListener,
                    android.content.DialogInterface.BUTTON_POSITIVE));
        }
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
    }

    private Button button(Activity activity, String text, int icon, final OnClickListener listener, final int which) {
        Button button = new Button(activity);
        button.setText(text);
        if (icon != 0) button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(AbstractDialog.this, which);
            }
        });
        return button;
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }
}
