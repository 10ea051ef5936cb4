/*
 * Asks an ordered list of image header parsers for an image's orientation or image type, returning
 * the first answer that isn't the unknown value, -1 or UNKNOWN. The source can be a rewindable
 * file descriptor, an input stream or a byte buffer. Each public method wraps it in a small
 * reader: the descriptor is rewound and reopened for every parser, the stream is marked once and
 * reset after each parser, and the buffer is handed over as is. Two private loops apply the
 * first-answer rule to those readers.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public final class ImageHeaderParserUtils {

  public static int getOrientation(
      final List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder imageReader,
      final ArrayPool byteArrayPool)
      throws IOException {
    // Each parser gets a new buffered stream over the descriptor, rewound to offset 0 first.
    int orientation = getOrientationInternal(parsers, new OrientationReader() {
      @Override
      public int getOrientation(ImageHeaderParser parser) throws IOException {
        int result;
        InputStream is = null;
        try {
          is = new RecyclableBufferedInputStream(
              new FileInputStream(imageReader.rewindAndGet().getFileDescriptor()),
              byteArrayPool);
          result = parser.getOrientation(is, byteArrayPool);
        } finally {
          if (is != null) {
            try {
              // A close error is dropped, so a result the parser already produced is still
              // returned.
              is.close();
            } catch (IOException ignored) {
              ;
            }
          }
          // Rewound again so the next parser, or the caller, starts at offset 0.
          imageReader.rewindAndGet();
        }
        return result;
      }
    });
    return orientation;
  }

  public static int getOrientation(
      final List<ImageHeaderParser> parsers,
      InputStream is,
      final ArrayPool byteArrayPool)
      throws IOException {
    // A null stream yields -1 without asking any parser.
    if (is == null) {
      return -1;
    }
    // Streams without mark support are wrapped in a pooled buffered stream so reset below works.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // The stream is reset to this mark after each parser.
    is.mark(5242880);
    final InputStream markable = is;
    return getOrientationInternal(
        parsers,
        new OrientationReader() {
          @Override
          public int getOrientation(ImageHeaderParser parser) throws IOException {
            int result;
            try {
              result = parser.getOrientation(markable, byteArrayPool);
            } finally {
              // Reset runs even after a -1 answer, so the next parser reads from the mark; a
              // thrown error still ends the search.
              markable.reset();
            }

            return result;
          }
        });
  }

  /**
   * Stops at the first answer other than -1: answers -1 and 6 from two parsers give 6, and a third
   * parser is never asked; an empty list gives -1.
   */
  private static int getOrientationInternal(List<ImageHeaderParser> parsers, OrientationReader intParserCallback) throws IOException {
    int size = parsers.size();

    for(int i = 0; i < size; ++i) {
      int parsed = intParserCallback.getOrientation(parsers.get(i));
      if (parsed != -1) {
        return parsed;
      }
    }

    return -1;
  }

  public static ImageHeaderParser.ImageType getType(
      final List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder imageReader,
      final ArrayPool byteArrayPool)
      throws IOException {
    // Same per-parser reopen and rewind as the orientation variant, but reading the type.
    ImageHeaderParser.ImageType type = getTypeInternal(parsers, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
        ImageHeaderParser.ImageType parsedType;
        InputStream is = null;
        try {
          is = new RecyclableBufferedInputStream(
              new FileInputStream(imageReader.rewindAndGet().getFileDescriptor()),
              byteArrayPool);
          parsedType = parser.getType(is);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException ignored) {
              ;
            }
          }

          imageReader.rewindAndGet();
        }

        return parsedType;
      }
    });
    return type;
  }

  public static ImageHeaderParser.ImageType getType(
      final List<ImageHeaderParser> parsers,
      InputStream is,
      final ArrayPool byteArrayPool)
      throws IOException {
    // A null stream yields UNKNOWN without asking any parser.
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }
    // The stream is reset to this mark after each parser.
    is.mark(5242880);
    final InputStream markable = is;
    return getTypeInternal(
        parsers,
        new TypeReader() {
          @Override
          public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
            ImageHeaderParser.ImageType parsedType;
            try {
              parsedType = parser.getType(markable);
            } finally {
              markable.reset();
            }

            return parsedType;
          }
        });
  }

  /**
   * The same buffer goes to every parser, with no rewind or reset between them; a null buffer
   * gives UNKNOWN.
   */
  public static ImageHeaderParser.ImageType getType(final List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
    ImageHeaderParser.ImageType type;
    if (buffer == null) {
      type = ImageHeaderParser.ImageType.UNKNOWN;
    } else {
      type = getTypeInternal(parsers, new TypeReader() {
        @Override
        public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
          return parser.getType(buffer);
        }
      });
    }

    return type;
  }

  /**
   * Returns the first type other than UNKNOWN; UNKNOWN when every parser answers so or the list is
   * empty.
   */
  private static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> parsers, TypeReader typeParserCallback) throws IOException {
    int size = parsers.size();

    for(int i = 0; i < size; ++i) {
      ImageHeaderParser.ImageType type = typeParserCallback.getType(parsers.get(i));
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }

    return ImageHeaderParser.ImageType.UNKNOWN;
  }

  /**
   * Lets the orientation loop run over any source; each variant supplies how one parser reads it.
   */
  private interface OrientationReader {
    int getOrientation(ImageHeaderParser parser) throws IOException;
  }

  private interface TypeReader {
    ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
  }
}
