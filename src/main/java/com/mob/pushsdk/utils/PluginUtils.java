/*
 * Counts a plugin as available whenever the reference is non-null.
 */
package com.mob.pushsdk.utils;

import com.mob.pushsdk.plugins.Plugin;

public class PluginUtils {

    public static boolean isPluginAvailable(Plugin plugin) {
        return plugin != null;
    }
}
