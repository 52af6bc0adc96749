package com.solrodex.sgp.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodex.sgp.activity.SgpWebviewActivity;

/**
 * The game's web view, inflated from the webview layouts as R.id.sgpWebView. It owns the
 * JavaScript bridge, which pages reach as window.sgp.
 */
public class SgpWebView extends WebView {

    /** Created by setActivity; the activity's lifecycle pauses, resumes and releases its sounds. */
    public SgpJavaScriptInterface jsInterface = null;

    public SgpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Enables JavaScript, adds the bridge and keeps every navigation inside this view.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setActivity(SgpWebviewActivity activity) {
        // A new bridge on every call; the name "sgp" becomes visible to script only from the next
        // page load, so call this before loadStartUrl.
        jsInterface = new SgpJavaScriptInterface(activity);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(jsInterface, "sgp");
        // A plain WebViewClient keeps link navigation in this view instead of handing it to a
        // browser.
        setWebViewClient(new WebViewClient());
    }

    public void loadStartUrl(String url) {
        loadUrl(url);
    }

    /**
     * @param url url a page, or "javascript:..." to run script in the current page
     */
    public void loadPage(String url) {
        loadUrl(url);
    }

    /**
     * @param clearCache clearCache true after a purchase or the history screen, so the page shows
     * the server's new state
     */
    public void reloadUrl(String url, boolean clearCache) {
        if (clearCache) {
            // The WebView cache is shared by the whole app, and true also removes its disk files.
            clearCache(true);
        }
        loadUrl(url);
    }
}
