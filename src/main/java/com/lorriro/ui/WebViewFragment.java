/*
 * Shows a web page whose title and URL arrive as fragment arguments set by newInstance; when the
 * host is MainActivity, the title goes into that activity's toolbar. The static loadPage turns on
 * JavaScript and DOM storage, ties a progress bar to page loading and starts the load, and
 * WebViewActivity reuses it for its own view. The fragment holds its WebView only from
 * onViewCreated to onDestroyView, where it is stopped and destroyed.
 */
package com.lorriro.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.lorriro.R;

/**
 * Shows a web page, such as the privacy policy, inside the main screen under the given title.
 */
public class WebViewFragment extends Fragment {

    private static final String TITLE = "title";
    private static final String URL = "url";

    private WebView mWebView;

    public static WebViewFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(URL, url);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In any other host the title argument is not shown anywhere.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        }
        mWebView = view.findViewById(R.id.webPage);
        loadPage(mWebView, view.findViewById(R.id.webPageProgress), getArguments().getString(URL));
    }

    /**
     * Loads the URL in the view, keeping links inside it; the progress bar shows until the page
     * has finished loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static void loadPage(WebView webView, ProgressBar progressBar, String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Setting a WebViewClient keeps followed links inside this view, and its callbacks show
        // and hide the progress bar for every page, including pages reached through links.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // A null URL leaves the view blank and the progress bar at whatever visibility the layout
        // gave it.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroyView() {
        // The null check and reset make a second call harmless, e.g. when the view is destroyed
        // and created again.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
