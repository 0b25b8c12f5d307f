/*
 * Builds push log events as JSON maps, persists them through a LogStore on one writer thread, and
 * drives uploads through a LogUploadScheduler. Each log call takes its timestamp on the caller's
 * thread. The writer thread then assembles the record from cached registration, channel and token
 * values, the optional maps and the network type, and appends it with up to three attempts.
 * Uploading starts only after flush sets flushing; from then on each successful append requests an
 * upload within 10 s. Assembly, append and upload each check isAllowed, and events lost on the way
 * are counted in droppedCount.
 */
package com.mob.pushsdk.log;

import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.pushsdk.core.net.AsyncTask;
import com.mob.pushsdk.core.net.RequestParams;
import com.mob.pushsdk.core.report.DiagnosticReporter;
import com.mob.pushsdk.impl.SdkInfo;
import com.mob.pushsdk.plugins.Plugin;
import com.mob.pushsdk.plugins.PluginManager;
import com.mob.pushsdk.pushcache.PushCache;
import com.mob.pushsdk.utils.FutureUtils;
import com.mob.pushsdk.utils.ObjectUtils;
import com.mob.pushsdk.utils.PluginUtils;
import com.mob.tools.utils.DH;
import com.mob.tools.utils.Hashon;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class LogWriter {

    private final Hashon json = new Hashon();
    /**
     * Counts events lost to a failed task submission, a failed record assembly, or a failed append
     * after the last retry.
     */
    private final AtomicInteger droppedCount = new AtomicInteger();
    /**
     * One thread, so records are assembled and appended in submission order, and append retries
     * run on it 1 s later.
     */
    private final ScheduledThreadPoolExecutor writer = new ScheduledThreadPoolExecutor(
            1,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "MP-LogWrite");
                }
            }
    );

    /**
     * Set by flush and never cleared in this class; until then appended logs only accumulate in
     * the store.
     */
    private volatile boolean flushing;
    private volatile LogStore store;
    private final LogUploadScheduler uploadScheduler = new LogUploadScheduler(
            new LogUploadScheduler.UploadSource() {
                @Override
                public LogStore getStore() {
                    return LogWriter.this.getStore();
                }

                @Override
                public boolean isUploadAllowed() {
                    return flushing && isAllowed();
                }
            },
            new LogUploadScheduler.Uploader() {
                @Override
                public void upload(LogStore.PendingBatch batch) throws Throwable {
                    // The whole batch goes into one request under pushLogs, with the send time in
                    // milliseconds.
                    HashMap<String, Object> params = RequestParams.createParams();
                    params.put("pushLogs", batch.payloads);
                    params.put("reportTime", System.currentTimeMillis());
                    // requestSynchronized blocks the upload thread. checkAck turns any reply other
                    // than Boolean.TRUE into an IOException, so the scheduler skips acknowledge
                    // and backs off.
                    checkAck(RequestParams.getRequester()
                            .requestSynchronized(params, RequestParams.buildUrl("/v2/bury"), false));
                }
            }
    );

    public static LogWriter getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * A null reply fails, as does any value other than Boolean.TRUE, including the string "true".
     */
    static void checkAck(Object response) throws IOException {
        if (!Boolean.TRUE.equals(response)) {
            throw new IOException("Log upload was not acknowledged by server: " + response);
        }
    }

    /**
     * attempt counts from 0. Failures at attempts 0 and 1 schedule a retry 1 s later on the writer
     * thread, and a failure at attempt 2 drops the payload, so each payload gets at most three
     * tries. A forbidden state returns quietly and is neither retried nor counted.
     */
    private void writeWithRetry(final String payload, final int attempt) {
        try {
            if (!isAllowed()) {
                PushLog.logDebug("[跳过入库] 原因=isForb");
                return;
            }
            getStore().append(payload);
            // Before the first flush no upload is requested. After it, each append asks for a pass
            // within 10 s, and the scheduler keeps any pass already due sooner.
            if (flushing) {
                uploadScheduler.requestSchedule(10_000);
            }
        } catch (Throwable t) {
            PushLog.logDebug("[入库失败] 尝试次数=" + (attempt + 1), t);
            if (attempt < 2) {
                writer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        writeWithRetry(payload, attempt + 1);
                    }
                }, 1, TimeUnit.SECONDS);
            } else {
                droppedCount.incrementAndGet();
                DiagnosticReporter.getInstance().report("Cannot persist log after bounded retries");
            }
        }
    }

    /**
     * devicetoken 为空时，用本地缓存的 token 补齐；没有时用缓存中的 fcm token 补齐，并将 channel 设为 fcm。
     */
    private void fillDeviceToken(Map<String, Object> params) {
        if (!TextUtils.isEmpty((String) params.get("devicetoken"))) {return;}
        try {
            String deviceToken = PushCache.getCachedDeviceToken();
            String channel;
            if (TextUtils.isEmpty(deviceToken)) {
                String channels = PushCache.getChannelTokens();
                if (TextUtils.isEmpty(channels)) {return;}
                // channels is parsed as a JSON object, and only a non-empty string under the fcm
                // key is used.
                Object fcmToken = json.fromJson(channels).get("fcm");
                if (!(fcmToken instanceof String) || TextUtils.isEmpty((String) fcmToken)) {return;}
                channel = "fcm";
                deviceToken = (String) fcmToken;
            } else {
                // With a cached token the existing channel is written back unchanged, so only
                // devicetoken really changes.
                channel = (String) params.get("channel");
            }
            params.put("channel", channel);
            params.put("devicetoken", deviceToken);
        } catch (Throwable t) {
            DiagnosticReporter.getInstance().reportException(t);
        }
    }

    /**
     * Synchronized so the writer and upload threads build at most one store. The new store gets a
     * MigrationSource that reads legacy entries from PushCache and clears them.
     */
    private synchronized LogStore getStore() {
        if (store == null) {
            store = new LogStore(new LogStore.MigrationSource() {
                @Override
                public List<String> getLegacyEntries() {
                    return PushCache.getPendingLogs();
                }

                @Override
                public void finishMigration() {
                    PushCache.clearLegacyEntries();
                }
            });
        }
        return store;
    }

    private static boolean isAllowed() {
        return !MobSDK.isForb();
    }

    /**
     * 记录日志
     */
    public void log(int type) {
        // The overloads fill missing arguments with code 0, an empty message, cost 0 and null
        // maps; an empty message is left out of the record.
        log(type, 0, "", 0L, null);
    }

    public void log(int type, int code, String msg) {
        log(type, code, msg, 0L, null);
    }

    public void log(int type, int code, String msg, long costTime) {
        log(
                type,
                code,
                msg,
                costTime,
                null,
                null
        );
    }

    public void log(int type, int code, String msg, long costTime, Map<String, Object> postMap) {
        log(type, code, msg, costTime, postMap, null);
    }

    public void log(final int type, final int code, final String msg, final long costTime, final Map<String, Object> postMap, final Map<String, Object> extraMap) {
        try {
            // Taken on the calling thread, so the time reflects when log was called rather than
            // when the writer thread reached the task.
            final long time = System.currentTimeMillis();
            // Submitting the task is the only work done on the caller's thread; if submission
            // throws, the event is counted as dropped.
            writer.execute(new AsyncTask.Task() {
                @Override
                public void execute() {
                    try {
                        if (!isAllowed()) {
                            PushLog.logDebugFormat("[跳过入库] 原因=isForb type=%s code=%s", type, code);
                            return;
                        }
                        String message = msg;
                        HashMap<String, Object> jsonMap = new HashMap<String, Object>();
                        jsonMap.put("registrationId", PushCache.getRegistrationId());
                        jsonMap.put("poid", SdkInfo.poid);
                        String channel = PushCache.getChannel();
                        String channelUser = PushCache.getChannelUser();
                        // A non-empty channelUser overrides the channel and is appended to the
                        // message. Otherwise the cached channel is used, lowercased, or mobpush
                        // when it is empty.
                        if (!TextUtils.isEmpty(channelUser)) {
                            DiagnosticReporter.getInstance().report("channelUser :" + channelUser);
                            jsonMap.put("channel", channelUser.toLowerCase(Locale.ROOT));
                            message = message + ",channelUser :" + channelUser;
                        } else {
                            jsonMap.put("channel", !TextUtils.isEmpty(channel) ? channel.toLowerCase(Locale.ROOT) : "mobpush");
                        }
                        jsonMap.put("devicetoken", PushCache.getDeviceToken());
                        Object channelValue = jsonMap.get("channel");
                        // For the fcm channel, a non-empty FCM token replaces the device token
                        // read just above.
                        if ("fcm".equalsIgnoreCase(channelValue == null ? "" : channelValue.toString())) {
                            String fcmToken = PushCache.getFcmToken();
                            if (!TextUtils.isEmpty(fcmToken)) {
                                jsonMap.put("devicetoken", fcmToken);
                            }
                        }
                        if (!ObjectUtils.isEmpty(extraMap)) {
                            jsonMap.put("extraMap", extraMap);
                        }
                        jsonMap.put("type", type);
                        if (!TextUtils.isEmpty(message)) {
                            jsonMap.put("msg", message);
                        }
                        jsonMap.put("code", code);
                        jsonMap.put("time", time);
                        jsonMap.put("costTime", costTime);
                        Plugin plugin = PluginManager.getInstance().getCurrent();
                        // The plugin SDK version is added for every type except 3, and only when a
                        // plugin is available.
                        if (type != 3 && PluginUtils.isPluginAvailable(plugin)) {
                            jsonMap.put("nxSdkver", plugin.getSdkVersion());
                        }
                        // postMap is merged after this, so its entries override any key set so
                        // far, including type, time, channel and devicetoken.
                        fillDeviceToken(jsonMap);
                        if (!ObjectUtils.isEmpty(postMap)) {
                            jsonMap.putAll(postMap);
                        }
                        // Waits at most 5 s for the network type. On timeout, networkTypeTimeout
                        // "1" goes into extraMap, which is created when absent, and other failures
                        // just omit the field.
                        try {
                            jsonMap.put("netWorkType",
                                    FutureUtils.get(DH.requester(MobSDK.getContext()).getNetworkTypeForce(true),
                                            5,
                                            TimeUnit.SECONDS).getNetworkTypeForce());
                        } catch (TimeoutException e) {
                            Object extraMapValue = jsonMap.get("extraMap");
                            Map<Object, Object> jsonExtraMap;
                            if (extraMapValue instanceof Map) {
                                // When extraMap came from the caller, the marker is put into that
                                // same map object.
                                jsonExtraMap = (Map<Object, Object>) extraMapValue;
                            } else {
                                jsonExtraMap = new HashMap<Object, Object>();
                                jsonMap.put("extraMap", jsonExtraMap);
                            }
                            jsonExtraMap.put("networkTypeTimeout", "1");
                        } catch (Throwable t) {
                            DiagnosticReporter.getInstance().report("Cannot obtain network type; persisting log without it");
                        }
                        // Serialization and the first append both run on the writer thread; any
                        // throw above drops the event and counts it.
                        String jsonStr = json.fromHashMap(jsonMap);
                        writeWithRetry(jsonStr, 0);
                    } catch (Throwable t) {
                        droppedCount.incrementAndGet();
                        PushLog.logDebug("[组装失败]", t);
                        DiagnosticReporter.getInstance().report("Cannot build log event");
                    }
                }
            });
        } catch (Throwable t) {
            droppedCount.incrementAndGet();
            PushLog.logDebug("[入库任务提交失败] 日志丢弃", t);
        }
    }

    /**
     * Turns on uploading for the rest of this instance's life and asks for an immediate pass. A
     * later waiting pass is replaced, and a running pass gets one follow-up 10 s after it ends.
     */
    public void flush() {
        try {
            flushing = true;
            uploadScheduler.requestSchedule(0);
        } catch (Throwable t) {
            PushLog.logDebug("[上报任务提交失败]", t);
        }
    }

    /**
     * INSTANCE is created on the first getInstance call, and class initialization makes that
     * creation thread-safe.
     */
    private static class Holder {
        private static final LogWriter INSTANCE = new LogWriter();
    }
}
