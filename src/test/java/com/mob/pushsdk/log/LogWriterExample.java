/*
 * Runs the process-wide LogWriter through three log calls, waits for its thread and counts the
 * stored events. It then flushes and polls every 100 ms for up to 30 s until nextRetryDelay turns
 * negative, which the upload test treats as an emptied store. It prints counts instead of
 * asserting, so it passes even when no server answers.
 */
package com.mob.pushsdk.log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's event log as a host app uses it; the README says how to run it against the stand-in
 * log server.
 */
@RunWith(RobolectricTestRunner.class)
public class LogWriterExample {

    @Test
    public void logAndUpload() throws Exception {
        TestSupport.startHost().putString("registrationId", "example-rid").putString("channel", "mobpush").commit();

        LogWriter writer = LogWriter.getInstance();
        writer.log(1, 200, "registered");
        writer.log(2, 0, "message arrived", 35L);
        writer.log(3);
        TestSupport.drain(writer);
        LogStore store = new LogStore(null);
        int stored = store.fetchBatch().ids.size();
        System.out.println("Events stored: " + stored);

        writer.flush();
        for (int i = 0; i < 300 && store.nextRetryDelay() >= 0; i++) {
            Thread.sleep(100);
        }
        int left = store.fetchBatch().ids.size();
        System.out.println("Events uploaded: " + (stored - left) + "; left in the store: " + left);
    }
}
