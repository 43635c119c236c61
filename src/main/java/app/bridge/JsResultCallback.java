/*
 * Receives the string returned by a JavaScript evaluation in a WebView and turns it into a
 * positive integer for a pending ChannelResult. A parsed value is delivered through
 * MainActivity.deliverValue; anything else schedules a WebViewPollRetry 500 ms later with the same
 * attempt, generation, WebView and shared answered flag. The flag is shared by all attempts of one
 * request.
 */
package app.bridge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.example.fmo_show.MainActivity;
import results.ChannelResult;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class JsResultCallback implements ValueCallback<String> {
    public final Ref.BooleanRef ref;
    public final int generation;
    public final MainActivity activity;
    public final WebView webView;
    public final ChannelResult result;
    public final int attempt;

    public JsResultCallback(int generation, int attempt, WebView webView, Ref.BooleanRef answeredRef, MainActivity mainActivity, ChannelResult result) {
        this.ref = answeredRef;
        this.generation = generation;
        this.activity = mainActivity;
        this.webView = webView;
        this.result = result;
        this.attempt = attempt;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String value) {
        Ref.BooleanRef answeredRef = this.ref;
        MainActivity mainActivity = this.activity;
        // Late callbacks are dropped once the request has been answered, the activity's generation
        // has moved on, or its WebView has been replaced.
        if (answeredRef.element || this.generation != mainActivity.webViewGeneration || mainActivity.webView != this.webView) {
            return;
        }
        String cleaned = null;
        if (value != null) {
            String trimmed = StringsKt.trim(value).toString();
            // strip the double quotes around the JavaScript string result
            int start = 0;
            int end = trimmed.length() - 1;
            // Leading and trailing quotes are stripped and escaped quotes inside are unescaped:
            // "\"42\"" becomes 42.
            while (start <= end && trimmed.charAt(start) == '"') {
                start++;
            }
            while (end >= start && trimmed.charAt(end) == '"') {
                end--;
            }
            cleaned = StringsKt.trim(StringsKt.replace(trimmed.substring(start, end + 1), "\\\"", "\"", false)).toString();
        }
        Integer parsed = StringsKt.toIntOrNull(cleaned != null ? cleaned : "");
        // A null, non-numeric, zero or negative result retries; a JavaScript null arrives as
        // "null" and so retries.
        if (parsed == null || parsed.intValue() <= 0) {
            mainActivity.handler.postDelayed(new WebViewPollRetry(this.attempt, this.generation, this.webView, answeredRef, mainActivity, this.result), 500L);
        } else {
            MainActivity.deliverValue(answeredRef, mainActivity, this.webView, this.result, parsed);
        }
    }
}
