/*
 * Checks that the first LogWriter use imports the legacy pendingLogs entries from PushCache into
 * the store ahead of new events and then clears that key. The expected store holds exactly the two
 * legacy payloads in their original order, followed by event type 9.
 */
package com.mob.pushsdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mob.pushsdk.pushcache.PushCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogWriterMigrationTest {

    @Test
    public void firstOpenImportsLegacyLogsOnceAndClearsThem() throws Exception {
        final List<String> legacy = Arrays.asList("{\"type\":7}", "{\"type\":8}");
        TestSupport.startHost().putString("pendingLogs", new JSONArray(legacy).toString()).commit();
        LogWriter writer = LogWriter.getInstance();
        writer.log(9);
        TestSupport.drain(writer);

        // Null here shows that the key was removed, since getPendingLogs gives null only for a
        // missing or unreadable key.
        assertNull(PushCache.getPendingLogs());
        // A later open, offered the same entries again, imports nothing twice.
        LogStore reopened = new LogStore(new LogStore.MigrationSource() {
            @Override
            public List<String> getLegacyEntries() {
                return legacy;
            }

            @Override
            public void finishMigration() {
            }
        });
        List<String> payloads = reopened.fetchBatch().payloads;
        assertEquals(3, payloads.size());
        assertEquals(legacy, payloads.subList(0, 2));
        assertEquals(9, new JSONObject(payloads.get(2)).getInt("type"));
    }
}
