/*
 * Gives the log tests one way to start the SDK on Robolectric's application and to wait for
 * LogWriter's background work. drain reads LogWriter's private ExecutorService field named writer
 * by reflection. It waits for an empty task and returns after earlier work only if that executor
 * runs tasks in the order they were submitted.
 */
package com.mob.pushsdk.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.mob.MobSDK;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: the host's start, PushCache's preferences and waiting for LogWriter.
 */
final class TestSupport {

    /**
     * Starts the SDK as a host app does and returns an editor of PushCache's preferences file.
     */
    static SharedPreferences.Editor startHost() {
        Context context = RuntimeEnvironment.getApplication();
        MobSDK.init(context);
        // startHost itself writes nothing; callers must commit the editor it returns.
        return context.getSharedPreferences("mobpush_cache", Context.MODE_PRIVATE).edit();
    }

    /**
     * Returns once every event logged so far has been handled on the writer thread.
     */
    static void drain(LogWriter writer) throws Exception {
        // The 20-second bound turns a stuck writer into a TimeoutException instead of a hung test.
        Field field = LogWriter.class.getDeclaredField("writer");
        field.setAccessible(true);
        ((ExecutorService) field.get(writer)).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(20, TimeUnit.SECONDS);
    }
}
