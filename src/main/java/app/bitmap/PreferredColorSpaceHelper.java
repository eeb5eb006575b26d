/*
 * Sets inPreferredColorSpace on the given decode options, which is the color space the decoder is
 * asked to use.
 */
package app.bitmap;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public final class PreferredColorSpaceHelper {

    public static void setPreferredColorSpace(
            BitmapFactory.Options decodeBitmapOptions, ColorSpace colorSpace) {

        decodeBitmapOptions.inPreferredColorSpace = colorSpace;
    }
}
