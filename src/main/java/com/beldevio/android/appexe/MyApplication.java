/*
 * Holds the process-wide Application instance, a lazily built Volley request queue and a shared
 * thread pool for background work. The instance is available through getInstance only after
 * onCreate has run.
 */
package com.beldevio.android.appexe;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();

    private RequestQueue requestQueue;
    static int coreCount = Runtime.getRuntime().availableProcessors();
    static int keepAliveTime = 1;
    static TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * The work queue is unbounded, so ThreadPoolExecutor never needs the extra threads and runs at
     * most coreCount of them.
     */
    public static ExecutorService executor = new ThreadPoolExecutor(coreCount, coreCount * 2, keepAliveTime, keepAliveUnit,
            workQueue);

    private static MyApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until the system calls onCreate.
        sInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue is not tied to any activity's
            // lifetime.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Every request shares TAG, so all of them can be cancelled together with cancelAll(TAG).
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
}
