/*
 * Stand-in for the support library's ActivityCompat: the served support-v4 r7 predates runtime
 * permissions, so this class gives the two calls the app makes, handed on to the platform.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This needs API 23; the support library answers below it without calling the platform.
        activity.requestPermissions(permissions, requestCode);
    }
}
