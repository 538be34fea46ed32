/*
 * Stand-in for ElegantActionListeners of the ElegantDialog library (com.gurutouchlabs.kenneth.elegantdialog), which
 * the registry does not serve: the listener an ElegantDialog calls for its three buttons and for a cancel.
 */
package com.gurutouchlabs.kenneth.elegantdialog;

import android.content.DialogInterface;

public interface ElegantActionListeners {

    void onPositiveListener(ElegantDialog dialog);

    void onNegativeListener(ElegantDialog dialog);

    void onGotItListener(ElegantDialog dialog);

    void onCancelListener(DialogInterface dialog);
}
