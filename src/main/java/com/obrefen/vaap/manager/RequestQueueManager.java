package com.obrefen.vaap.manager;

import java.io.File;

public class RequestQueueManager {
    private static RequestQueueManager instance = null;

    public static RequestQueueManager getInstance() {
        if(instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    /**
     * Stays null until init runs, so getRequestQueue returns null before then.
     */
    private com.android.volley.h requestQueue;

    public void init(File cacheDir) {
        // 1024 * 1024 = 1,048,576. Each call to init replaces the queue.
        com.android.volley.toolbox.c cache = new com.android.volley.toolbox.c(cacheDir, 1024 * 1024);
        com.android.volley.toolbox.a_2 network = new com.android.volley.toolbox.a_2(new com.android.volley.toolbox.f());
        requestQueue = new com.android.volley.h(cache, network);
        requestQueue.a();
    }

    public com.android.volley.h getRequestQueue() {
        return requestQueue;
    }
}
