/*
 * Issues a request built from a header map and a string body map, queues it through VolleyHelper
 * with the stored context, and relays its JSON result or VolleyError to a single Listener.
 */
package com.weldavik.tookit;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONObject;

public class RequestHelper {
    Context mContext;
    public RequestHelper(Context context){
        mContext=context;
    }

    public void simpleRequest(int method, String url, Map<String, String> headerMap, Map<String, String> body, Listener listener){
        CustomRequest customRequest = new CustomRequest(method, url, headerMap, body, response -> {
            listener.onResponse(response);
        }, error -> {
            listener.onErrorResponse(error);
        });
        VolleyHelper.getInstance(mContext).addToRequestQueue(customRequest);
    }

    /**
     * Single callback pair, so callers implement one object instead of separate success and error
     * listeners.
     */
    public interface Listener{
        public void onResponse(JSONObject response);
        public void onErrorResponse(VolleyError error);
    }

}
