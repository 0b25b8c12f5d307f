/*
 * Wraps work written as execute() into a Runnable, so an executor calling run() simply performs
 * execute() on its own thread.
 */
package com.mob.pushsdk.core.net;

/**
 * Background work handed to an executor.
 */
public class AsyncTask {

    /**
     * A Runnable whose work is execute().
     */
    public abstract static class Task implements Runnable {

        public abstract void execute();

        @Override
        public void run() {
            execute();
        }
    }
}
