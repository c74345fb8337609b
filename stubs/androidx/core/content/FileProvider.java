// Stand-in for androidx.core's FileProvider (Maven Central does not serve androidx.core): it hands
// out the content:// URI under which the provider's authority shares a file.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;
import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Reads no paths config and never throws, unlike androidx.
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(file.getParentFile().getName()).appendPath(file.getName()).build();
    }
}
