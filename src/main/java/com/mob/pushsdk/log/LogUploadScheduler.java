/*
 * Coalesces upload requests so that at most one upload pass waits or runs at a time, on a single
 * worker thread. A new request keeps an earlier waiting pass, replaces a later one, or only sets a
 * flag while a pass runs. Each pass drains the store batch by batch. Its finally block then books
 * the next pass from a retry delay, a failure backoff or that flag.
 */
package com.mob.pushsdk.log;

import android.os.SystemClock;

import com.mob.pushsdk.core.report.DiagnosticReporter;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class LogUploadScheduler implements Runnable {

    interface UploadSource {
        boolean isUploadAllowed();

        LogStore getStore();
    }

    interface Uploader {
        void upload(LogStore.PendingBatch batch) throws Throwable;
    }

    private final UploadSource source;
    private final Uploader uploader;
    private final ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> pendingTask;
    /**
     * Deadline of pendingTask on the elapsedRealtime clock, compared with each new request to keep
     * whichever fires first.
     */
    private long scheduledAt;
    private boolean running;
    /**
     * Set when a request arrives during a running pass; the finally block of run turns it into one
     * follow-up pass 10 s later.
     */
    private boolean rescheduleRequested;

    LogUploadScheduler(UploadSource source, Uploader uploader) {
        this.source = source;
        this.uploader = uploader;
        this.executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "MP-LogUpload");
            }
        });
    }

    /**
     * The caller must hold this monitor, and negative delays are clamped to zero. Example: a pass
     * waits 10 s and a request with delay 0 arrives. The new deadline is earlier, so the waiting
     * future is cancelled and a new one is scheduled for now. An equal deadline keeps the existing
     * task.
     */
    private void scheduleTask(long delayMillis) {
        String scheduleType = delayMillis <= 0 ? "立即上报" : "延时上报";
        if (running) {
            PushLog.logDebugFormat("[上报触发] 方式=%s 延时毫秒=%s 处理=合并到正在执行的任务", scheduleType,
                    Math.max(0L, delayMillis));
            rescheduleRequested = true;
            return;
        }
        long time = SystemClock.elapsedRealtime() + Math.max(0L, delayMillis);
        if (pendingTask != null) {
            if (scheduledAt <= time) {
                PushLog.logDebugFormat("[上报触发] 方式=%s 延时毫秒=%s 处理=保留已有的更早任务", scheduleType,
                        Math.max(0L, delayMillis));
                return;
            }
            pendingTask.cancel(false);
            // Without the removal, the cancelled future would stay in the executor queue until its
            // original time, because cancel alone does not dequeue it.
            executor.remove((Runnable) pendingTask);
            PushLog.logDebugFormat("[上报触发] 方式=%s 延时毫秒=%s 处理=替换原等待任务", scheduleType, Math.max(0L, delayMillis));
        } else {
            PushLog.logDebugFormat("[上报触发] 方式=%s 延时毫秒=%s 处理=安排新任务", scheduleType, Math.max(0L, delayMillis));
        }
        scheduledAt = time;
        pendingTask = executor.schedule(this, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
    }

    synchronized void requestSchedule(long delayMillis) {
        try {
            scheduleTask(delayMillis);
        } catch (Throwable t) {
            // 调度失败时清除待执行任务的引用
            pendingTask = null;
            PushLog.logDebug("[上报调度失败] 数据保留", t);
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            // Clearing pendingTask and setting running first means requests made during the pass
            // only set rescheduleRequested instead of scheduling a second task.
            pendingTask = null;
            running = true;
            rescheduleRequested = false;
        }
        long delay = -1;
        try {
            if (!source.isUploadAllowed()) {
                PushLog.logDebug("[跳过上传] 原因=isForb或bind未结束");
                return;
            }
            LogStore store = source.getStore();
            for (;;) {
                if (!source.isUploadAllowed()) {
                    return;
                }
                // A negative retry delay ends the pass with no timed retry. A positive one ends it
                // and books a pass after that many ms. Zero means a batch can be fetched now.
                long retryDelay = store.nextRetryDelay();
                if (retryDelay < 0) {
                    return;
                }
                if (retryDelay > 0) {
                    delay = retryDelay;
                    return;
                }
                LogStore.PendingBatch batch = store.fetchBatch();
                if (batch.payloads.isEmpty()) {
                    continue;
                }
                if (!source.isUploadAllowed()) {
                    return;
                }
                String uploadPhase = "上传";
                try {
                    PushLog.logDebugFormat("[上传开始] 数量=%s ids=%s", batch.ids.size(), batch.ids);
                    uploader.upload(batch);
                    PushLog.logDebugFormat("[上传成功] 数量=%s ids=%s", batch.ids.size(), batch.ids);
                    // The phase switches so that a throw from acknowledge is logged as a delete
                    // failure, not an upload failure.
                    uploadPhase = "删除";
                    store.acknowledge(batch);
                    continue;
                } catch (Throwable t) {
                    if (PushLog.enabled) {
                        PushLog.logDebug("[" + uploadPhase + "失败] 数据已保留 ids=" + batch.ids, t);
                    }
                    store.recordFailure();
                    // The backoff is at least 1 s: if the store reports 0 or -1 after recording
                    // the failure, the next pass still runs in 1000 ms.
                    delay = Math.max(1_000L, store.nextRetryDelay());
                    DiagnosticReporter.getInstance().report("Log upload failed; retaining records for retry");
                    return;
                }
            }
        } catch (Throwable t) {
            // Any other throw, such as one from the store, retries after a fixed 30 s.
            PushLog.logDebug("[上报处理失败] 30秒后重试", t);
            delay = 30_000L;
            DiagnosticReporter.getInstance().report("Log storage temporarily unavailable");
        } finally {
            synchronized (this) {
                running = false;
                // A timed retry takes priority. Otherwise a request made during the pass gets one
                // follow-up 10 s later, if uploads are still allowed. requestSchedule re-enters
                // this monitor, which Java permits.
                if (delay >= 0) {
                    requestSchedule(delay);
                } else if (rescheduleRequested && source.isUploadAllowed()) {
                    requestSchedule(10_000);
                }
            }
        }
    }
}
