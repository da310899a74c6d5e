// Stand-in for the Android IDE's (AIDE) debug log reader, which no package registry serves.
// The real one forwards the app's logcat to the IDE; here there is no IDE, so it does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String ideePackage) {
    }
}
