/*
 * Asks a list of ImageHeaderParser objects, in list order, for an image's orientation or type. The
 * input can come from a ParcelFileDescriptorRewinder, an InputStream or a ByteBuffer. Each public
 * entry point wraps its source in a g_2 or h_2 callback that runs one parser and then restores
 * shared state in a finally block. It hands that callback to d (orientation) or h (type), which
 * stop at the first answer other than -1 or UNKNOWN. A null stream or buffer returns -1 or UNKNOWN
 * without calling any parser.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import r7.b_2;

/**
 * Reads orientation and type with a list of {@link ImageHeaderParser}s, returning the first known
 * result.
 */
public final class a_2 {
  // Mark limit for streams that are read by several parsers in turn.
  public static final int a = 5 * 1024 * 1024;

  /**
   * Each parser gets its own buffered stream over a FileInputStream built from
   * rewinder.c().getFileDescriptor(). rewinder.c() is called again in the finally block after that
   * parser finishes, before d moves on to the next one.
   */
  @RequiresApi(21)
  public static int a(@NonNull List<ImageHeaderParser> parsers,
      @NonNull final ParcelFileDescriptorRewinder rewinder,
      @NonNull final b_2 byteArrayPool) throws IOException {
    return d(parsers, new g_2() {
      @Override
      public int a(ImageHeaderParser parser) throws IOException {
        // Starts as null so the finally block can tell whether construction failed before a stream
        // existed. In that case release() is skipped but rewinder.c() still runs.
        RecyclableBufferedInputStream is = null;
        try {
          is = new RecyclableBufferedInputStream(
              new FileInputStream(rewinder.c().getFileDescriptor()),
              byteArrayPool);
          return parser.d(is, byteArrayPool);
        } finally {
          if (is != null) {
            // Runs whether the parser returned a value or threw.
            is.release();
          }
          rewinder.c();
        }
      }
    });
  }

  public static int b(@NonNull List<ImageHeaderParser> parsers,
      @Nullable final InputStream is, @NonNull final b_2 byteArrayPool) throws IOException {
    if (is == null) {
      return -1;
    }

    final InputStream markableIs;
    // Streams that support mark are used as they are. Any other stream is wrapped in a
    // RecyclableBufferedInputStream backed by the pool, so that mark and reset are available.
    if (is.markSupported()) {
      markableIs = is;
    } else {
      markableIs = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // Marking once before the loop lets every parser's reset return to this same position. The
    // limit a is 5 * 1024 * 1024 = 5,242,880 bytes. Under the InputStream contract, reset may
    // throw IOException if a parser reads past it, and that exception ends the search.
    markableIs.mark(a);

    return d(parsers, new g_2() {
      @Override
      public int a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.d(markableIs, byteArrayPool);
        } finally {
          // Placed in finally so the next parser starts at the mark even when this parser threw.
          markableIs.reset();
        }
      }
    });
  }

  public static int c(@NonNull List<ImageHeaderParser> parsers,
                                   @Nullable final ByteBuffer byteBuffer,
                                   @NonNull final b_2 byteArrayPool) throws IOException {
    if (byteBuffer == null) {
      return -1;
    }

    return d(parsers, new g_2() {
      @Override
      public int a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.b(byteBuffer, byteArrayPool);
        } finally {
          // Runs on the shared buffer after every parser, whether it returned or threw, before d
          // tries the next parser.
          l8.a_2.d(byteBuffer);
        }
      }
    });
  }

  // Returns the first orientation other than -1, or -1 if no parser knows it.
  public static int d(
      @NonNull List<ImageHeaderParser> parsers, g_2 callback) throws IOException {
    // The size is read once and parsers run in list order. For example, if p1 returns -1 and p2
    // returns 6, the result is 6 and p3 is never called. An IOException from a callback stops the
    // loop and propagates. An empty list returns -1.
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      int result = callback.a(parser);
      if (result != -1) {
        return result;
      }
    }
    return -1;
  }

  /**
   * Type counterpart of a; parser.c receives only the stream, not the pool.
   */
  @NonNull
  @RequiresApi(21)
  public static ImageHeaderParser.ImageType e(@NonNull List<ImageHeaderParser> parsers,
      @NonNull final ParcelFileDescriptorRewinder rewinder,
      final @NonNull b_2 byteArrayPool) throws IOException {
    return h(parsers, new h_2() {
      @Override
      public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
        RecyclableBufferedInputStream is = null;
        try {
          is = new RecyclableBufferedInputStream(
              new FileInputStream(rewinder.c().getFileDescriptor()),
              byteArrayPool);
          return parser.c(is);
        } finally {
          if (is != null) {
            is.release();
          }
          rewinder.c();
        }
      }
    });
  }

  @NonNull
  public static ImageHeaderParser.ImageType f(@NonNull List<ImageHeaderParser> parsers,
      @Nullable final InputStream is,
      @NonNull final b_2 byteArrayPool)  throws IOException {
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    final InputStream markableIs;
    if (is.markSupported()) {
      markableIs = is;
    } else {
      markableIs = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // Uses the same mark limit and per-parser reset as the orientation path in b.
    markableIs.mark(a);

    return h(parsers, new h_2() {
      @Override
      public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.c(markableIs);
        } finally {
          markableIs.reset();
        }
      }
    });
  }

  /**
   * Takes no pool because parser.a receives only the buffer.
   */
  @NonNull
  public static ImageHeaderParser.ImageType g(@NonNull List<ImageHeaderParser> parsers,
                                  @Nullable final ByteBuffer byteBuffer)  throws IOException {
    if (byteBuffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    return h(parsers, new h_2() {
      @Override
      public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.a(byteBuffer);
        } finally {
          l8.a_2.d(byteBuffer);
        }
      }
    });
  }

  // Returns the first type other than UNKNOWN, or UNKNOWN if no parser knows it.
  @NonNull
  public static ImageHeaderParser.ImageType h(@NonNull List<ImageHeaderParser> parsers,
      h_2 callback) throws IOException {
    // Same scan as d, with UNKNOWN as the "not known" value; an empty list yields UNKNOWN.
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      ImageHeaderParser.ImageType result = callback.a(parser);
      if (result != ImageHeaderParser.ImageType.UNKNOWN) {
        return result;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }

  /**
   * Runs one parser against a captured source and returns its orientation, or -1 when unknown.
   */
  public interface g_2 {
    int a(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Runs one parser against a captured source and returns its type, or UNKNOWN.
   */
  public interface h_2 {
    ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
  }
}
