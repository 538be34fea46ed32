/*
 * Base click listener that passes a click on to onSingleClick only when at least 1000 ms of uptime
 * have passed since the last passed click; a dropped click does not restart the interval.
 */
package com.mibevo.camandchat.util;

import android.os.SystemClock;
import android.view.View;

/**
 * 중복 클릭 방지 리스너 (1초 안의 두 번째 클릭은 무시)
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long mLastClickTime = 0;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        // A zero time means no click has passed yet, so the first click always goes through.
        if (currentClickTime - mLastClickTime < MIN_CLICK_INTERVAL && mLastClickTime != 0) {
            return;
        }
        mLastClickTime = currentClickTime;
        onSingleClick(v);
    }
}
