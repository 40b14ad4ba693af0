/*
 * Lazily builds one shared Volley request queue and adds requests to it under a tag, so callers
 * can later cancel them by that tag. getInstance must run before getRequestQueue, because the
 * queue is built from the context that getInstance stores. Each add clears the queue's response
 * cache first.
 */
package com.cyronor.itsscanner.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class HttpRequestVolley {

    public static final String TAG = "HttpRequestVolley";

    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static int DISK_IMAGECACHE_QUALITY = 100;

    private RequestQueue mRequestQueue;
    public static float MY_DEFAULT_BACKOFF_MULT = 1f;
    public static int MY_DEFAULT_MAX_RETRIES = 1;
    public static int MY_TIMEOUT = 2000;
    private static HttpRequestVolley mInstance;
    private static Context mAppContext;

    public static HttpRequestVolley getInstance(Context context) {
        // The stored context is replaced on every call, but it is used only once, when the queue
        // is first built.
        mAppContext = context;
        if (mInstance == null) {
            mInstance = new HttpRequestVolley();
        }
        return mInstance;
    }


    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().getCache().clear();
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so such requests are cancelled together with the
        // one-argument ones by cancelPendingRequests(TAG).
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().getCache().clear();
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If no request was ever queued there is nothing to cancel, so no queue is created here.
        if (mRequestQueue != null) mRequestQueue.cancelAll(tag);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(mAppContext);
        return mRequestQueue;
    }


}
