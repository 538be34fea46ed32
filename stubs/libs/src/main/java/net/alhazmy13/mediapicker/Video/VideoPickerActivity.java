/*
 * Stand-in for the picking screen of MediaPicker (net.alhazmy13.mediapicker.Video), which the registry does not
 * serve. A screen without content, started by VideoPicker.Builder.build(): in GALLERY mode it asks the system's
 * picker for a video of the builder's extension (ACTION_GET_CONTENT), copies the chosen content into a new file in
 * the builder's directory (named VID_<time><extension>), and returns RESULT_OK with that file's path as the one
 * entry of the "EXTRA_VIDEO_PATH" list; nothing chosen, or a copy that fails, returns RESULT_CANCELED.
 * With debugging mode on it logs each step.
 */
package net.alhazmy13.mediapicker.Video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class VideoPickerActivity extends Activity {

    private static final String TAG = "VideoPicker";
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_DIRECTORY = "directory";
    static final String EXTRA_EXTENSION = "extension";
    static final String EXTRA_DEBUG = "debug";
    private static final int REQUEST_PICK_VIDEO = 1;

    private VideoPicker.Extension extension;
    private String directory;
    private boolean debug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        extension = VideoPicker.Extension.valueOf(intent.getStringExtra(EXTRA_EXTENSION));
        directory = intent.getStringExtra(EXTRA_DIRECTORY);
        debug = intent.getBooleanExtra(EXTRA_DEBUG, false);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType(extension.mimeType);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            if (debug) Log.d(TAG, "picking " + extension.mimeType + " (" + intent.getStringExtra(EXTRA_MODE) + ")");
            startActivityForResult(pick, REQUEST_PICK_VIDEO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_VIDEO) return;
        final Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (debug) Log.d(TAG, "picked " + uri);
        if (uri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = copy(uri);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (path == null) {
                            setResult(RESULT_CANCELED);
                        } else {
                            ArrayList<String> paths = new ArrayList<>();
                            paths.add(path);
                            setResult(RESULT_OK, new Intent().putStringArrayListExtra(VideoPicker.EXTRA_VIDEO_PATH, paths));
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    /** Copies the picked content into a new file in the directory; returns its path, or null when that fails. */
    private String copy(Uri uri) {
        File dir = directory != null ? new File(directory) : getExternalFilesDir(null);
        File file = new File(dir, "VID_" + System.currentTimeMillis() + extension.suffix);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("cannot make " + dir);
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (debug) Log.d(TAG, "copied to " + file + " (" + file.length() + " bytes)");
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "copy of " + uri + " failed: " + e);
            file.delete();
            return null;
        }
    }
}
