package com.weldavik.tookit;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole process. The queue is built on the application context
 * of the first caller, so passing an Activity does not keep it alive.
 */
public class VolleyHelper {
    private static VolleyHelper mInstance;
    private final RequestQueue mRequestQueue;

    private VolleyHelper(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyHelper(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    /**
     * Cancels every request still in the queue, whoever queued it. A cancelled request delivers
     * neither a response nor an error.
     */
    public void cancelAll() {
        mRequestQueue.cancelAll(request -> true);
    }
}
