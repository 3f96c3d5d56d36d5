package com.obrefen.vaap.manager;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.network.AuthenticatedRequest;
import com.obrefen.vaap.network.RetryRequest;
import com.obrefen.vaap.util2.EncryptedCache;

import java.util.Map;

/**
 * Builds requests that can answer first from an encrypted cache and then from the network. Every
 * request is queued before it is returned.
 */
public class VolleyRequestFactory {

    private static VolleyRequestFactory instance;

    /**
     * get the singleton VolleyRequestFactory instance
     *
     * @return VolleyRequestFactory
     */
    public static VolleyRequestFactory getInstance() {
        // Created lazily on the first call, with no locking.
        if (instance == null) {
            instance = new VolleyRequestFactory();
        }
        return instance;
    }

    /**
     * special request for cache handling
     *
     * @param context      Context
     * @param cacheKey     String
     * @param canUseCache  boolean
     * @param saveToCache  boolean
     * @param verb         int
     * @param url          String
     * @param listener     ResponseListener
     * @param errorListener Response.ErrorListener
     * @return VolleyRequest returned for further processing
     */
    public RetryRequest requestWithCache(Context context, final String cacheKey, boolean canUseCache, final boolean saveToCache, int verb, String url, final ResponseListener listener, final Response.ErrorListener errorListener) {
        // With a usable cached value, the listener fires twice. The first call is synchronous with
        // true; the second comes with false when the network answers.
        if (canUseCache) {
            String cachedValue = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCache().get(cacheKey));
            // A null or empty decrypted value is not delivered, but the network request is still
            // sent.
            if (cachedValue != null && cachedValue.length() > 0) {
                listener.onResponse(cachedValue, true);
            }
        }

        RetryRequest request = new RetryRequest(context, verb, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The response is encrypted before it is stored, so the next canUseCache call
                // decrypts it back.
                if (saveToCache) {
                    CacheManager.getInstance().getCache().put(cacheKey, EncryptedCache.getInstance().encrypt(response.toString()));
                }
                listener.onResponse(response, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors go straight to the caller. The cache is left as it was, and a cached
                // value already delivered is not withdrawn.
                errorListener.onErrorResponse(error);
            }
        });
        // Queued here, so the request is already in the queue when the caller receives it.
        RequestQueueManager.getInstance().getRequestQueue().add(request);

        return request;
    }

    /**
     * special request for cache handling
     *
     * @param context      Context
     * @param cacheKey     String
     * @param canUseCache  boolean
     * @param saveToCache  boolean
     * @param verb         int
     * @param url          String
     * @param listener     ResponseListener
     * @param errorListener Response.ErrorListener
     * @return VolleyRequest returned for further processing
     */
    public RetryRequest requestWithCacheObject(Context context, final String cacheKey, boolean canUseCache, final boolean saveToCache, int verb, String url, final ResponseListener listener, final Response.ErrorListener errorListener) {
        if (canUseCache) {
            String cachedValue = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCache().get(cacheKey));
            if (cachedValue != null && cachedValue.length() > 0) {
                listener.onResponse(cachedValue, true);
            }
        }

        // Built as an AuthenticatedRequest, unlike requestWithCache. It can be returned as
        // RetryRequest because it is a subtype.
        AuthenticatedRequest request = new AuthenticatedRequest(context, verb, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (saveToCache) {
                    CacheManager.getInstance().getCache().put(cacheKey, EncryptedCache.getInstance().encrypt(response.toString()));
                }
                listener.onResponse(response, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.onErrorResponse(error);
            }
        });
        RequestQueueManager.getInstance().getRequestQueue().add(request);

        return request;
    }

    /**
     * request with parameters and caching options
     *
     * @param context      Context
     * @param cacheKey     String
     * @param canUseCache  boolean
     * @param saveToCache  boolean
     * @param verb         int
     * @param url          String
     * @param headers      Map<String, String>
     * @param params       Map<String, String>
     * @param listener     ResponseListener
     * @param errorListener Response.ErrorListener
     * @return VolleyRequest returned for further processing
     */
    public RetryRequest requestWithCacheAndParams(Context context, final String cacheKey, boolean canUseCache, final boolean saveToCache, int verb, String url, final Map<String, String> headers, final Map<String, String> params, final ResponseListener listener, final Response.ErrorListener errorListener) {
        if (canUseCache) {
            String cachedValue = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCache().get(cacheKey));
            if (cachedValue != null && cachedValue.length() > 0) {
                listener.onResponse(cachedValue, true);
            }
        }

        AuthenticatedRequest request = new AuthenticatedRequest(context, verb, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (saveToCache) {
                    CacheManager.getInstance().getCache().put(cacheKey, EncryptedCache.getInstance().encrypt(response.toString()));
                }
                listener.onResponse(response, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.onErrorResponse(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> allParams = super.getParams();
                // params must not be null, because putAll on a null map throws
                // NullPointerException.
                allParams.putAll(params);
                return allParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> allHeaders = super.getHeaders();
                // headers is optional here, unlike params.
                if (headers != null) {
                    allHeaders.putAll(headers);
                }
                return allHeaders;
            }
        };
        RequestQueueManager.getInstance().getRequestQueue().add(request);

        return request;
    }

    /**
     * request with body and caching options
     *
     * @param context       Context
     * @param cacheKey     String
     * @param canUseCache  boolean
     * @param saveToCache  boolean
     * @param verb         int
     * @param url          String
     * @param headers      Map<String, String>
     * @param body         String
     * @param listener     ResponseListener
     * @param errorListener Response.ErrorListener
     * @return VolleyRequest returned for further processing
     */
    public RetryRequest requestWithCacheAndBody(Context context, final String cacheKey, boolean canUseCache, final boolean saveToCache, int verb, String url, final Map<String, String> headers, final String body, final ResponseListener listener, final Response.ErrorListener errorListener) {
        if (canUseCache) {
            String cachedValue = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCache().get(cacheKey));
            if (cachedValue != null && cachedValue.length() > 0) {
                listener.onResponse(cachedValue, true);
            }
        }

        AuthenticatedRequest request = new AuthenticatedRequest(context, verb, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (saveToCache) {
                    CacheManager.getInstance().getCache().put(cacheKey, EncryptedCache.getInstance().encrypt(response.toString()));
                }
                listener.onResponse(response, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.onErrorResponse(error);
            }
        }) {
            @Override
            public String getBodyContentType() {
                // The body is always declared as UTF-8 JSON.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // body must not be null. getBytes uses the platform default charset, which is
                // UTF-8 on Android, matching the declared content type.
                return body.getBytes();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Params stay as the superclass builds them, since this method takes no params
                // map.
                return super.getParams();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> allHeaders = super.getHeaders();
                if (headers != null) {
                    allHeaders.putAll(headers);
                }
                return allHeaders;
            }
        };
        RequestQueueManager.getInstance().getRequestQueue().add(request);

        return request;
    }

    /**
     * All inclusive request
     *
     * @param context       Context
     * @param cacheKey     String
     * @param canUseCache  boolean
     * @param saveToCache  boolean
     * @param verb         int
     * @param url          String
     * @param headers      Map<String, String>
     * @param body         String
     * @param params       Map<String, String>
     * @param listener     ResponseListener
     * @param errorListener Response.ErrorListener
     * @return VolleyRequest returned for further processing
     */
    public RetryRequest requestWithCacheBodyAndParams(Context context, final String cacheKey, boolean canUseCache, final boolean saveToCache, int verb, String url, final Map<String, String> headers, final String body, final Map<String, String> params, final ResponseListener listener, final Response.ErrorListener errorListener) {
        if (canUseCache) {
            String cachedValue = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCache().get(cacheKey));
            if (cachedValue != null && cachedValue.length() > 0) {
                listener.onResponse(cachedValue, true);
            }
        }

        AuthenticatedRequest request = new AuthenticatedRequest(context, verb, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (saveToCache) {
                    CacheManager.getInstance().getCache().put(cacheKey, EncryptedCache.getInstance().encrypt(response.toString()));
                }
                listener.onResponse(response, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.onErrorResponse(error);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // body must not be null. On Android the default charset used here is UTF-8,
                // matching the content type.
                return body.getBytes();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> allParams = super.getParams();
                // params must not be null, because putAll on a null map throws
                // NullPointerException.
                allParams.putAll(params);
                return allParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> allHeaders = super.getHeaders();
                // A null headers map simply adds nothing.
                if (headers != null) {
                    allHeaders.putAll(headers);
                }
                return allHeaders;
            }
        };
        RequestQueueManager.getInstance().getRequestQueue().add(request);

        return request;
    }
}
