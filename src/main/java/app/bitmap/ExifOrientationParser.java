/*
 * Reads the EXIF orientation tag with ExifInterface for both InputStream and ByteBuffer input,
 * while both image-type queries answer UNKNOWN for any input.
 */
package app.bitmap;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.load.ImageHeaderParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

@RequiresApi(Build.VERSION_CODES.O_MR1)
public final class ExifOrientationParser implements ImageHeaderParser {


    @NonNull
    @Override
    public ImageType a(@NonNull ByteBuffer byteBuffer) {

        return ImageType.UNKNOWN;
    }

    @Override
    public int b(@NonNull ByteBuffer byteBuffer, @NonNull r7.b_2 arrayPool) throws IOException {

        // The buffer goes through l8.a_2.g and is then read by d, so both entry points share one
        // parse.
        return d(l8.a_2.g(byteBuffer), arrayPool);
    }

    @NonNull
    @Override
    public ImageType c(@NonNull InputStream inputStream) {

        return ImageType.UNKNOWN;
    }

    @Override
    public int d(@NonNull InputStream inputStream, @NonNull r7.b_2 arrayPool) throws IOException {

        ExifInterface interface1 = new ExifInterface(inputStream);
        int orientation = interface1.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // A missing tag yields ORIENTATION_NORMAL and is returned as 1; an explicit
        // ORIENTATION_UNDEFINED (0) becomes -1; a stored 6 is returned as 6.
        return orientation != ExifInterface.ORIENTATION_UNDEFINED ? orientation : -1;
    }
}
