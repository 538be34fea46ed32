/*
 * Stand-in for SliderView of the auto image slider library (com.smarteist.autoimageslider), which the registry does
 * not serve: a pager showing the pages of its SliderViewAdapter, a row of dots below them (the current page's dot in
 * the selected colour), and, once auto cycling is started, a move to the next page (wrapping round) every few seconds.
 * The indicator animation, page transform and cycle direction are taken as given: the dots change at once, the pages
 * slide plainly and the cycle goes forward.
 */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

public class SliderView extends FrameLayout {

    private final ViewPager pager;
    private final LinearLayout dots;
    private SliderViewAdapter<?> adapter;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;
    private int scrollTimeInSec = 2;
    private boolean autoCycle;
    private boolean cycling;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 0) pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            postDelayed(this, scrollTimeInSec * 1000L);
        }
    };

    public SliderView(Context context) {
        super(context);
        pager = new ViewPager(context);
        dots = new LinearLayout(context);
        init();
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        dots = new LinearLayout(context);
        init();
    }

    private void init() {
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        addView(dots, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                paintDots();
            }
        });
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        this.adapter = adapter;
        pager.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                paintDots();
            }
        });
        paintDots();
    }

    /**
     * The type is ignored in this stub, so WORM draws no worm that stretches from one dot to the
     * next. The library's indicator draws that worm when the page changes.
     */
    public void setIndicatorAnimation(IndicatorAnimationType type) {
    }

    /**
     * The animation is ignored in this stub and no page transformer is set on the pager. The
     * library sets one for the chosen SliderAnimations value.
     */
    public void setSliderTransformAnimation(SliderAnimations animation) {
    }

    /**
     * The direction is ignored in this stub: the cycle always steps forward and wraps to page 0.
     * The library also offers backward and back-and-forth cycling.
     */
    public void setAutoCycleDirection(int direction) {
    }

    public void setIndicatorSelectedColor(int color) {
        selectedColor = color;
        paintDots();
    }

    public void setIndicatorUnselectedColor(int color) {
        unselectedColor = color;
        paintDots();
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeInSec = seconds;
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
        if (!autoCycle) stopCycle();
    }

    public void startAutoCycle() {
        if (!autoCycle) return;
        stopCycle();
        cycling = true;
        postDelayed(cycle, scrollTimeInSec * 1000L);
    }

    private void stopCycle() {
        cycling = false;
        removeCallbacks(cycle);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cycling) {
            removeCallbacks(cycle);
            postDelayed(cycle, scrollTimeInSec * 1000L);
        }
    }

    private void paintDots() {
        int count = adapter == null ? 0 : adapter.getCount();
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        while (dots.getChildCount() > count) dots.removeViewAt(dots.getChildCount() - 1);
        while (dots.getChildCount() < count) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, size, size / 2, size);
            dots.addView(dot, lp);
        }
        for (int i = 0; i < count; i++) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == pager.getCurrentItem() ? selectedColor : unselectedColor);
            dots.getChildAt(i).setBackground(d);
        }
    }
}
