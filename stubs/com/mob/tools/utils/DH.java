package com.mob.tools.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the maker's common library device helper (not this project's code): only the
 * network type, read from ConnectivityManager.
 */
public class DH {

    public static Requester requester(Context context) {
        return new Requester(context);
    }

    public static class Requester {

        private final Context context;

        Requester(Context context) {
            this.context = context;
        }

        /**
         * The active network's type (wifi, mobile or other), "none" without one. force has no effect here: the type is
         * always read afresh.
         */
        public Future<Response> getNetworkTypeForce(boolean force) {
            FutureTask<Response> task = new FutureTask<Response>(new Callable<Response>() {
                @Override
                public Response call() {
                    ConnectivityManager manager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info == null) {
                        return new Response("none");
                    }
                    int type = info.getType();
                    return new Response(type == ConnectivityManager.TYPE_WIFI ? "wifi"
                            : type == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other");
                }
            });
            task.run();
            return task;
        }
    }

    public static class Response {

        private final String networkType;

        Response(String networkType) {
            this.networkType = networkType;
        }

        public String getNetworkTypeForce() {
            return networkType;
        }
    }
}
