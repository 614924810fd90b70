/*
 * Builds the whole request body in memory: each string field and then each file becomes a part
 * opened by a boundary line, and a closing boundary ends the body. The boundary is fixed per
 * request from its creation time, and getBodyContentType reports that same value so the server can
 * split the parts. Headers, response parsing and delivery come from JsonResponseRequest.
 */
package com.weldavik.tookit;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Volley request that uploads files and string fields as multipart/form-data and reads the
 * response body as a JSON object.
 */
public class CustomMultipartRequest extends JsonResponseRequest {
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Fixed once at construction, so getBody and getBodyContentType always agree on it.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Context mContext;
    private final Map<String, File> mFileParts;
    private final Map<String, String> mStringParts;

    public CustomMultipartRequest(int method, Context context, String url, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener, Map<String, File> fileParts,
                                  Map<String, String> stringParts, Map<String, String> headers) {
        super(method, url, headers, listener, errorListener);
        mContext = context;
        mFileParts = fileParts;
        mStringParts = stringParts;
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
            // Either map may be null and then adds no parts; with neither, the body is only the
            // closing boundary.
            if (mStringParts != null) {
                for (Map.Entry<String, String> entry : mStringParts.entrySet()) {
                    write(out, TWO_HYPHENS + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(out, "Content-Type: text/plain; charset=utf-8" + LINE_END + LINE_END);
                    // A null value is sent as an empty field.
                    write(out, (entry.getValue() == null ? "" : entry.getValue()) + LINE_END);
                }
            }
            if (mFileParts != null) {
                for (Map.Entry<String, File> entry : mFileParts.entrySet()) {
                    File file = entry.getValue();
                    // Guessed from the file name alone: a name ending in .png gives image/png,
                    // while an unknown ending gives null and is sent as application/octet-stream.
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    write(out, TWO_HYPHENS + boundary + LINE_END);
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                            + file.getName() + "\"" + LINE_END);
                    write(out, "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_END + LINE_END);
                    // Each file is copied in 8 KB chunks, but the whole file still ends up in
                    // memory with the rest of the body, so file sizes bound the memory used.
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // The line end after the file bytes puts the next boundary line on a line of
                    // its own.
                    write(out, LINE_END);
                }
            }
            // Two extra hyphens after the boundary mark the last part.
            write(out, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a read failure such as a missing file is
            // rethrown unchecked.
            throw new IllegalStateException("Multipart body could not be built", e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // Text goes out as UTF-8, so a non-ASCII name or value takes several bytes per character.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
