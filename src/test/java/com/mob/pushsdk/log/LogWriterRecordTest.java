/*
 * Checks what LogWriter.log puts into each stored event: identity values read from PushCache, the
 * arguments passed and the network type. The first test also checks that a post map's values
 * override cached ones, that the stored rows are encrypted, and that nothing is stored while
 * MobSDK's forbidden flag is set. The second checks that cachedDeviceToken fills devicetoken when
 * deviceToken is absent.
 */
package com.mob.pushsdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mob.MobSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogWriterRecordTest {

    @Test
    public void logStoresEncryptedEventsUnlessForbidden() throws Exception {
        TestSupport.startHost().putString("registrationId", "rid-1").putString("channel", "HUAWEI")
                .putString("deviceToken", "token-1").commit();
        Map<String, Object> extraMap = new HashMap<String, Object>();
        extraMap.put("step", "bind");
        Map<String, Object> postMap = new HashMap<String, Object>();
        postMap.put("channel", "custom");
        LogWriter writer = LogWriter.getInstance();
        // Arguments are type, code, message, cost time, post map and extra map, as the assertions
        // below read them back.
        writer.log(1, 200, "bound", 15L, null, extraMap);
        writer.log(2, 500, "failed", 0L, postMap, null);
        TestSupport.drain(writer);

        LogStore store = new LogStore(null);
        LogStore.PendingBatch batch = store.fetchBatch();
        assertEquals(2, batch.payloads.size());
        JSONObject first = new JSONObject(batch.payloads.get(0));
        assertEquals("rid-1", first.getString("registrationId"));
        // The cached value HUAWEI comes back lower-cased.
        assertEquals("huawei", first.getString("channel"));
        // The event key is devicetoken, unlike the preference key deviceToken.
        assertEquals("token-1", first.getString("devicetoken"));
        assertEquals(1, first.getInt("type"));
        assertEquals(200, first.getInt("code"));
        assertEquals("bound", first.getString("msg"));
        assertEquals(15L, first.getLong("costTime"));
        assertEquals("bind", first.getJSONObject("extraMap").getString("step"));
        assertFalse(first.getString("netWorkType").isEmpty());
        JSONObject second = new JSONObject(batch.payloads.get(1));
        assertEquals(2, second.getInt("type"));
        // The post map's channel replaces the cached one.
        assertEquals("custom", second.getString("channel"));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("mp_log.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT payload FROM log_point", null)) {
            while (cursor.moveToNext()) {
                byte[] stored = cursor.getBlob(0);
                // A 1 at byte 4 marks encryption, and ISO-8859-1 maps each byte to one char, so
                // rid-1 can only be found if its bytes were stored in clear.
                assertEquals(1, stored[4]);
                assertFalse(new String(stored, "ISO-8859-1").contains("rid-1"));
            }
        } finally {
            db.close();
        }

        MobSDK.setForb(true);
        try {
            // While forbidden, log(3) must add no row, so the ids stay those of the first batch;
            // the finally resets the flag for later tests.
            writer.log(3);
            TestSupport.drain(writer);
        } finally {
            MobSDK.setForb(false);
        }
        assertEquals(batch.ids, store.fetchBatch().ids);
    }

    @Test
    public void cachedDeviceTokenKeepsTheEventsChannel() throws Exception {
        TestSupport.startHost().putString("channel", "HUAWEI").putString("cachedDeviceToken", "cached-1")
                .commit();
        LogWriter writer = new LogWriter();
        writer.log(1);
        TestSupport.drain(writer);

        JSONObject event = new JSONObject(new LogStore(null).fetchBatch().payloads.get(0));
        assertEquals("cached-1", event.getString("devicetoken"));
        assertEquals("huawei", event.getString("channel"));
    }
}
