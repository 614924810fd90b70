/*
 * Shows a star-rating dialog configured through RatingArgs, with an optional comment. Submit
 * requires a comment and posts status "1". "Not now" posts status "0", or just closes the dialog
 * when a non-empty solarModel puts it in solar mode. Solar mode also switches the endpoint, omits
 * the status, and adds the model. A confirmed rating of 4 or more opens the store listing. Callers
 * fill RatingArgs, construct the dialog, then call show, which displays nothing unless the
 * required fields are set.
 */
package com.lorriro.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.TextInputLayout;
import com.willy.ratingbar.ScaleRatingBar;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingDialog {

    /**
     * Sent as the "status" field. STATUS_NOT_NOW also makes the rating field an empty string.
     */
    private final String STATUS_RATED = "1";
    private final String STATUS_NOT_NOW = "0";

    private RatingArgs ratingArgs;
    private Dialog dialog;
    private ScaleRatingBar ratingBar;
    private EditText etComments;
    private TextInputLayout tilComments;
    private AppCompatButton btnNotNow;
    private AppCompatButton btnSubmit;
    /**
     * Fixed at construction; changing solarModel afterwards has no effect.
     */
    private boolean isFromSolar;

    /**
     * The context must already be set here, because setDialog uses it before show runs its null
     * checks. Order matters: the dialog, then its views, then the listeners on them.
     */
    public RatingDialog(RatingArgs ratingArgs) {
        this.ratingArgs = ratingArgs;
        this.isFromSolar = !TextUtils.isEmpty(ratingArgs.solarModel);
        setDialog();
        initViews();
        setListeners();
    }

    private void setDialog() {
        dialog = new Dialog(ratingArgs.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rating);
        // Forces full-width layout, since a Dialog otherwise wraps its content.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        // Back or an outside tap dismisses without sending anything.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        ratingBar = dialog.findViewById(R.id.ratingBar);
        ratingBar.setAnimation(null);
        etComments = dialog.findViewById(R.id.etComments);
        tilComments = dialog.findViewById(R.id.tilComments);
        btnNotNow = dialog.findViewById(R.id.btnNotNow);
        btnSubmit = dialog.findViewById(R.id.btnSubmit);
    }

    private void setListeners() {
        etComments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error is cleared as soon as text exists. Emptying the field again does not
                // restore it until Submit is pressed.
                if (s.length() > 0) {
                    tilComments.setError(null);
                    tilComments.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Clamps the rating to at least 1. For example, dragging to 0 sets 1, which fires this
        // listener again and then passes. As a result, a submitted rating is always at least 1.
        ratingBar.setOnRatingChangeListener((ratingBar, rating, fromUser) -> {
            if (rating < 1) {
                ratingBar.setRating(1);
            }
        });
        btnSubmit.setOnClickListener(v -> {
            if (TextUtils.isEmpty(etComments.getText().toString())) {
                tilComments.setError(ratingArgs.context.getString(R.string.comment_error_message));
            } else {
                submitRating(STATUS_RATED);
            }
        });
        btnNotNow.setOnClickListener(v -> {
            // In solar mode "not now" is purely local, so the STATUS_NOT_NOW request path is never
            // used there.
            if (isFromSolar) {
                dialog.dismiss();
            } else {
                submitRating(STATUS_NOT_NOW);
            }
        });
    }

    /**
     * Tries the market: URI first. If no app handles it, ActivityNotFoundException triggers the
     * web listing URL for the same package name.
     */
    public void navigateToPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + ratingArgs.context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            ratingArgs.context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            ratingArgs.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + ratingArgs.context.getPackageName())));
        }
    }

    public void show() {
        // Every RatingArgs field except solarModel must be non-null; otherwise nothing is shown
        // and only a log line is written.
        if (ratingArgs.userId != null && ratingArgs.refreshToken != null &&
                ratingArgs.accessToken != null && ratingArgs.context != null &&
                ratingArgs.alertHelper != null && ratingArgs.progressHUD != null &&
                ratingArgs.requestHelper != null) {
            dialog.show();
        } else {
            Log.e("RatingDialogError", "Variable unassigned");
        }
    }

    private void submitRating(String status) {
        if (ratingArgs.progressHUD != null) {
            ratingArgs.progressHUD.show();
        }
        Map<String, String> headers = Util.getSimpleJsonRequestHeader();
        // The access token travels as a header, while the refresh token is passed separately to
        // simpleJsonAuthRequest.
        headers.put("Access-Token", ratingArgs.accessToken);
        headers.put("platform", "2");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", ratingArgs.userId);
            if (!isFromSolar) {
                jsonObject.put("status", status);
            }
            // The cast truncates, so 3.5 stars is sent as 3.
            jsonObject.put("rating", status.equals(STATUS_NOT_NOW) ? "" : (int) ratingBar.getRating());
            jsonObject.put("comment", etComments.getText().toString());
            if (isFromSolar) {
                jsonObject.put("model", ratingArgs.solarModel);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            showErrorDialog(status.equals(STATUS_NOT_NOW));
        }

        // Solar mode selects the grid endpoint.
        String url = isFromSolar ? "https://service.example/mobileapps/verano/index.php?user/grid/submitRating" :
                "https://service.example/mobileapps/verano/index.php?user/submitRating";

        ratingArgs.requestHelper.simpleJsonAuthRequest(Request.Method.POST, url,
                ratingArgs.refreshToken, headers, jsonObject, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (ratingArgs.progressHUD != null && ratingArgs.progressHUD.isShowing()) {
                            ratingArgs.progressHUD.dismiss();
                        }
                        try {
                            // Success needs both statusCode 200 and a statusMessage of "Success"
                            // in any case; anything else is treated as a failure.
                            if (response.getInt("statusCode") == 200 && response.getString("statusMessage").equalsIgnoreCase("Success")) {
                                dialog.dismiss();
                                // Reads the bar's current value. For example, 4.0 opens the store,
                                // while 3.0 only closes the dialog.
                                if (status.equals(STATUS_RATED) && ratingBar.getRating() >= 4) {
                                    navigateToPlayStore();
                                }
                            } else {
                                // A failed "not now" also closes the dialog, while a failed rating
                                // keeps it open so the user can retry.
                                showErrorDialog(status.equals(STATUS_NOT_NOW));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            showErrorDialog(status.equals(STATUS_NOT_NOW));
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Stays true unless the error body carries a statusMessage. True leads to
                        // the generic error alert; false shows the server's message as a toast and
                        // closes both the HUD and the dialog.
                        boolean isConnected = true;
                        // Without a response body there is no server message to show
                        if (error.networkResponse != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                                if (jsonObject.has("statusMessage")) {
                                    isConnected = false;
                                    Toast.makeText(ratingArgs.context, jsonObject.getString("statusMessage"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException | UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (isConnected) {
                            showErrorDialog(status.equals(STATUS_NOT_NOW));
                        } else {
                            if (ratingArgs.progressHUD != null && ratingArgs.progressHUD.isShowing()) {
                                ratingArgs.progressHUD.dismiss();
                            }
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * Always shows the generic error alert and hides the HUD. The rating dialog itself is closed
     * only when isDismiss is true.
     */
    private void showErrorDialog(boolean isDismiss) {
        ratingArgs.alertHelper.showAlert(ratingArgs.context.getString(R.string.error_common),
                ratingArgs.context.getString(R.string.ok), true);
        if (ratingArgs.progressHUD != null && ratingArgs.progressHUD.isShowing()) {
            ratingArgs.progressHUD.dismiss();
        }
        if (isDismiss) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Plain holder filled by the caller before constructing RatingDialog. solarModel defaults to
     * empty, which means non-solar mode.
     */
    public static class RatingArgs {
        public Context context;
        public AlertHelper alertHelper;
        public RequestHelper requestHelper;
        public KProgressHUD progressHUD;
        public String accessToken;
        public String refreshToken;
        public String userId;
        public String solarModel = "";
    }
}
