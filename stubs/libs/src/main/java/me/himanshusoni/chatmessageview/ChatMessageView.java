/*
 * Stand-in for ChatMessageView of the chat message view library (me.himanshusoni.chatmessageview), which the
 * registry does not serve: a chat bubble, a layout holding the views put in it, on a rounded background when the
 * layout gives it none.
 */
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChatMessageView extends LinearLayout {

    public ChatMessageView(Context context) {
        super(context);
        init();
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getBackground() != null) return;
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bubble = new GradientDrawable();
        bubble.setCornerRadius(12 * density);
        bubble.setColor(Color.parseColor("#E8EEFB"));
        setBackground(bubble);
        int pad = Math.round(8 * density);
        setPadding(pad, pad, pad, pad);
    }
}
