/*
 * Applies a Bitmap-typed n7.h_2 to Drawables: b turns the drawable into a bitmap resource with
 * v.a, runs the wrapped object's b on it, and wraps a changed result back into a drawable resource
 * through c0.c. The digest, equality and hash come from the wrapped object alone, so isRequired
 * takes no part in them.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import app.bitmap.c0;
import app.bitmap.v;

public class DrawableTransformation implements n7.h_2<Drawable> {

    public final n7.h_2<Bitmap> wrapped;
    /**
     * When true, a drawable that v.a cannot turn into a bitmap resource makes b throw; when false,
     * b returns the input unchanged.
     */
    public final boolean isRequired;

    public DrawableTransformation(n7.h_2<Bitmap> wrapped, boolean isRequired) {

        this.wrapped = wrapped;
        this.isRequired = isRequired;
    }

    @Override
    public void a(@NonNull MessageDigest messageDigest) {

        wrapped.a(messageDigest);
    }


    @NonNull
    @Override
    public q7.j_2<Drawable> b(@NonNull Context context, @NonNull q7.j_2<Drawable> resource, int outWidth, int outHeight) {

        r7.e bitmapPool = com.bumptech.glide.a_2.e(context).h();
        Drawable drawable = resource.get();
        q7.j_2<Bitmap> bitmapResourse = v.a(bitmapPool, drawable, outWidth, outHeight);
        if (null == bitmapResourse) {
            if (isRequired) {
                throw new IllegalArgumentException("Unable to convert " + drawable + " to a Bitmap");
            }
            return resource;
        }

        q7.j_2<Bitmap> transformed = wrapped.b(context, bitmapResourse, outWidth, outHeight);
        // An equal result means the wrapped step returned the same bitmap resource, so recycle is
        // called on it and the original drawable resource is returned instead of a rewrapped copy.
        if (transformed.equals(bitmapResourse)) {
            transformed.recycle();
            return resource;
        }

        return convertToDrawable(context, transformed);
    }

    public n7.h_2<BitmapDrawable> asBitmapDrawable() {
        // The cast goes through the raw type, which compiles because generic parameters are
        // erased; the same object is returned.
        return (n7.h_2<BitmapDrawable>) (n7.h_2) this;
    }

    public final q7.j_2<Drawable> convertToDrawable(Context context, q7.j_2<Bitmap> bitmapResource) {
        return (q7.j_2<Drawable>) (q7.j_2) c0.c(context.getResources(), bitmapResource);
    }


    @Override
    public boolean equals(Object obj) {

        if (obj instanceof DrawableTransformation) {
            DrawableTransformation other = (DrawableTransformation) obj;
            return wrapped.equals(other.wrapped);
        }
        return false;
    }

    @Override
    public int hashCode() {

        return wrapped.hashCode();
    }
}
