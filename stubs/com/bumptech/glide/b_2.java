package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Stand-in for Glide (minified), as one request: it loads an image from the app's assets
 * (file:///android_asset/...) or from a file into the ImageView, at once. There is no network
 * here, so an http(s) image is not loaded; a missing image leaves the view as it is.
 */
public final class b_2 {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private final Activity activity;
    private String model;
    private boolean centerCrop;

    private b_2(Activity activity) {
        this.activity = activity;
    }

    /** with */
    public static b_2 u(Activity activity) {
        return new b_2(activity);
    }

    /** load */
    public b_2 s(String model) {
        this.model = model;
        return this;
    }

    /** centerCrop */
    public b_2 c() {
        centerCrop = true;
        return this;
    }

    /** into */
    public void q0(ImageView view) {
        Bitmap bitmap = null;
        try {
            // Decodes at full size on the calling thread, where Glide downsamples to the view and
            // loads in the background.
            if (model.startsWith(ASSET_PREFIX)) {
                try (InputStream in = activity.getAssets().open(model.substring(ASSET_PREFIX.length()))) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else if (!model.startsWith("http://") && !model.startsWith("https://")) {
                bitmap = BitmapFactory.decodeFile(model.replaceFirst("^file://", ""));
            }
        } catch (java.io.IOException e) {
            bitmap = null;
        }
        if (bitmap == null) return;
        // Only the scale type changes here. Glide's centerCrop crops the bitmap itself.
        if (centerCrop) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(bitmap);
    }
}
