/*
 * Gates the app on a remote validity check. initialize requires an Application context, marks the
 * SDK initialized and posts app_id, client_id and app_key to Constants.VALIDITY_CHECK_URL; the
 * reply's live_status and remarks are cached in the "prefData" preferences. A false live status, a
 * 400 error, or a failed request while the cached status is already false shows a toast and exits
 * the process two seconds later. AlertHelper and ProgressHelper refuse to construct until
 * initialization has run.
 */
package com.weldavik.tookit;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ToolKitSdk {

    /**
     * Static, so killApp and the request callbacks reuse the preferences opened by the
     * constructor.
     */
    private static SharedPreferences mSharedPref;
    private Context mContext;
    private static String TAG="AppConfig";
    private static boolean sdkInitialized=false;

    private ToolKitSdk(Context context, String appId, String appName, String devName){
        this.mContext=context;
        mSharedPref = context.getSharedPreferences("prefData", Context.MODE_PRIVATE);
        boolean liveStatus = mSharedPref.getBoolean("live_status", true);
        // The flag is set before the network check, so the SDK counts as initialized whatever the
        // server answers, and a second initialize call throws.
        if (isSdkInitialized()){
            throw new RuntimeException("ToolKit sdk already initialized");
        }else {
            sdkInitialized=true;
        }
        checkValidity(context, appId, appName, devName, liveStatus);
    }

    public static boolean isSdkInitialized(){
        return sdkInitialized;
    }

    public static void initialize(Context context, String appId, String appName, String devName){
        if (!(context instanceof Application)){
            throw new RuntimeException("Initialize toolkit with application context");
        }
        new ToolKitSdk(context, appId, appName, devName);
    }

    public void checkValidity(Context context, String appId, String appName, String devName, boolean liveStatus){
        Map<String,String> body=new HashMap<>();
        body.put("app_id", appId);
        body.put("client_id", appName);
        body.put("app_key", devName);
        RequestHelper requestHelper=new RequestHelper(mContext);
        requestHelper.simpleRequest(Request.Method.POST, Constants.VALIDITY_CHECK_URL, null, body, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                validitySuccessHandler(context, response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse != null && error.networkResponse.data != null){
                    if (error.networkResponse.statusCode==400){
                        killApp(context, "Application version is invalid. Please contact support team to continue!");
                    }
                }
                // When the request fails for any reason, the status cached from an earlier run
                // decides, with the cached remarks as the message. Both this branch and the 400
                // branch can fire, queuing two toasts and two exits.
                if(!liveStatus){
                    killApp(context, mSharedPref.getString("remarks", "Application version is invalid. Please contact support team to continue!") );
                }
            }
        });
    }

    private void killApp(final Context context, String message){
        // Persisting false makes later launches exit too whenever the check fails again.
        mSharedPref.edit().putBoolean("live_status", false).apply();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Handler handler=new Handler();
        // Handler() binds to the calling thread's Looper, and the 2000 ms delay gives the toast
        // time to appear before System.exit ends the process.
        handler.postDelayed(() -> System.exit(0), 2000);
    }

    private void validitySuccessHandler(final Context context, JSONObject response){
        try {
            // Both fields are read before anything is stored, so a reply missing either key throws
            // JSONException, is caught below, and leaves both the cache and the app untouched.
            boolean liveStatus=response.getBoolean("live_status");
            String mRemarks=response.getString("remarks");
            Log.i(TAG+":liveStatus", String.valueOf(liveStatus));
            Log.i(TAG+":remarks", String.valueOf(mRemarks));
            mSharedPref.edit().putBoolean("live_status", liveStatus).apply();
            mSharedPref.edit().putString("remarks", mRemarks).apply();
            if(!liveStatus){
                killApp(context, mSharedPref.getString("remarks", "Application version is invalid. Please contact support team to continue!") );
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
