/*
 * Supplies the response half of a Volley request: parseNetworkResponse turns the raw bytes into a
 * JSONObject or a ParseError, then deliverResponse or deliverError hands that result to the
 * listener given at construction. Subclasses decide the URL and the body, while this class adds
 * the caller's headers to every send.
 */
package com.weldavik.tookit;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request sent with the caller's headers whose response body is read as a JSON object: the
 * part CustomRequest and CustomMultipartRequest share.
 */
abstract class JsonResponseRequest extends Request<JSONObject> {
    /**
     * Called without a null check, so a null listener fails on the first successful response.
     */
    private final Response.Listener<JSONObject> mListener;
    /**
     * Likewise called without a check whenever the request fails.
     */
    private final Response.ErrorListener mErrorListener;
    private final Map<String, String> requestHeader;

    JsonResponseRequest(int method, String url, Map<String, String> requestHeader,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mErrorListener = errorListener;
        this.requestHeader = requestHeader;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call, so changes to it leave the caller's map alone; null
        // headers give an empty map.
        HashMap<String, String> headers = new HashMap<String, String>();
        if (requestHeader != null) {
            headers.putAll(requestHeader);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and utf-8 is used when it names
            // none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The cache entry is derived from the response's cache headers.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A body that is not a JSON object reaches the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        mErrorListener.onErrorResponse(error);
    }
}
