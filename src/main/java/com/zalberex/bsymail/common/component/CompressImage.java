package com.zalberex.bsymail.common.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Decodes a picture file at a reduced size: it is sampled down by powers of two until neither side
 * is more than twice the screen's longer side.
 */
public class CompressImage {

    private final Activity activity;
    private final String path;

    public CompressImage(Activity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    /**
     * Returns null when the file is not a picture that can be decoded.
     */
    public Bitmap getBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int limit = 2 * Math.max(metrics.widthPixels, metrics.heightPixels);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > limit) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
