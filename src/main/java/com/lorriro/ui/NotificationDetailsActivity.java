/*
 * Shows the title and body extras of the intent and, when a url extra is present and non-empty,
 * reveals a button that opens WebViewActivity with the same title and url. Both onCreate and
 * onNewIntent send the intent through showNotification, so a later notification reaching the
 * running activity replaces what is shown.
 */
package com.lorriro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.view.TextView;

/**
 * Opened from a type 4 push notification: shows its "title" and "body". When the push carried a
 * non-empty "url", a button opens that page.
 */
public class NotificationDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);
        initToolBar(getString(R.string.notification_details_title), true);
        showNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() in step with the notification now on screen.
        setIntent(intent);
        showNotification(intent);
    }

    private void showNotification(Intent intent) {
        final String title = intent.getStringExtra("title");
        final String url = intent.getStringExtra("url");
        ((TextView) findViewById(R.id.notificationTitle)).setText(title);
        ((TextView) findViewById(R.id.notificationBody)).setText(intent.getStringExtra("body"));

        View open = findViewById(R.id.notificationOpenLink);
        // A missing or empty url hides the button; GONE also frees the space it takes in the
        // layout.
        if (TextUtils.isEmpty(url)) {
            open.setVisibility(View.GONE);
        } else {
            open.setVisibility(View.VISIBLE);
            // Each call sets a new listener, so the button always opens the title and url captured
            // on this pass.
            open.setOnClickListener(v -> {
                Intent page = new Intent(this, WebViewActivity.class);
                page.putExtra("title", title);
                page.putExtra("url", url);
                startActivity(page);
            });
        }
    }
}
