package com.weldavik.tookit;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that uploads files and string fields as multipart/form-data and reads the
 * response body as a JSON object.
 */
public class CustomMultipartRequest extends Request<JSONObject> {
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Context mContext;
    private final Response.Listener<JSONObject> mListener;
    private final Response.ErrorListener mErrorListener;
    private final Map<String, File> mFileParts;
    private final Map<String, String> mStringParts;
    private final Map<String, String> mHeaders;

    public CustomMultipartRequest(int method, Context context, String url, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener, Map<String, File> fileParts,
                                  Map<String, String> stringParts, Map<String, String> headers) {
        super(method, url, errorListener);
        mContext = context;
        mListener = listener;
        mErrorListener = errorListener;
        mFileParts = fileParts;
        mStringParts = stringParts;
        mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        if (mHeaders != null) {
            headers.putAll(mHeaders);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * String fields first, then one part per file with its name and a type guessed from it. A
     * file that can't be read fails the request: the queue hands the error to the error listener.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (mStringParts != null) {
                for (Map.Entry<String, String> entry : mStringParts.entrySet()) {
                    write(out, TWO_HYPHENS + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(out, "Content-Type: text/plain; charset=utf-8" + LINE_END + LINE_END);
                    write(out, (entry.getValue() == null ? "" : entry.getValue()) + LINE_END);
                }
            }
            if (mFileParts != null) {
                for (Map.Entry<String, File> entry : mFileParts.entrySet()) {
                    File file = entry.getValue();
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    write(out, TWO_HYPHENS + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                            + file.getName() + "\"" + LINE_END);
                    write(out, "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_END + LINE_END);
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    write(out, LINE_END);
                }
            }
            write(out, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            throw new IllegalStateException("Multipart body could not be built", e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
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
