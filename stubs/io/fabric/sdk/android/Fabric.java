/*
 * Stand-in for Fabric, which is not served: with keeps the kits it is given, and getKit hands one
 * out by its class.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits = new Kit[0];

    public static Fabric with(Context context, Kit... given) {
        kits = given.clone();
        return new Fabric();
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits)
            if (type.isInstance(kit))
                return type.cast(kit);
        return null;
    }
}
