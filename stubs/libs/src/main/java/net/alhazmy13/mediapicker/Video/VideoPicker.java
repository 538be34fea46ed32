/*
 * Stand-in for VideoPicker of MediaPicker (net.alhazmy13.mediapicker.Video), which the registry does not serve:
 * its Builder takes the mode, the directory, the file extension and the debugging flag, and build() starts a
 * VideoPickerActivity for the caller's result (request code 53213). That activity hands back, under
 * "EXTRA_VIDEO_PATH", a list with the path of a file in the directory holding the video the user chose.
 */
package net.alhazmy13.mediapicker.Video;

import android.app.Activity;
import android.content.Intent;

public class VideoPicker {

    public static final int VIDEO_PICKER_REQUEST_CODE = 53213;
    static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

    public enum Mode {
        GALLERY
    }

    public enum Extension {
        MP4(".mp4", "video/mp4");

        final String suffix;
        final String mimeType;

        Extension(String suffix, String mimeType) {
            this.suffix = suffix;
            this.mimeType = mimeType;
        }
    }

    public static class Builder {
        private final Activity activity;
        private Mode mode = Mode.GALLERY;
        private String directory;
        private Extension extension = Extension.MP4;
        private boolean debug;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder extension(Extension extension) {
            this.extension = extension;
            return this;
        }

        public Builder enableDebuggingMode(boolean debug) {
            this.debug = debug;
            return this;
        }

        public void build() {
            Intent intent = new Intent(activity, VideoPickerActivity.class);
            intent.putExtra(VideoPickerActivity.EXTRA_MODE, mode.name());
            intent.putExtra(VideoPickerActivity.EXTRA_DIRECTORY, directory);
            intent.putExtra(VideoPickerActivity.EXTRA_EXTENSION, extension.name());
            intent.putExtra(VideoPickerActivity.EXTRA_DEBUG, debug);
            activity.startActivityForResult(intent, VIDEO_PICKER_REQUEST_CODE);
        }
    }
}
