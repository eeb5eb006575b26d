/*
 * Supplies the SDK with image loading through Glide. loadImage fetches a bitmap asynchronously
 * into a target of the requested size and reports the outcome to the SDK's listener. loadImageSync
 * returns null rather than loading anything.
 */
package app.calrovel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

public class QiyuImageLoader implements UnicornImageLoader{

    public Context appContext;

    /**
     * Keeps the application context so Glide ties requests to the app's lifetime rather than an
     * activity's.
     */
    public QiyuImageLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public Bitmap loadImageSync(String uri, int requestedWidth, int requestedHeight) {
        return null;
    }

    @Override
    public void loadImage(String uri, int requestedWidth, int requestedHeight, ImageLoaderListener imageLoaderListener) {
        int width = requestedWidth;
        int height = requestedHeight;
        // If either size is non-positive, both become Target.SIZE_ORIGINAL. A half-known size is
        // never passed on.
        if (width <= 0 || height <= 0) {
            width = Target.SIZE_ORIGINAL;
            height = Target.SIZE_ORIGINAL;
        }

        Glide
                .with(appContext)
                .asBitmap()
                .load(uri)
                .into(new SimpleTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (imageLoaderListener != null) {
                            imageLoaderListener.onLoadComplete(resource);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable placeholder) {
                        if (imageLoaderListener != null) {
                            imageLoaderListener.onLoadFailed(null);
                        }
                    }
                });
    }
}
