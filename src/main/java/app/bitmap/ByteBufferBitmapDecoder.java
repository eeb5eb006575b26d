/*
 * Turns a ByteBuffer into a q7.j_2<Bitmap> by wrapping it with ImageDecoder.createSource and
 * passing that source, the requested size and the options on to a g_2 instance.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.bitmap.g_2;

@RequiresApi(api = Build.VERSION_CODES.P)
public final class ByteBufferBitmapDecoder implements n7.f_2<ByteBuffer, Bitmap> {

    public final g_2 bitmapDecoder = new g_2();

    @Override
    public q7.j_2<Bitmap> a(@NonNull ByteBuffer source, int width, int height, @NonNull n7.e options) throws IOException {
        return bitmapDecoder.a(ImageDecoder.createSource(source), width, height, options);
    }

    @Override
    public boolean b(@NonNull ByteBuffer source, @NonNull n7.e options) throws IOException {
        // Returns true for every buffer and options, without reading the buffer.
        return true;
    }
}
