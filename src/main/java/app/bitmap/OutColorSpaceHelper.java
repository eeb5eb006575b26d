/*
 * Writes the given ColorSpace into the outColorSpace field of the supplied BitmapFactory.Options
 * in place.
 */
package app.bitmap;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public final class OutColorSpaceHelper {

    public static void setOutColorSpace(
            BitmapFactory.Options options, ColorSpace outColorSpace) {

        options.outColorSpace = outColorSpace;
    }
}
