/*
 * Provides the SDK's HTTP path: callers build a parameter map with createParams and a full address
 * with buildUrl, then send both through the one shared Requester. buildUrl reads the property on
 * every call, so changing it between requests, as the tests do, redirects later posts. Hashon
 * turns the map into the JSON body that Requester writes.
 */
package com.mob.pushsdk.core.net;

import com.mob.tools.utils.Hashon;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Request parameters and the requester that posts them to the push server, whose base address is
 * the system property pushsdk.server (for example http://localhost:8765).
 */
public class RequestParams {

    /**
     * Shared by every caller; Requester has no fields, so concurrent requests share no state.
     */
    private static final Requester REQUESTER = new Requester();

    public static HashMap<String, Object> createParams() {
        return new HashMap<String, Object>();
    }

    public static String buildUrl(String path) {
        return System.getProperty("pushsdk.server") + path;
    }

    public static Requester getRequester() {
        return REQUESTER;
    }

    public static class Requester {

        /**
         * POSTs params as one JSON object. Boolean.TRUE when the server answers 200, Boolean.FALSE
         * for any other status; an I/O error throws.
         */
        public Object requestSynchronized(HashMap<String, Object> params, String url, boolean flag)
                throws IOException {
            // The body is encoded before any connection opens, so an encoding failure leaves
            // nothing to close.
            byte[] body = new Hashon().fromHashMap(params).getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The stream is closed in the finally before the status is read, even if the write
                // fails.
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(body);
                } finally {
                    output.close();
                }
                // getResponseCode sends the request and waits for the reply; a success code other
                // than 200, such as 204, still yields false.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                // Runs even when the write or the status read throws, so no connection is left
                // open.
                connection.disconnect();
            }
        }
    }
}
