/*
 * Stand-in for TedBottomSheetDialogFragment of TedBottomPicker (gun0912.tedbottompicker), which the registry does
 * not serve. Here it is a fragment without a view that TedBottomPicker adds to the activity: it asks the system's
 * image picker (ACTION_GET_CONTENT, image/*) for one image, hands the chosen image's Uri to the
 * OnImageSelectedListener, shows the empty-selection text when nothing was chosen, and then removes itself.
 */
package gun0912.tedbottompicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class TedBottomSheetDialogFragment extends Fragment {

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    private static final int REQUEST_PICK_IMAGE = 1;

    private OnImageSelectedListener listener;
    private String emptySelectionText;

    void pick(String title, String emptySelectionText, OnImageSelectedListener listener) {
        this.listener = listener;
        this.emptySelectionText = emptySelectionText;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (title != null) intent.putExtra(Intent.EXTRA_TITLE, title);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) return;
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri != null) {
            if (listener != null) listener.onImageSelected(uri);
        } else if (!TextUtils.isEmpty(emptySelectionText) && getContext() != null) {
            Toast.makeText(getContext(), emptySelectionText, Toast.LENGTH_SHORT).show();
        }
        if (isAdded()) getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
