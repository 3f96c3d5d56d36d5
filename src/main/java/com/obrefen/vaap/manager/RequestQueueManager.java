/*
 * Owns the single Volley RequestQueue that the managers add their requests to. init(File) must run
 * before getRequestQueue() returns anything other than null.
 */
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

    private com.android.volley.RequestQueue requestQueue;

    /**
     * Creates a disk cache of 1024 * 1024 = 1,048,576 bytes in cacheDir, plus a HurlStack-backed
     * network. start() launches the queue's dispatcher threads, so requests added after this begin
     * running right away.
     */
    public void init(File cacheDir) {
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(cacheDir, 1024 * 1024);
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        requestQueue = new com.android.volley.RequestQueue(cache, network);
        requestQueue.start();
    }

    public com.android.volley.RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
