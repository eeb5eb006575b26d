/*
 * Subclass of i that feeds its versioned ID bytes to the digest and passes the bitmap step to h0.d
 * with the pool and target size; equals treats all instances alike.
 */
package app.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import app.bitmap.h0;
import app.bitmap.i;

public class CircleCrop extends i {
    public static final int VERSION = 1;
    /**
     * With VERSION 1 the ID ends in ".1"; changing VERSION changes the ID and so every digest this
     * class writes.
     */
    public static final String ID = "com.bumptech.glide.load.resource.bitmap.CircleCrop."+VERSION;
    public static final byte[] ID_BYTES = ID.getBytes(n7.b_2.b);

    @Override
    public void a(@NonNull MessageDigest messageDigest) {

        messageDigest.update(ID_BYTES);
    }

    @Override
    public Bitmap c(@NonNull r7.e pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {

        return h0.d(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object o) {

        return o instanceof CircleCrop;
    }

    @Override
    public int hashCode() {

        // Fixed value, matching equals, which treats every instance as equal.
        return 1101716364;
    }
}
