/*
 * Wraps Future.get with a bound: the task's own failure arrives as ExecutionException and an
 * interrupt as InterruptedException, and on timeout the future is not cancelled but keeps running.
 */
package com.mob.pushsdk.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureUtils {

    /**
     * Waits at most timeout for the result; past it a TimeoutException is thrown.
     */
    public static <T> T get(Future<T> future, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
