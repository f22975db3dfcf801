// Stand-in for the Fabric crash-reporting service, not the real library: there is no service to
// start, so with() does nothing; the kits log to logcat themselves.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
