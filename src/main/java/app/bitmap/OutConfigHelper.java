/*
 * Writes the given Bitmap.Config into the supplied options' outConfig field in place.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class OutConfigHelper {

    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {

        options.outConfig = config;
    }
}
