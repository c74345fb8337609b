// Stand-in for androidx.exifinterface's ExifInterface (not on Maven Central), which Glide's jar uses
// to read an image's orientation: the framework's ExifInterface does that work.
package androidx.exifinterface.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Offers only this constructor and getAttributeInt out of androidx's many methods.
 */
public class ExifInterface {
    private final android.media.ExifInterface exif;

    public ExifInterface(InputStream in) throws IOException {
        exif = new android.media.ExifInterface(in);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
