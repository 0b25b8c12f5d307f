/*
 * Lets a push channel's plugin report its SDK version string.
 */
package com.mob.pushsdk.plugins;

/**
 * A push channel's plugin.
 */
public interface Plugin {

    String getSdkVersion();
}
