// Stand-in for Fabric's Kit (not served by any registry).
package io.fabric.sdk.android;

/**
 * A service that Fabric.with() starts.
 */
public abstract class Kit {
}
