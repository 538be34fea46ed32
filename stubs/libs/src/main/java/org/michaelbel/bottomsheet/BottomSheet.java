/*
 * Stand-in for BottomSheet of the michaelbel bottom sheet library (org.michaelbel.bottomsheet), which the registry
 * does not serve: a sheet at the bottom of the screen with an optional title and one row per item of a menu resource
 * (its icon, tinted with the icon colour, and its title; dividers between rows when asked; light or dark). A tap on a
 * row calls the listener with the sheet and the row's index; the sheet stays until the listener dismisses it, or the
 * user goes back or touches outside. The content type is taken as given: the rows are always a list.
 */
package org.michaelbel.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

public class BottomSheet extends Dialog {

    private BottomSheet(final Builder b) {
        super(b.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = b.context;
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        int textColor = b.darkTheme ? Color.WHITE : Color.BLACK;

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setBackgroundColor(b.darkTheme ? Color.parseColor("#212121") : Color.WHITE);
        if (b.title != null) {
            TextView title = new TextView(context);
            title.setText(b.title);
            title.setTextColor(b.titleTextColor != null ? b.titleTextColor : textColor);
            title.setPadding(pad, pad, pad, pad / 2);
            rows.addView(title);
        }
        if (b.menuRes != 0) {
            PopupMenu popup = new PopupMenu(context, new View(context));
            popup.getMenuInflater().inflate(b.menuRes, popup.getMenu());
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (i > 0 && b.dividers) {
                    View divider = new View(context);
                    divider.setBackgroundColor(Color.LTGRAY);
                    rows.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
                rows.addView(row(b, menu.getItem(i), i, textColor, pad));
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        setContentView(scroll);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        if (b.callback != null) {
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    b.callback.onShown();
                }
            });
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    b.callback.onDismissed();
                }
            });
        }
    }

    private View row(final Builder b, MenuItem item, final int which, int textColor, int pad) {
        Context context = b.context;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.getIcon());
            if (b.iconColor != null) icon.setColorFilter(b.iconColor);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pad * 3 / 2, pad * 3 / 2);
            lp.rightMargin = pad;
            row.addView(icon, lp);
        }
        TextView title = new TextView(context);
        title.setText(item.getTitle());
        title.setTextColor(textColor);
        row.addView(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.listener != null) b.listener.onClick(BottomSheet.this, which);
            }
        });
        return row;
    }

    public static class Builder {
        private final Context context;
        private String title;
        private Integer titleTextColor;
        private int menuRes;
        private DialogInterface.OnClickListener listener;
        private boolean dividers;
        private boolean darkTheme;
        private Integer iconColor;
        private BottomSheetCallback callback;
        private BottomSheet sheet;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleTextColor(int color) {
            this.titleTextColor = color;
            return this;
        }

        public Builder setMenu(int menuRes, DialogInterface.OnClickListener listener) {
            this.menuRes = menuRes;
            this.listener = listener;
            return this;
        }

        public Builder setDividers(boolean dividers) {
            this.dividers = dividers;
            return this;
        }

        public Builder setDarkTheme(boolean darkTheme) {
            this.darkTheme = darkTheme;
            return this;
        }

        public Builder setIconColor(int color) {
            this.iconColor = color;
            return this;
        }

        public Builder setContentType(int type) {
            return this;
        }

        public Builder setCallback(BottomSheetCallback callback) {
            this.callback = callback;
            return this;
        }

        public BottomSheet show() {
            sheet = new BottomSheet(this);
            sheet.show();
            return sheet;
        }

        /** Dismisses the sheet this builder has shown, if any. */
        public void dismiss() {
            if (sheet != null) sheet.dismiss();
        }
    }
}
