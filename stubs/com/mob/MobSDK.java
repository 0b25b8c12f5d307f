package com.mob;

import android.content.Context;

/**
 * Stand-in for the maker's common library entry point (not this project's code): it keeps the
 * host's application context and the SDK's forbidden flag.
 */
public class MobSDK {

    private static volatile Context context;
    private static volatile boolean forbidden;

    public static void init(Context context) {
        MobSDK.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Whether the SDK is forbidden: false unless a test sets it.
     */
    public static boolean isForb() {
        return forbidden;
    }

    public static void setForb(boolean value) {
        forbidden = value;
    }
}
