/*
 * Stand-in for the old support library's PopupWindowCompat (com.android.support:support-v4, not served), which the
 * served androidbootstrap 2.3.1 calls to open a BootstrapDropDown's list: the one member it calls.
 */
package android.support.v4.widget;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupWindowCompat {
    private PopupWindowCompat() {
    }

    public static void showAsDropDown(PopupWindow popup, View anchor, int xoff, int yoff, int gravity) {
        popup.showAsDropDown(anchor, xoff, yoff, gravity);
    }
}
