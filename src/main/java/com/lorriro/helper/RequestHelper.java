/*
 * Wraps Volley request building for the app's API calls. Each public method builds one request,
 * gives it a single-attempt retry policy with a fixed timeout, and adds it to the queue returned
 * by VolleyHelper.getInstance. Replies reach one of the three callback interfaces declared near
 * the end. The auth variants share one recovery path: on an HTTP 403 they call the token endpoint
 * with the refresh token, store the new access and refresh tokens as preference rows 1 and 2, put
 * the new access token in the caller's Access-Token header, and send the original request again.
 * If the token call itself gets a 403, the listener gets the error and then handleSessionExpire
 * sends the user to the login screen.
 */
package com.lorriro.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.weldavik.tookit.CustomJsonObjectRequest;
import com.weldavik.tookit.CustomMultipartRequest;
import com.weldavik.tookit.CustomRequest;
import com.weldavik.tookit.VolleyHelper;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.entity.UserPreference;
import com.lorriro.ui.LoginActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are set only in the constructor and keep no per-request state, so one instance can
 * serve many calls; each call's data lives in the lambdas and anonymous listeners it creates.
 */
public class RequestHelper {
    private static final String TAG = "RequestHelper";
    /**
     * Timeout for one attempt: 50000 ms, or 50 seconds. Every request here uses it except the
     * first attempt of simpleJsonAuthRequestForRegister.
     */
    private int REQUEST_TIME_OUT_MS = 50000;
    /**
     * Timeout of 120000 ms, or two minutes, used only for the first attempt of
     * simpleJsonAuthRequestForRegister. Its resend after a refresh goes through
     * simpleJsonAuthRequest, so the resend gets the 50-second timeout instead.
     */
    private int REQUEST_TIME_OUT_REGISTER_MS = 120000;
    /**
     * Used to reach the shared Volley queue and, in handleSessionExpire, to open the login screen.
     * The redirect only happens when this Context is an Activity.
     */
    private Context mContext;
    private DatabaseHelper mDatabaseHelper;
    private UserPreferenceActions mUserPreferenceActions;

    public RequestHelper(Context context) {
        mContext = context;
        // Each helper builds its own DatabaseHelper and UserPreferenceActions, and the token
        // writes in the refresh callbacks go through this store.
        mDatabaseHelper = new DatabaseHelper(mContext);
        mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
    }

    /**
     * Post the data to server using the api url
     */
    public void simpleRequest(int method, String url, final Map<String, String> header, final Map<String, String> params, final Listener listener) {
        // Passes header and params to CustomRequest and forwards its JSONObject reply or
        // VolleyError unchanged. The auth methods also use this overload to call the token
        // endpoint.
        CustomRequest request = new CustomRequest(method, url, header, params, response -> {
            listener.onResponse(response);
        }, error -> {
            listener.onErrorResponse(error);
        });

        // With zero retries Volley makes exactly one attempt and reports a timeout after
        // REQUEST_TIME_OUT_MS. The backoff multiplier only scales later attempts, so it has no
        // effect here.
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is looked up on every call with this helper's Context. The callbacks above run
        // when the queue delivers a result.
        VolleyHelper.getInstance(mContext).addToRequestQueue(request);
    }

    public void simpleStringRequest(int method, String url, final Listener listener) {
        StringRequest request = new StringRequest(method, url, response -> {
            // The server's body is discarded. onResponse is always called with null, so a caller
            // of this overload learns only that the request succeeded.
            listener.onResponse(null);
        }, error -> {
            listener.onErrorResponse(error);
        });

        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(request);
    }

    public void simpleStringRequest(int method, String url, final SimpleListener listener) {
        StringRequest request = new StringRequest(method, url, response -> {
            // Unlike the Listener overload above, this one hands the raw response string to
            // SimpleListener.
            listener.onResponse(response);
        }, error -> {
            listener.onErrorResponse(error);
        });

        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(request);
    }

    public void simpleStringRequest(int method, String url, final String requestBody, final Listener listener) {
        StringRequest request = new StringRequest(method, url, response -> {
            listener.onResponse(null);
        }, error -> {
            listener.onErrorResponse(error);
        }) {
            // A plain StringRequest sends no body, so getBody is overridden to send the given
            // string as UTF-8 bytes. A null requestBody gives a null body, and then no body is
            // written.
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                // The body is declared as form-encoded, so requestBody should already be in
                // key=value&key=value form. The string is sent exactly as given.
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Post the data to server using the api url
     */
    public void simpleJsonRequest(int method, String url, final Map<String, String> header, final JSONObject params, final Listener listener) {
        // Same flow as the first simpleRequest, but params go to CustomJsonObjectRequest as a
        // JSONObject. It does not call setShouldCache(false), unlike the JSON auth methods.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(method, url, header, params, response -> {
            listener.onResponse(response);
        }, error -> {
            listener.onErrorResponse(error);
        });

        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(request);
    }

    public void simpleRequest(int method, String url, final Map<String, String> header, final JSONObject params, final BooleanListener listener) {
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(method, url, header, params, response -> {
            // The reply body is ignored and onResponse always receives false. Success is marked by
            // onResponse being called at all, and failure by onErrorResponse.
            listener.onResponse(false);
        }, error -> {
            listener.onErrorResponse(error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(request);
    }

    public void simpleJsonAuthRequest(final int method, final String url, final String refreshToken, final Map<String, String> header, final JSONObject params, final Listener listener) {
        // Replies are forwarded unchanged; only errors take the refresh path below.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(method, url, header, params, response -> {
            listener.onResponse(response);
        }, error -> {
            // Only a response with HTTP status 403 starts a refresh. A null error, an error with
            // no networkResponse (such as a timeout or no connection), and any other status all go
            // straight to the listener.
            if (error != null) {
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 403) {
                        // The refresh token travels in the params map of simpleRequest, with a
                        // null header map. For example, a 403 on the first call leads to one token
                        // call and, if that succeeds, one resend: three requests in total.
                        Map<String, String> headerToGetToken = new HashMap<>();
                        headerToGetToken.put("refresh_token", refreshToken);
                        simpleRequest(Request.Method.GET, "https://service.example/mobileapps/api/index.php?//Users/token", null, headerToGetToken, new Listener() {
                            @Override
                            public void onResponse(JSONObject mJsonObject) {
                                try {
                                    UserPreference userPreference = new UserPreference();
                                    userPreference.setId(1);
                                    userPreference.setKey("access_token");
                                    userPreference.setValue(mJsonObject.get("access_token").toString());
                                    // Row ids 1 and 2 are fixed, so each refresh overwrites the
                                    // same two stored tokens. The access token is saved before
                                    // refresh_token is read. A reply without refresh_token
                                    // therefore still leaves the new access token stored, and the
                                    // JSONException is passed to the listener as an error.
                                    mUserPreferenceActions.insertOrUpdateKey(userPreference);

                                    UserPreference refreshPreference = new UserPreference();
                                    refreshPreference.setId(2);
                                    refreshPreference.setKey("refresh_token");
                                    refreshPreference.setValue(mJsonObject.get("refresh_token").toString());
                                    mUserPreferenceActions.insertOrUpdateKey(refreshPreference);

                                    // The caller's header map is changed in place, so it must be
                                    // mutable and non-null when a 403 occurs. It still holds the
                                    // new token after the call.
                                    header.remove("Access-Token");
                                    header.put("Access-Token", mJsonObject.get("access_token").toString());
                                    // The resend goes through simpleJsonRequest, so a 403 on the
                                    // resent request goes to the listener without another refresh.
                                    simpleJsonRequest(method, url, header, params, listener);
                                } catch (JSONException e) {
                                    // The stack trace goes to standard error, and the listener
                                    // still gets an error, so the caller is not left waiting.
                                    e.printStackTrace();
                                    listener.onErrorResponse(new VolleyError(e));
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error.networkResponse != null) {
                                    if (error.networkResponse.statusCode == 403) {
                                        listener.onErrorResponse(error);
                                        handleSessionExpire();
                                    } else {
                                        listener.onErrorResponse(error);
                                    }
                                } else {
                                    listener.onErrorResponse(error);
                                }
                            }
                        });
                    } else {
                        listener.onErrorResponse(error);
                    }
                } else {
                    listener.onErrorResponse(error);
                }
            } else {
                listener.onErrorResponse(error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper helper = VolleyHelper.getInstance(mContext);
        // Turns off Volley's response cache for this authenticated call, so the reply is neither
        // stored nor served from the cache.
        request.setShouldCache(false);
        helper.addToRequestQueue(request);
    }

    /**
     * Same 403 refresh flow as simpleJsonAuthRequest, with two differences: the first attempt uses
     * REQUEST_TIME_OUT_REGISTER_MS, and the resend goes through simpleJsonAuthRequest together
     * with the newly received refresh token.
     */
    public void simpleJsonAuthRequestForRegister(final int method, final String url, final String refreshToken, final Map<String, String> header, final JSONObject params, final Listener listener) {
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(method, url, header, params, response -> {
            listener.onResponse(response);
        }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 403) {
                        Map<String, String> headerToGetToken = new HashMap<>();
                        headerToGetToken.put("refresh_token", refreshToken);
                        simpleRequest(Request.Method.GET, "https://service.example/mobileapps/api/index.php?//Users/token", null, headerToGetToken, new Listener() {
                            @Override
                            public void onResponse(JSONObject mJsonObject) {
                                try {
                                    UserPreference userPreference = new UserPreference();
                                    userPreference.setId(1);
                                    userPreference.setKey("access_token");
                                    userPreference.setValue(mJsonObject.get("access_token").toString());
                                    mUserPreferenceActions.insertOrUpdateKey(userPreference);

                                    UserPreference refreshPreference = new UserPreference();
                                    refreshPreference.setId(2);
                                    refreshPreference.setKey("refresh_token");
                                    refreshPreference.setValue(mJsonObject.get("refresh_token").toString());
                                    mUserPreferenceActions.insertOrUpdateKey(refreshPreference);

                                    header.remove("Access-Token");
                                    header.put("Access-Token", mJsonObject.get("access_token").toString());
                                    // Because the resend goes through simpleJsonAuthRequest, a 403
                                    // on it starts one more refresh with the token just received.
                                    // That second resend goes through simpleJsonRequest, so a
                                    // single call makes at most two refreshes. Trace: 403,
                                    // refresh, resend, 403, refresh, resend, and then any 403
                                    // reaches the listener.
                                    simpleJsonAuthRequest(method, url, mJsonObject.get("refresh_token").toString(), header, params, listener);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    listener.onErrorResponse(new VolleyError(e));
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error.networkResponse != null) {
                                    if (error.networkResponse.statusCode == 403) {
                                        listener.onErrorResponse(error);
                                        handleSessionExpire();
                                    } else {
                                        listener.onErrorResponse(error);
                                    }
                                } else {
                                    listener.onErrorResponse(error);
                                }
                            }
                        });
                    } else {
                        listener.onErrorResponse(error);
                    }
                } else {
                    listener.onErrorResponse(error);
                }
            } else {
                listener.onErrorResponse(error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_REGISTER_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper helper = VolleyHelper.getInstance(mContext);
        request.setShouldCache(false);
        helper.addToRequestQueue(request);
    }

    /**
     * Do auth request to server
     */
    public void simpleAuthRequest(final int method, final String url, final String refreshToken, final Map<String, String> header, final Map<String, String> params, final Listener listener) {
        // Form-params counterpart of simpleJsonAuthRequest. It sends params through CustomRequest,
        // refreshes the tokens the same way on a 403, and resends through simpleRequest, so a
        // second 403 reaches the listener. It does not call setShouldCache(false).
        CustomRequest request = new CustomRequest(method, url, header, params, response -> {
            listener.onResponse(response);
        }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 403) {
                        Map<String, String> headerToGetToken = new HashMap<>();
                        headerToGetToken.put("refresh_token", refreshToken);
                        simpleRequest(Request.Method.GET, "https://service.example/mobileapps/api/index.php?//Users/token", null, headerToGetToken, new Listener() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                try {
                                    UserPreference userPreference = new UserPreference();
                                    userPreference.setId(1);
                                    userPreference.setKey("access_token");
                                    userPreference.setValue(jsonObject.get("access_token").toString());
                                    mUserPreferenceActions.insertOrUpdateKey(userPreference);

                                    UserPreference refreshPreference = new UserPreference();
                                    refreshPreference.setId(2);
                                    refreshPreference.setKey("refresh_token");
                                    refreshPreference.setValue(jsonObject.get("refresh_token").toString());
                                    mUserPreferenceActions.insertOrUpdateKey(refreshPreference);

                                    header.remove("Access-Token");
                                    header.put("Access-Token", jsonObject.get("access_token").toString());
                                    // The same params map is sent again, this time with the
                                    // updated header map.
                                    simpleRequest(method, url, header, params, listener);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    listener.onErrorResponse(new VolleyError(e));
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error.networkResponse != null) {
                                    if (error.networkResponse.statusCode == 403) {
                                        listener.onErrorResponse(error);
                                        handleSessionExpire();
                                    } else {
                                        listener.onErrorResponse(error);
                                    }
                                } else {
                                    listener.onErrorResponse(error);
                                }
                            }
                        });
                    } else {
                        listener.onErrorResponse(error);
                    }
                } else {
                    listener.onErrorResponse(error);
                }
            } else {
                listener.onErrorResponse(error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Sends file parts and string parts through CustomMultipartRequest, which is built with this
     * helper's Context. After a refresh, the same three map objects are passed to the resend.
     */
    public void simpleMultiPartRequest(final int method, final String url, final String refreshToken, final Map<String, File> mFilePartData, final Map<String, String> mStringPart, final Map<String, String> mHeaderPart, final Listener listener) {
        CustomMultipartRequest request = new CustomMultipartRequest(method, mContext, url, response -> {
            listener.onResponse(response);
        }, error -> {
            if (error != null) {
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 403) {
                        Map<String, String> headerToGetToken = new HashMap<>();
                        headerToGetToken.put("refresh_token", refreshToken);
                        simpleRequest(Request.Method.GET, "https://service.example/mobileapps/api/index.php?//Users/token", null, headerToGetToken, new Listener() {
                            @Override
                            public void onResponse(JSONObject mJsonObject) {
                                try {
                                    UserPreference userPreference = new UserPreference();
                                    userPreference.setId(1);
                                    userPreference.setKey("access_token");
                                    userPreference.setValue(mJsonObject.get("access_token").toString());
                                    mUserPreferenceActions.insertOrUpdateKey(userPreference);

                                    UserPreference refreshPreference = new UserPreference();
                                    refreshPreference.setId(2);
                                    refreshPreference.setKey("refresh_token");
                                    refreshPreference.setValue(mJsonObject.get("refresh_token").toString());
                                    mUserPreferenceActions.insertOrUpdateKey(refreshPreference);

                                    // mHeaderPart is the header map for this method. Like the
                                    // header map in the other auth methods, it is changed in place
                                    // and must be mutable.
                                    mHeaderPart.remove("Access-Token");
                                    mHeaderPart.put("Access-Token", mJsonObject.get("access_token").toString());
                                    // The resend after a refresh uses the same method as the first
                                    // call, and a 403 on it goes to the listener without another
                                    // refresh.
                                    CustomMultipartRequest resend = new CustomMultipartRequest(method, mContext, url, listener::onResponse,
                                            listener::onErrorResponse, mFilePartData, mStringPart, mHeaderPart);
                                    // The resend gets the same single-attempt, 50-second policy as
                                    // the first request. It is queued directly rather than through
                                    // another helper method.
                                    resend.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                    VolleyHelper.getInstance(mContext).addToRequestQueue(resend);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    listener.onErrorResponse(new VolleyError(e));
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error.networkResponse != null) {
                                    if (error.networkResponse.statusCode == 403) {
                                        listener.onErrorResponse(error);
                                        handleSessionExpire();
                                    } else {
                                        listener.onErrorResponse(error);
                                    }
                                } else {
                                    listener.onErrorResponse(error);
                                }
                            }
                        });
                    } else {
                        listener.onErrorResponse(error);
                    }
                } else {
                    listener.onErrorResponse(error);
                }
            } else {
                listener.onErrorResponse(error);
            }
        }, mFilePartData, mStringPart, mHeaderPart);

        // Neither this request nor its resend calls setShouldCache(false), unlike the JSON auth
        // methods.
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIME_OUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper helper = VolleyHelper.getInstance(mContext);
        helper.addToRequestQueue(request);
    }

    /**
     * Callback for JSON replies, shared by the plain and auth methods. During a refresh the same
     * instance is handed on, so it is answered either by the resend or by the failed token call.
     */
    public interface Listener {
        /**
         * Receives null from both simpleStringRequest overloads that take a Listener, so
         * implementations used with those overloads must accept null.
         */
        void onResponse(JSONObject jsonObject);

        /**
         * May receive null, because the auth methods pass on a null error from Volley without
         * changing it.
         */
        void onErrorResponse(VolleyError error);
    }

    /**
     * Callback for the simpleStringRequest overload that returns the raw body. Its parameter holds
     * the response text, not parsed JSON.
     */
    public interface SimpleListener {
        void onResponse(String jsonObject);

        void onErrorResponse(VolleyError error);
    }

    /**
     * Used only by the simpleRequest overload that takes a JSONObject. onResponse receives false
     * on success, so its value carries no status.
     */
    public interface BooleanListener {
        void onResponse(Boolean status);

        void onErrorResponse(VolleyError error);
    }

    /**
     * Runs after the token endpoint answers with a 403. It does nothing when mContext is not an
     * Activity or that Activity is already finishing, so a helper built with an application
     * Context never redirects.
     */
    private void handleSessionExpire() {
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            return;
        }

        // The Intent is built from the application Context but started from the Activity. The
        // SESSION_EXPIRED extra is set to true for LoginActivity to read.
        Intent intent = new Intent(mContext.getApplicationContext(), LoginActivity.class);
        intent.putExtra("SESSION_EXPIRED", true);
        mContext.startActivity(intent);
        // finishAffinity closes this Activity and the ones below it in the task that share its
        // affinity, so back navigation cannot return to screens from the expired session.
        ActivityCompat.finishAffinity((Activity) mContext);
    }
}
