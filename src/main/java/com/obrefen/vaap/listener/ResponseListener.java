/*
 * Delivers a response string, flagged when it was served from cache.
 */
package com.obrefen.vaap.listener;

public interface ResponseListener {
    void onResponse(String response, boolean fromCache);
}
