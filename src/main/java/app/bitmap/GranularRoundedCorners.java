/*
 * Holds four corner radii, listed clockwise from top-left, and passes them with the pool and
 * bitmap to h0.p; the target width and height are not forwarded. The digest, equality and hash all
 * read the same four fields in the same order.
 */
package app.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import app.bitmap.h0;
import app.bitmap.i;

/**
 * A transformation that rounds the corners of an {@link android.graphics.Bitmap} by varying
 * amounts.
 */
public final class GranularRoundedCorners extends i {
    public static final String ID =
            "com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners";

    public static final byte[] ID_BYTES = ID.getBytes(n7.b_2.b);

    public final float topLeft;
    public final float topRight;
    public final float bottomRight;
    public final float bottomLeft;

    public GranularRoundedCorners(
            float topLeft, float topRight, float bottomRight, float bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }

    @Override
    public void a(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);

        // Sixteen bytes are four 4-byte floats, written big-endian (the ByteBuffer default) as
        // topLeft, topRight, bottomRight, bottomLeft; radii (8, 8, 0, 0) thus add 16 bytes after
        // the ID bytes, and reordering the puts would change the digest for the same radii.
        byte[] radiusData =
                ByteBuffer.allocate(16)
                        .putFloat(topLeft)
                        .putFloat(topRight)
                        .putFloat(bottomRight)
                        .putFloat(bottomLeft)
                        .array();
        messageDigest.update(radiusData);
    }

    @Override
    public Bitmap c(
            @NonNull r7.e pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return h0.p(
                pool, toTransform, topLeft, topRight, bottomRight, bottomLeft);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GranularRoundedCorners) {
            GranularRoundedCorners that = (GranularRoundedCorners) o;
            return topLeft == that.topLeft
                    && topRight == that.topRight
                    && bottomRight == that.bottomRight
                    && bottomLeft == that.bottomLeft;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from topLeft combined with a fixed seed and folds in the other three radii one at
        // a time, in the same order as the digest.
        int hash = l8.n_2.p(-2013597734, l8.n_2.m(topLeft));
        hash = l8.n_2.n(topRight, hash);
        hash = l8.n_2.n(bottomRight, hash);
        hash = l8.n_2.n(bottomLeft, hash);
        return hash;
    }
}
