/*
 * Sends SDK problems to Android's log as warnings under the tag PushDiagnostic, through one shared
 * instance.
 */
package com.mob.pushsdk.core.report;

import android.util.Log;

import java.util.Locale;

/**
 * Reports SDK problems as warnings. Like PushLog, it never throws to the caller.
 */
public class DiagnosticReporter {

    private static final DiagnosticReporter INSTANCE = new DiagnosticReporter();

    public static DiagnosticReporter getInstance() {
        return INSTANCE;
    }

    public void report(String message, Object... args) {
        try {
            // With no args, the message is logged as written, so a lone % in it cannot make
            // String.format throw.
            Log.w("PushDiagnostic", args.length == 0 ? message : String.format(Locale.ROOT, message, args));
        } catch (Throwable ignored) {
        }
    }

    public void reportException(Throwable error) {
        try {
            Log.w("PushDiagnostic", "Unexpected exception", error);
        } catch (Throwable ignored) {
        }
    }
}
