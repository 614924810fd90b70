// Stand-in for the ImagePicker library (not served here): only the members this app calls.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets the user pick an image with the system's document picker, started from the given activity
 * with the caller's request code; the activity's onActivityResult gets RESULT_OK and the image's
 * Uri as the Intent data, or RESULT_CANCELED. The stand-in has no crop or resize screen: the
 * crop and size settings are kept, and the picked image is returned as it is.
 */
public class ImagePicker {

    /** Result code for a pick that failed. */
    public static final int RESULT_ERROR = 64;

    public static final Companion Companion = new Companion();

    private ImagePicker() {
    }

    public static final class Companion {

        private Companion() {
        }

        public Builder with(Activity activity) {
            return new Builder(activity);
        }
    }

    public static final class Builder {

        private final Activity mActivity;
        private boolean mCropSquare;
        private int mMaxWidth;
        private int mMaxHeight;
        private String[] mMimeTypes = new String[0];

        Builder(Activity activity) {
            mActivity = activity;
        }

        /** Asks for a square crop. */
        public Builder cropSquare() {
            mCropSquare = true;
            return this;
        }

        /** The largest width and height wanted, in pixels. */
        public Builder maxResultSize(int width, int height) {
            mMaxWidth = width;
            mMaxHeight = height;
            return this;
        }

        /** Only images of these types are offered (all images when empty). */
        public Builder galleryMimeTypes(String[] mimeTypes) {
            mMimeTypes = mimeTypes != null ? mimeTypes : new String[0];
            return this;
        }

        public void start(int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            if (mMimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mMimeTypes);
            }
            mActivity.startActivityForResult(intent, requestCode);
        }
    }
}
