/*
 * Stand-in for FloatingActionButton of the melnykov floating-action-button library (com.melnykov.fab): the served
 * 1.3.0 only attaches to the old support RecyclerView, and the code attaches it to an androidx RecyclerView.
 * A round image button; attached to a list, it hides while the list scrolls down and shows again when it scrolls up.
 */
package com.melnykov.fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(Color.parseColor("#5586EB"));
        setBackground(round);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // A button the app has set GONE stays gone.
                if (getVisibility() == View.GONE) return;
                if (dy > 0) setVisibility(View.INVISIBLE);
                else if (dy < 0) setVisibility(View.VISIBLE);
            }
        });
    }
}
