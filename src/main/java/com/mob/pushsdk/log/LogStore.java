/*
 * Keeps log events as encoded envelopes in a SQLite table and hands them out in batches for
 * delivery. Every database call goes through execute, which holds the instance lock and opens the
 * database on first use. Opening wipes an oversized or half-reset database, imports legacy entries
 * once and purges entries older than 30 days. fetchBatch decodes up to 100 due rows and postpones
 * undecodable ones; acknowledge deletes delivered rows and clears the failure backoff that
 * recordFailure grows, and nextRetryDelay merges both waits. Backoff counters and migration
 * progress live in log_meta.
 */
package com.mob.pushsdk.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.AtomicFile;

import com.mob.MobSDK;
import com.mob.pushsdk.core.report.DiagnosticReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class LogStore {

    private static final int SCHEMA_VERSION = 1;
    /**
     * Default cap of 200 MiB (209715200 bytes), compared at open against the combined size of the
     * database and its -wal, -shm and -journal files.
     */
    private static final long DEFAULT_MAX_BYTES = 200L * 1024 * 1024;
    /**
     * 30 days, that is 2592000000 ms.
     */
    private static final long MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000;
    private static final long RETRY_DELAY_MS = 5 * 60 * 1000L;
    private static final long BATCH_SIZE = 100L;
    /**
     * Failure backoff starts at 30 s, doubles with each consecutive failure and stops at the 30
     * min maximum below.
     */
    private static final long BACKOFF_BASE_MS = 30 * 1000L;
    private static final long BACKOFF_MAX_MS = 30 * 60 * 1000L;

    final File directory;
    final LogEnvelopeCipher envelopeCipher;
    private long nextDecodeWarning;
    private final File dbFile;
    private final long maxBytes;
    private final String dbName;
    private final MigrationSource migrationSource;
    private LogDatabaseHelper dbHelper;
    /**
     * Set only after open completes; it stays false when open throws, so the next execute tries
     * again.
     */
    private boolean ready;

    LogStore(MigrationSource migrationSource) {
        this(null, DEFAULT_MAX_BYTES, migrationSource);
    }

    LogStore(File directory, long maxBytes, MigrationSource migrationSource) {
        // Without a directory, logs go under the app's files dir and the database uses a bare name
        // in the app's database directory; with one, the database path is absolute inside it.
        this.directory = directory != null ? directory : new File(MobSDK.getContext().getFilesDir(), "mobpush-logpoint");
        this.dbName = directory != null
                ? new File(directory, "mp_log.db").getAbsolutePath()
                : "mp_log.db";
        this.dbFile = MobSDK.getContext().getDatabasePath(this.dbName);
        this.maxBytes = maxBytes;
        this.migrationSource = migrationSource;
        this.envelopeCipher = new LogEnvelopeCipher(this.directory);
    }

    private void open() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create log directory");
        }
        // The reset marker exists only while resetDatabase runs, so finding it here means an
        // earlier reset was interrupted and must be redone.
        boolean resetRequested = new File(directory, "reset").exists();
        long databaseBytes = databaseSize();
        PushLog.logDebugFormat("[启动检查] 数据库字节=%s 上限=%s 恢复清理=%s", databaseBytes, maxBytes, resetRequested);
        if (resetRequested || databaseBytes >= maxBytes) {
            resetDatabase();
        }
        dbHelper = new LogDatabaseHelper(dbName);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            migrate(db);
            purgeExpired(db, System.currentTimeMillis());
            ready = true;
            logStats(db, "startup complete");
        } catch (Throwable e) {
            dbHelper.close();
            dbHelper = null;
            throw e;
        }
    }

    /**
     * Serializes all database work on this instance, and ready is checked under the same lock, so
     * two threads never open at once.
     */
    private synchronized <T> T execute(DbCallback<T> callback) throws IOException {
        if (!ready) {
            open();
        }
        return callback.run(dbHelper.getWritableDatabase());
    }

    /**
     * Does nothing once migration.done exists. The next legacy index is saved in the same
     * transaction as its insert, so an interrupted run resumes after the last stored entry without
     * duplicates. Null entries are skipped but still advance the index. finishMigration runs on
     * every open, marker or not.
     */
    private void migrate(SQLiteDatabase db) throws IOException {
        File markerFile = new File(directory, "migration.done");
        if (!markerFile.exists()) {
            List<String> legacyEntries = migrationSource == null ? null : migrationSource.getLegacyEntries();
            int nextIndex = Integer.parseInt(readMeta(db, "migration_index", "0"));
            if (legacyEntries != null) {
                while (nextIndex < legacyEntries.size()) {
                    String entry = legacyEntries.get(nextIndex);
                    byte[] encoded = entry == null ? null : envelopeCipher.encodeEvent(entry);
                    db.beginTransactionNonExclusive();
                    try {
                        if (encoded != null) {
                            long id = insertRecord(db, encoded);
                            PushLog.logDebugFormat("[迁移入库] 原序号=%s id=%s", nextIndex, id);
                        }
                        nextIndex++;
                        writeMeta(db, "migration_index", String.valueOf(nextIndex));
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
            // Written only after every entry is stored, so a crash before this point reruns the
            // loop from the saved index.
            writeMarker(markerFile);
        }
        if (migrationSource != null) {
            migrationSource.finishMigration();
        }
        PushLog.logDebugFormat("[迁移完成]");
    }

    private static void purgeExpired(SQLiteDatabase db, long now) {
        long cutoff = now - MAX_AGE_MS;
        // Rows created exactly at the cutoff are removed too, since the test is <=.
        int deleted = db.delete("log_point", "created_at<=?", new String[]{String.valueOf(cutoff)});
        PushLog.logDebugFormat("[过期清理] 删除=%s 截止时间=%s", deleted, cutoff);
    }

    /**
     * On a write error, failWrite discards the partial file before rethrowing; callers only test
     * whether the file exists.
     */
    private static void writeMarker(File file) throws IOException {
        AtomicFile target = new AtomicFile(file);
        FileOutputStream output = target.startWrite();
        try {
            output.write(1);
            target.finishWrite(output);
        } catch (IOException e) {
            target.failWrite(output);
            throw e;
        }
    }

    /**
     * Returns early for an empty list, so a fully decoded batch does not touch the database again;
     * otherwise all ids get the same retry_at in one transaction.
     */
    private void scheduleRetry(final List<Long> ids, final long retryAt) throws IOException {
        if (ids.isEmpty()) {
            return;
        }
        PushLog.logDebugFormat("[暂缓读取] ids=%s 下次时间=%s", ids, retryAt);
        execute(new DbCallback<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                db.beginTransactionNonExclusive();
                try {
                    ContentValues values = new ContentValues();
                    values.put("retry_at", retryAt);
                    for (Long id : ids) {
                        db.update("log_point", values, "id=?", new String[]{id.toString()});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return null;
            }
        });
    }

    private static long insertRecord(SQLiteDatabase db, byte[] record) {
        ContentValues values = new ContentValues();
        values.put("created_at", System.currentTimeMillis());
        values.put("payload", record);
        return db.insertOrThrow("log_point", null, values);
    }

    private static void logStats(SQLiteDatabase db, String action) {
        if (!PushLog.enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        // The second column counts rows still waiting (retry_at in the future); COALESCE turns the
        // empty-table NULL into 0.
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*), COALESCE(SUM(CASE WHEN retry_at>? THEN 1 ELSE 0 END),0) FROM log_point",
                new String[]{String.valueOf(now)})) {
            if (cursor.moveToFirst()) {
                long total = cursor.getLong(0);
                long pending = cursor.getLong(1);
                PushLog.logDebugFormat("%s 剩余=%s 可读取=%s 暂缓=%s",
                        action, total, total - pending, pending);
            }
        } catch (Throwable e) {
            // Statistics serve debug output only, so a failure is logged and never reaches the
            // caller.
            PushLog.logDebug("[统计失败]", e);
        }
    }

    private static String readMeta(SQLiteDatabase db, String key, String defaultValue) {
        Cursor cursor = db.query("log_meta", new String[]{"value"}, "meta_key=?",
                new String[]{key}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return defaultValue;
        } finally {
            cursor.close();
        }
    }

    private static void writeMeta(SQLiteDatabase db, String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("meta_key", key);
        contentValues.put("value", value);
        // meta_key is the primary key, so CONFLICT_REPLACE makes this insert an upsert.
        db.insertWithOnConflict("log_meta", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The reset marker is written before any file is deleted and removed after all are gone, so an
     * interrupted reset repeats on the next open. migration.done is written first so legacy
     * entries are not imported into the emptied database. A file that exists but cannot be deleted
     * aborts with the marker left in place.
     */
    private void resetDatabase() throws IOException {
        PushLog.logDebugFormat("[启动清库] 删除全部库存日志");
        writeMarker(new File(directory, "reset"));
        writeMarker(new File(directory, "migration.done"));
        for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
            File file = new File(dbFile.getPath() + suffix);
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot reset log database");
            }
        }
        File reset = new File(directory, "reset");
        if (!reset.delete()) {
            throw new IOException("Cannot finish log database reset");
        }
        DiagnosticReporter.getInstance().report("Log database reached capacity and was deleted");
    }

    private long databaseSize() {
        long total = 0;
        for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
            total += new File(dbFile.getPath() + suffix).length();
        }
        return total;
    }

    /**
     * Rows are read under the lock, but decoding runs outside it. Only rows with a due retry_at
     * are taken, lowest id first, at most 100; new rows have retry_at 0 and are due at once.
     */
    PendingBatch fetchBatch() throws IOException {
        final List<Long> ids = new ArrayList<Long>();
        final List<byte[]> encodedEvents = new ArrayList<byte[]>();
        execute(new DbCallback<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                Cursor cursor = db.query("log_point", new String[]{"id", "payload"}, "retry_at<=?",
                        new String[]{String.valueOf(System.currentTimeMillis())},
                        null, null, "id ASC", String.valueOf(BATCH_SIZE));
                try {
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getLong(0));
                        encodedEvents.add(cursor.getBlob(1));
                    }
                } finally {
                    cursor.close();
                }
                return null;
            }
        });
        PendingBatch batch = new PendingBatch();
        final List<Long> retryIds = new ArrayList<Long>();
        for (int index = 0; index < encodedEvents.size(); index++) {
            try {
                String event = envelopeCipher.decodeEnvelope(encodedEvents.get(index));
                batch.ids.add(ids.get(index));
                batch.payloads.add(event);
            } catch (Throwable e) {
                retryIds.add(ids.get(index));
                PushLog.logDebug("[解码失败] 数据保留，5分钟后重试 id=" + ids.get(index), e);
                long now = SystemClock.elapsedRealtime();
                if (now >= nextDecodeWarning) {
                    nextDecodeWarning = now + 60_000L;
                    DiagnosticReporter.getInstance()
                            .report("Cannot decode one log; other records remain reportable");
                }
            }
        }
        scheduleRetry(retryIds, System.currentTimeMillis() + RETRY_DELAY_MS);
        PushLog.logDebugFormat("[读取完成] 数量=%s ids=%s 暂缓ids=%s", batch.ids.size(), batch.ids, retryIds);
        return batch;
    }

    /**
     * All deletes and the backoff reset share one transaction: if any id fails to delete exactly
     * one row, the exception skips setTransactionSuccessful and every delete in this call is
     * rolled back.
     */
    void acknowledge(final PendingBatch batch) throws IOException {
        execute(new DbCallback<Void>() {
            @Override
            public Void run(SQLiteDatabase db) throws IOException {
                db.beginTransactionNonExclusive();
                try {
                    for (Long id : batch.ids) {
                        if (db.delete("log_point", "id=?", new String[]{id.toString()}) != 1) {
                            throw new IOException("Log record missing before acknowledgement");
                        }
                    }
                    writeMeta(db, "retry_until", "0");
                    writeMeta(db, "failures", "0");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (PushLog.enabled) {
                    logStats(db, "[删除完成] ids=" + batch.ids + " 删除=" + batch.ids.size());
                }
                return null;
            }
        });
    }

    void append(String entry) throws IOException {
        // Encoding, which may create and persist a key, runs before the database lock is taken.
        final byte[] encoded = envelopeCipher.encodeEvent(entry);
        execute(new DbCallback<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                long id = insertRecord(db, encoded);
                if (PushLog.enabled) {
                    logStats(db, "[入库成功] id=" + id + " bytes=" + encoded.length
                            + " mode=" + (encoded[4] == 1 ? "encrypted" : "plain"));
                }
                return null;
            }
        });
    }

    void recordFailure() throws IOException {
        execute(new DbCallback<Void>() {
            @Override
            public Void run(SQLiteDatabase db) {
                // Capping failures at 10 keeps the shift below at most 30 s << 9.
                int failures = Math.min(10, Integer.parseInt(readMeta(db, "failures", "0")) + 1);
                // Delays run 30 s, 60 s, 120 s and so on; at 7 failures, 30 s << 6 is 1920000 ms,
                // which the cap cuts to 1800000 ms.
                long delay = Math.min(BACKOFF_MAX_MS, BACKOFF_BASE_MS << (failures - 1));
                db.beginTransactionNonExclusive();
                try {
                    writeMeta(db, "failures", String.valueOf(failures));
                    writeMeta(db, "retry_until", String.valueOf(System.currentTimeMillis() + delay));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                PushLog.logDebugFormat("[重试安排] 连续失败=%s 等待毫秒=%s 数据已保留",
                        failures, delay);
                return null;
            }
        });
    }

    /**
     * Returns -1 when the table is empty, even while a failure backoff is active. Otherwise it
     * returns the larger of the remaining backoff (at most 30 min) and the wait until the earliest
     * retry_at (at most 5 min), neither below 0. Example: a backoff ending in 90 s and a row
     * already due give 90000.
     */
    long nextRetryDelay() throws IOException {
        return execute(new DbCallback<Long>() {
            @Override
            public Long run(SQLiteDatabase db) {
                long now = System.currentTimeMillis();
                long retryUntil = Long.parseLong(readMeta(db, "retry_until", "0"));
                long delay = Math.min(BACKOFF_MAX_MS, Math.max(0, retryUntil - now));
                Cursor cursor = db.rawQuery("SELECT retry_at FROM log_point ORDER BY retry_at ASC LIMIT 1", null);
                try {
                    if (cursor.moveToFirst()) {
                        delay = Math.max(delay, Math.min(RETRY_DELAY_MS, Math.max(0, cursor.getLong(0) - now)));
                    } else {
                        return -1L;
                    }
                } finally {
                    cursor.close();
                }
                return delay;
            }
        });
    }

    private interface DbCallback<T> {
        T run(SQLiteDatabase db) throws IOException;
    }

    interface MigrationSource {
        List<String> getLegacyEntries();

        void finishMigration();
    }

    /**
     * ids and payloads are parallel lists, with index i of each referring to the same row;
     * acknowledge deletes exactly the listed ids.
     */
    static final class PendingBatch {
        final List<Long> ids = new ArrayList<Long>();
        final List<String> payloads = new ArrayList<String>();
    }

    private static final class LogDatabaseHelper extends SQLiteOpenHelper {

        LogDatabaseHelper(String path) {
            super(MobSDK.getContext(), path, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // retry_at defaults to 0, so a new row is due immediately; the two indexes serve the
            // retry_at filter and the created_at purge.
            db.execSQL("CREATE TABLE log_point (id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER NOT NULL, payload BLOB NOT NULL, retry_at INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE INDEX idx_log_retry ON log_point(retry_at)");
            db.execSQL("CREATE INDEX idx_log_created ON log_point(created_at)");
            db.execSQL("CREATE TABLE log_meta (meta_key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only schema version 1 exists, so any upgrade request fails loudly.
            throw new IllegalStateException("Unexpected log schema upgrade");
        }
    }
}
