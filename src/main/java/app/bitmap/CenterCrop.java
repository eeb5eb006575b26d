/*
 * Subclass of i that feeds its fixed ID bytes to the digest and passes the bitmap step to h0.b
 * with the pool and target size; equals treats all instances alike.
 */
package app.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import app.bitmap.h0;
import app.bitmap.i;

public class CenterCrop extends i {
    public static final String ID = "com.bumptech.glide.load.resource.bitmap.CenterCrop";
    /**
     * Encoded once with the charset n7.b_2.b, so each digest call writes the same bytes.
     */
    public static final byte[] ID_BYTES = ID.getBytes(n7.b_2.b);

    @Override
    public void a(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    public Bitmap c(@NonNull r7.e pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return h0.b(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CenterCrop;
    }

    @Override
    public int hashCode() {
        // Fixed value, matching equals, which treats every instance as equal.
        return -599754482;
    }
}
