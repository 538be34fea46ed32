/*
 * Stand-in for TedBottomPicker (gun0912.tedbottompicker), which the registry does not serve: with(activity) sets up
 * a picker with a title and an empty-selection text; show(listener) adds a TedBottomSheetDialogFragment to the
 * activity, which asks the system's image picker for one image and hands its Uri to the listener.
 */
package gun0912.tedbottompicker;

import androidx.fragment.app.FragmentActivity;

public class TedBottomPicker {

    private final FragmentActivity activity;
    private String title;
    private String emptySelectionText;

    private TedBottomPicker(FragmentActivity activity) {
        this.activity = activity;
    }

    public static TedBottomPicker with(FragmentActivity activity) {
        return new TedBottomPicker(activity);
    }

    public TedBottomPicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public TedBottomPicker setEmptySelectionText(String emptySelectionText) {
        this.emptySelectionText = emptySelectionText;
        return this;
    }

    public void show(TedBottomSheetDialogFragment.OnImageSelectedListener listener) {
        TedBottomSheetDialogFragment fragment = new TedBottomSheetDialogFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "TedBottomPicker").commitNow();
        fragment.pick(title, emptySelectionText, listener);
    }
}
