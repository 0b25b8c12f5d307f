/*
 * Writes debug messages to logcat under the "PushLogPoint" tag only while enabled is set, and
 * never lets a logging or formatting error escape.
 */
package com.mob.pushsdk.log;

import android.util.Log;

import java.util.Locale;

final class PushLog {

    static volatile boolean enabled;

    static void logDebug(String message) {
        logDebug(message, null);
    }

    static void logDebug(String message, Throwable error) {
        try {
            if (enabled) {
                Log.d("PushLogPoint", "[PushLogPoint] " + message, error);
            }
        } catch (Throwable ignored) {
        }
    }

    static void logDebugFormat(String format, Object... args) {
        try {
            if (enabled) {
                // Locale.ROOT keeps formatted numbers independent of the device language.
                Log.d("PushLogPoint", "[PushLogPoint] " + String.format(Locale.ROOT, format, args));
            }
        } catch (Throwable ignored) {
        }
    }
}
