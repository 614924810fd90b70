/*
 * Volley request that sends an optional JSONObject as a UTF-8 text body with caller-supplied
 * headers and turns the raw response body into a Boolean. Volley calls getHeaders and getBody when
 * sending and parseNetworkResponse on the raw reply. It then calls deliverResponse or
 * deliverError, which pass straight to the listeners given to the constructor.
 */
package com.weldavik.tookit;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomBooleanRequest extends Request<Boolean> {
    private final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Evaluates to "text/plain; charset=utf-8", reported as the content type of the serialized
     * JSON body.
     */
    private final String PROTOCOL_CONTENT_TYPE = String.format("text/plain; charset=%s", PROTOCOL_CHARSET);
    private final Response.Listener<Boolean> mListener;
    private final Response.ErrorListener mErrorListener;
    private final JSONObject mRequestBody;
    Map<String, String> requestHeader;

    public CustomBooleanRequest(int method, String url, Map<String, String> requestHeader, JSONObject jsonRequest,
                             Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mErrorListener = errorListener;
        mRequestBody = jsonRequest;
        this.requestHeader = requestHeader;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Boolean parsed;
        try {
            // Boolean.valueOf yields true only for the text "true" in any letter case; any other
            // body, such as "1" or "true\n", parses as false rather than failing.
            parsed = Boolean.valueOf(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers)));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the response header names one Java
            // cannot decode.
            parsed = Boolean.valueOf(new String(response.data));
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected void deliverResponse(Boolean response) {
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        mErrorListener.onErrorResponse(error);
    }

    /**
     * Builds a fresh map on each call, so the caller's header entries are copied rather than
     * exposed; a null map means no extra headers.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        if(requestHeader != null){
            headers.putAll(requestHeader);
        }
        return headers;
    }

    @Override
    public byte[] getPostBody() throws AuthFailureError {
        // Makes the legacy POST body hook send the same bytes as getBody.
        return getBody();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // A null JSON body sends no body at all.
            return mRequestBody == null ? null : mRequestBody.toString().getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
}
