// Stand-in for Android's media scanner (Robolectric's own shadow never calls back): each path given
// is reported as scanned to the callback, with a Uri for that file.
package mediascanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback)
    {
        // Immediate file: Uri; Android later gives content: Uris.
        for (String path : paths) callback.onScanCompleted(path, Uri.fromFile(new File(path)));
    }
}
