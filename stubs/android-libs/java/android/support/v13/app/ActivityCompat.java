// A small stand-in for support-v13's ActivityCompat, a library not served by any registry:
// only what the app calls, handed on to the served android.support.v4.app.ActivityCompat.
package android.support.v13.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
