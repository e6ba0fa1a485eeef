/*
 * Stand-in for Fabric, which is not served: a kit that Fabric.with keeps.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
