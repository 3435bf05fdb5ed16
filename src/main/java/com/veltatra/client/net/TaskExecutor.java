package com.veltatra.client.net;

import com.veltatra.client.ads.internals.utils.AdLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread on one shared pool.
 */
public class TaskExecutor {
    /**
     * Threads are made as needed and end after 60 s idle, so many tracking calls at once each get
     * a thread.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public interface Callback<T> {
        void call(T result);
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    /**
     * Runs the request on the pool, then hands its response code to onResponse, or its failure
     * to onError. Either callback may be null.
     */
    public static void submit(final UrlRequest request, final Callback<Integer> onResponse, final Callback<Exception> onError) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Every status code, 404 and 500 included, goes to onResponse. Exceptions from
                // run, or from onResponse itself, go to onError.
                try {
                    int code = request.run();
                    if (onResponse != null) {
                        onResponse.call(code);
                    }
                } catch (Exception e) {
                    AdLog.error(String.format("request %s failed", request.getUrl()), e);
                    if (onError != null) {
                        onError.call(e);
                    }
                }
            }
        });
    }
}
