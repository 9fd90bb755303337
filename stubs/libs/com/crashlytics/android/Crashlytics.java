// Stand-in for Crashlytics (not served by any registry): a kit that reports nothing anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The crash-reporting kit passed to Fabric.with().
 */
public class Crashlytics extends Kit {
}
