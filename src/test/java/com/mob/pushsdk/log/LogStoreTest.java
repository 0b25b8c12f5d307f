/*
 * Tests LogStore's upkeep when it opens and its handling of a row it cannot decode. The database
 * file mp_log.db sits in a temporary folder and is edited directly through SQLiteDatabase to fake
 * old or corrupt rows. Each new LogStore on the folder reopens the same file, so a second
 * constructor call acts like a fresh start.
 */
package com.mob.pushsdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {

    /**
     * 1 MiB is far above what a few short events take, so the size limit never triggers except in
     * the test that sets it.
     */
    private static final long MAX_BYTES = 1024 * 1024;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startHost() {
        TestSupport.startHost();
    }

    @Test
    public void openPurgesRowsThirtyDaysOld() throws Exception {
        LogStore store = new LogStore(folder.getRoot(), MAX_BYTES, null);
        store.append("old");
        store.append("new");
        // Backdates only the oldest row by exactly thirty days; the purge is then checked through
        // a new store, so it happens when the store opens.
        execute("UPDATE log_point SET created_at=? WHERE id=(SELECT MIN(id) FROM log_point)",
                System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);

        assertEquals(Collections.singletonList("new"),
                new LogStore(folder.getRoot(), MAX_BYTES, null).fetchBatch().payloads);
    }

    @Test
    public void openDropsDatabaseAtLimit() throws Exception {
        new LogStore(folder.getRoot(), MAX_BYTES, null).append("event");
        // The limit is set to the file's current size, so the store reopened with it finds the
        // database at the limit and starts empty.
        long size = new File(folder.getRoot(), "mp_log.db").length();

        assertTrue(new LogStore(folder.getRoot(), size, null).fetchBatch().payloads.isEmpty());
    }

    @Test
    public void undecodableRowIsDeferredWhileOthersAreFetched() throws Exception {
        LogStore store = new LogStore(folder.getRoot(), MAX_BYTES, null);
        store.append("first");
        // Six raw bytes that append never wrote, so the store cannot decode this row.
        execute("INSERT INTO log_point (created_at, payload) VALUES (?, ?)",
                System.currentTimeMillis(), new byte[]{1, 2, 3, 4, 5, 6});
        store.append("second");

        LogStore.PendingBatch batch = store.fetchBatch();
        assertEquals(Arrays.asList("first", "second"), batch.payloads);
        store.acknowledge(batch);
        // The bad row is still there, due again in 5 minutes.
        long delay = store.nextRetryDelay();
        // Bounds from 290000 to 300000 ms allow up to ten seconds between deferring the row and
        // reading the delay.
        assertTrue("delay " + delay, delay > 290_000L && delay <= 300_000L);
    }

    /**
     * Opens its own connection on the store's file for each statement and closes it afterwards.
     */
    private void execute(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(folder.getRoot(), "mp_log.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }
}
