/*
 * Replaces any earlier hidden web view with a new one that loads baseUrl, then posts a
 * WebViewLoadTask on the main handler to start polling it. The raised webViewGeneration and the
 * new view make every callback of an earlier request stop at its stale check.
 */
package runnables;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.WebViewLoadTask;
import com.example.fmo_show.MainActivity;
import kotlin.jvm.internal.Ref;
import results.ChannelResult;

/**
 * Runs on the UI thread. Mode 7 (the only one) loads baseUrl in a fresh hidden web view and
 * starts polling it for the site value, which answers the result.
 */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final String baseUrl;
    public final ChannelResult result;
    public final int mode;

    public ActivityTask(MainActivity activity, String baseUrl, ChannelResult result, int mode) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // A new generation turns the callbacks of any earlier request into no-ops; that request
        // is then never answered.
        int generation = ++mainActivity.webViewGeneration;
        WebView oldView = mainActivity.webView;
        // Cleared before destroy, so polls of the old view fail their identity check too.
        mainActivity.webView = null;
        if (oldView != null) {
            try {
                oldView.destroy();
            } catch (Throwable ignored) {
            }
        }
        WebView webView = new WebView(mainActivity);
        WebSettings settings = webView.getSettings();
        // The poll script needs JavaScript enabled.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        mainActivity.webView = webView;
        webView.loadUrl(baseUrl);
        // One BooleanRef per request, shared by all its polls and callbacks, so this result is
        // answered at most once.
        mainActivity.handler.post(new WebViewLoadTask(new Ref.BooleanRef(), generation, mainActivity, webView, result));
    }
}
