/*
 * Stores the current plugin in one process-wide instance; it starts null, which
 * PluginUtils.isPluginAvailable treats as no plugin.
 */
package com.mob.pushsdk.plugins;

/**
 * Holds the plugin of the push channel in use, which that channel hands in through setCurrent.
 */
public class PluginManager {

    private static final PluginManager INSTANCE = new PluginManager();

    /**
     * volatile, so a plugin set on one thread is seen by readers on other threads.
     */
    private volatile Plugin current;

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public Plugin getCurrent() {
        return current;
    }

    public void setCurrent(Plugin plugin) {
        current = plugin;
    }
}
