/*
 * Runs LogWriter's upload against an in-process HTTP server on the loopback address, whose port
 * reaches the SDK through the pushsdk.server property. The server records each request as its path
 * plus body and answers with the status field, so a test can make uploads succeed or fail. The
 * tests check a single upload of both events to /v2/bury, what a rejected upload leaves behind,
 * and that checkAck accepts only Boolean.TRUE.
 */
package com.mob.pushsdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LogWriterUploadTest {

    /**
     * Written on the server's threads and read on the test thread, hence the concurrent list and
     * the volatile status.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private volatile int status = 200;
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream body = exchange.getRequestBody()) {
                    requests.add(exchange.getRequestURI().getPath() + " " + new String(body.readAllBytes(), "UTF-8"));
                }
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("pushsdk.server", "http://localhost:" + server.getAddress().getPort());
        // Seeds the registration id that the success test expects to find in the uploaded events.
        TestSupport.startHost().putString("registrationId", "rid-1").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void flushUploadsStoredEventsAndDeletesThem() throws Exception {
        LogWriter writer = LogWriter.getInstance();
        writer.log(1, 200, "bound");
        writer.log(2);
        TestSupport.drain(writer);
        writer.flush();
        LogStore store = new LogStore(null);
        // Polls for up to 10 s until nextRetryDelay is -1, the value then asserted for an emptied
        // store.
        for (int i = 0; i < 100 && store.nextRetryDelay() >= 0; i++) {
            Thread.sleep(100);
        }

        assertEquals(-1L, store.nextRetryDelay());
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("/v2/bury "));
        // The body is a JSON object with reportTime and pushLogs, an array that holds each stored
        // event as a JSON string.
        JSONObject params = new JSONObject(requests.get(0).substring("/v2/bury ".length()));
        assertTrue(params.getLong("reportTime") > 0);
        JSONArray pushLogs = params.getJSONArray("pushLogs");
        assertEquals(2, pushLogs.length());
        assertEquals("bound", new JSONObject(pushLogs.getString(0)).getString("msg"));
        assertEquals("rid-1", new JSONObject(pushLogs.getString(1)).getString("registrationId"));
    }

    /**
     * A rejected upload keeps the events; the backoff doubles from 30 s up to 30 min and only an
     * acknowledgement clears it. A stale acknowledgement deletes nothing.
     */
    @Test
    public void failedUploadKeepsEventsAndBacksOffUntilAcknowledged() throws Exception {
        status = 500;
        // A writer of its own, as the process-wide one may already serve another test's folder.
        LogWriter writer = new LogWriter();
        writer.log(1);
        writer.log(2);
        TestSupport.drain(writer);
        writer.flush();
        LogStore store = new LogStore(null);
        // Here polling stops once the delay turns positive, that is, once the failed upload has
        // set a backoff.
        for (int i = 0; i < 100 && store.nextRetryDelay() <= 0; i++) {
            Thread.sleep(100);
        }

        assertEquals(1, requests.size());
        assertBackoff(30_000L, store.nextRetryDelay());
        LogStore.PendingBatch kept = store.fetchBatch();
        assertEquals(2, kept.ids.size());
        store.recordFailure();
        assertBackoff(60_000L, store.nextRetryDelay());
        // Five more failures make seven: 30 s × 2^6 = 1920 s, or 32 min, which the cap holds at 30
        // min.
        for (int i = 0; i < 5; i++) {
            store.recordFailure();
        }
        assertBackoff(30 * 60_000L, store.nextRetryDelay());

        LogStore.PendingBatch stale = new LogStore.PendingBatch();
        stale.ids.add(kept.ids.get(0));
        // One past the last kept id, which no row has, because the store holds only these two
        // rows.
        stale.ids.add(kept.ids.get(1) + 1);
        try {
            store.acknowledge(stale);
            fail("A missing row must fail the acknowledgement");
        } catch (IOException expected) {
        }
        assertEquals(kept.ids, store.fetchBatch().ids);
        assertBackoff(30 * 60_000L, store.nextRetryDelay());

        LogStore.PendingBatch first = new LogStore.PendingBatch();
        first.ids.add(kept.ids.get(0));
        store.acknowledge(first);
        // Acknowledging a real row resets the backoff to 0, so a retry is due at once while one
        // event is still stored.
        assertEquals(0L, store.nextRetryDelay());
    }

    @Test
    public void checkAckPassesBooleanTrueAlone() throws IOException {
        // Boolean.TRUE is what Requester returns for a 200 answer; FALSE, null and the string
        // "true" must all throw IOException.
        LogWriter.checkAck(Boolean.TRUE);
        for (Object response : new Object[]{Boolean.FALSE, null, "true"}) {
            try {
                LogWriter.checkAck(response);
                fail("Accepted " + response);
            } catch (IOException expected) {
            }
        }
    }

    private static void assertBackoff(long expected, long delay) {
        // The window allows the delay to shrink by up to 5 s between being set and being read.
        assertTrue("backoff " + delay, delay > expected - 5_000L && delay <= expected);
    }
}
