/*
 * Carries one poll's state across a delay on the main handler. When run, it calls
 * MainActivity.pollWebViewValue with the same generation, view, BooleanRef and result. Those let
 * that poll drop itself once the result has been answered or the view replaced.
 */
package app.bridge;

import android.webkit.WebView;

import com.example.fmo_show.MainActivity;
import kotlin.jvm.internal.Ref;
import results.ChannelResult;

/**
 * Posted after a poll found no usable value; polls again with the next attempt number.
 */
public final class WebViewPollRetry implements Runnable {
    public final int attempt;
    public final int generation;
    public final WebView webView;
    public final Ref.BooleanRef ref;
    public final MainActivity activity;
    public final ChannelResult result;

    public WebViewPollRetry(int attempt, int generation, WebView webView, Ref.BooleanRef ref, MainActivity activity, ChannelResult result) {
        this.attempt = attempt;
        this.generation = generation;
        this.webView = webView;
        this.ref = ref;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        // Raising the attempt here is what lets the poll reach MAX_POLL_ATTEMPTS and answer null
        // rather than repeat forever.
        MainActivity.pollWebViewValue(generation, attempt + 1, webView, ref, activity, result);
    }
}
