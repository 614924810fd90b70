package com.weldavik.tookit;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Volley request that sends string parameters and reads the response body as a JSON object. For
 * GET the parameters go into the URL query; for other methods they are the form-encoded body.
 */
public class CustomRequest extends JsonResponseRequest {
    private final String PROTOCOL_CHARSET = "utf-8";
    private final Map<String, String> params;

    public CustomRequest(int method, String url, Map<String, String> requestHeader, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, method == Method.GET ? appendQuery(url, params) : url, requestHeader, listener, errorListener);
        this.params = method == Method.GET ? null : params;
    }

    /**
     * Adds the parameters, URL-encoded (a space as %20), after '?' or, when the URL already has a
     * query, after '&'.
     */
    private static String appendQuery(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "utf-8").replace("+", "%20"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "utf-8").replace("+", "%20"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return builder.toString();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected String getParamsEncoding() {
        return PROTOCOL_CHARSET;
    }
}
