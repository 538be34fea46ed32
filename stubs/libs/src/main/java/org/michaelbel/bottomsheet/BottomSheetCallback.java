/*
 * Stand-in for BottomSheetCallback of the michaelbel bottom sheet library (org.michaelbel.bottomsheet), which the
 * registry does not serve: told when a BottomSheet has shown and when it has gone.
 */
package org.michaelbel.bottomsheet;

public interface BottomSheetCallback {

    void onShown();

    void onDismissed();
}
