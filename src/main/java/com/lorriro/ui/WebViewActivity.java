package com.lorriro.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.lorriro.BaseActivity;
import com.lorriro.R;

/**
 * Shows the web page given in the "url" extra under the "title" extra, e.g. the FAQ or the
 * customer-care page. Back goes back through the pages visited before closing.
 */
public class WebViewActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        String title = getIntent().getStringExtra("title");
        initToolBar(title == null ? getString(R.string.app_name) : title, true);
        mWebView = findViewById(R.id.webPage);
        WebViewFragment.loadPage(mWebView, findViewById(R.id.webPageProgress), getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
