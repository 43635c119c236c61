/*
 * Runnable that starts polling a WebView for a value by calling MainActivity.pollWebViewValue with
 * attempt 0 and the generation, WebView, shared answered flag and pending result captured at
 * construction.
 */
package app.bridge;

import android.webkit.WebView;

import com.example.fmo_show.MainActivity;
import kotlin.jvm.internal.Ref;
import results.ChannelResult;

public final class WebViewLoadTask implements Runnable {
    public final Ref.BooleanRef ref;
    public final int generation;
    public final MainActivity activity;
    public final WebView webView;
    public final ChannelResult result;

    public WebViewLoadTask(Ref.BooleanRef answeredRef, int generation, MainActivity mainActivity, WebView webView, ChannelResult result) {
        this.ref = answeredRef;
        this.generation = generation;
        this.activity = mainActivity;
        this.webView = webView;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The generation passed on is the one captured when this task was built, which
        // JsResultCallback later compares with the activity's current webViewGeneration.
        MainActivity.pollWebViewValue(this.generation, 0, this.webView, this.ref, this.activity, this.result);
    }
}
