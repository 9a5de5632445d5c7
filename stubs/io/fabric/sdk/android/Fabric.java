// Stand-in for Fabric, which starts the Crashlytics kit. Nothing is started; the call is only
// written to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Fabric.with returns Fabric; this returns nothing.
 */
public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "with " + (kits != null ? kits.length : 0) + " kit(s)");
    }
}
