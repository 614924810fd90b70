package com.weldavik.tookit;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Volley request that sends a JSON object as the body, with the caller's headers, and reads the
 * response body as a JSON object. A null JSON object sends no body.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {
    Map<String, String> requestHeader;

    public CustomJsonObjectRequest(int method, String url, Map<String, String> requestHeader, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.requestHeader = requestHeader;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        if (requestHeader != null) {
            headers.putAll(requestHeader);
        }
        return headers;
    }
}
