/*
 * Puts the picture found at a URL into an ImageView by handing both to Picasso with the Context
 * that was given when the loader was built.
 */
package com.jalsarex.app;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads pictures from their URL into image views, off the main thread.
 */
public class ImageLoader {

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, ImageView imageView) {
        // A null or empty URL never reaches Picasso, so the view keeps whatever it was showing
        // before.
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context).load(url).into(imageView);
        }
    }
}
