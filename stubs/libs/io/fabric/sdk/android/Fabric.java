// Stand-in for Fabric (not served by any registry): keeps the kits it was started with; nothing
// is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the given kits for the application.
 */
public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext(), kits);
        }
        return singleton;
    }
}
