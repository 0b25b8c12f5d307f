/*
 * Reads the SDK's cached push values from the private mobpush_cache SharedPreferences, which are
 * opened through MobSDK's context on every call, so MobSDK must be initialized first. Each string
 * getter returns null when its key is absent. getPendingLogs turns the stored JSON array text into
 * a list of strings, and clearLegacyEntries removes that key so that the same entries are not
 * offered again.
 */
package com.mob.pushsdk.pushcache;

import android.content.Context;
import android.content.SharedPreferences;

import com.mob.MobSDK;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's cached push state, one key each in the "mobpush_cache" preferences. The rest of the SDK
 * writes these keys.
 */
public class PushCache {

    private static SharedPreferences preferences() {
        // Not cached in a field; each read goes back through getSharedPreferences for the same
        // file name.
        return MobSDK.getContext().getSharedPreferences("mobpush_cache", Context.MODE_PRIVATE);
    }

    public static String getRegistrationId() {
        return preferences().getString("registrationId", null);
    }

    public static String getChannel() {
        return preferences().getString("channel", null);
    }

    public static String getChannelUser() {
        return preferences().getString("channelUser", null);
    }

    public static String getDeviceToken() {
        return preferences().getString("deviceToken", null);
    }

    public static String getCachedDeviceToken() {
        return preferences().getString("cachedDeviceToken", null);
    }

    public static String getFcmToken() {
        return preferences().getString("fcmToken", null);
    }

    /**
     * A JSON object of channel to token.
     */
    public static String getChannelTokens() {
        return preferences().getString("channelTokens", null);
    }

    /**
     * The legacy log entries still waiting to be reported, kept as a JSON array; null when there
     * are none or they cannot be read.
     */
    public static List<String> getPendingLogs() {
        String value = preferences().getString("pendingLogs", null);
        // A missing key gives null rather than an empty list, so callers must check for null.
        if (value == null) {
            return null;
        }
        try {
            // Text that is not a JSON array, such as "{}", throws JSONException and also gives
            // null; an empty array "[]" gives an empty list, not null.
            JSONArray array = new JSONArray(value);
            List<String> entries = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); i++) {
                entries.add(array.getString(i));
            }
            return entries;
        } catch (JSONException e) {
            // Entries that cannot be read cannot be imported either.
            return null;
        }
    }

    public static void clearLegacyEntries() {
        // commit writes synchronously before returning, so a getPendingLogs call right after it
        // returns null.
        preferences().edit().remove("pendingLogs").commit();
    }
}
