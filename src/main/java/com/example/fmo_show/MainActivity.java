/*
 * Hosts the Flutter side, where each name in CHANNELS is served by a ChannelHandler whose mode is
 * the channel's index. Audio chunks run on audioExecutor against audioTrack, and stopAudio tears
 * the track down from any thread. onStart and onStop tell an enabled overlay service which side
 * owns audio. The site value comes from a hidden web view that ActivityTask creates and that
 * pollWebViewValue, JsResultCallback and WebViewPollRetry query repeatedly until deliverValue
 * answers once. webViewGeneration, the webView field and a shared BooleanRef silence polls that
 * have gone stale.
 */
package com.example.fmo_show;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.bridge.ChannelHandler;
import app.bridge.JsResultCallback;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import kotlin.jvm.internal.Ref;
import results.ChannelResult;
import support.OverlayStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the Flutter UI and answers its platform channels through ChannelHandler. Local audio is
 * played here while the app is in front; the site value is read through a hidden web view.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Inserting or reordering a name shifts the mode of every channel after it.
     */
    private static final String[] CHANNELS = {
            "com.example.fmo_show/app",
            "com.example.fmo_show/audio",
            "com.example.fmo_show/site",
            "com.example.fmo_show/overlay",
            "com.example.fmo_show/image",
    };

    // Gives up on the web view value after this many polls, answering null.
    private static final int MAX_POLL_ATTEMPTS = 20;

    /**
     * Evaluates to the counter element's text, or an empty string while that element is absent.
     * evaluateJavascript hands this back JSON-quoted, e.g. "\"1234\"".
     */
    private static final String READ_SITE_UV_JS =
            "(function(){var e=document.getElementById('busuanzi_value_site_uv');return e?e.textContent:'';})()";

    /**
     * Volatile because AudioTask reads it on audioExecutor while stopAudio clears it from the
     * caller's thread.
     */
    public volatile AudioTrack audioTrack;
    public boolean muted;
    public int prebufferBytes;
    /**
     * Counts written bytes only until playbackStarted is set; AudioTask calls play once it reaches
     * prebufferBytes.
     */
    public int bufferedBytes;
    public boolean playbackStarted;
    /**
     * A single thread, so chunks reach the track in the order they were submitted.
     */
    public final ExecutorService audioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Polls and retries are posted here so that every web view call stays on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one live hidden web view. Pollers compare their view with it, so clearing it stops their
     * polls.
     */
    public WebView webView;
    // Bumped for every new web view, so callbacks of a replaced one are dropped.
    public int webViewGeneration;

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        // The channel's index is the ChannelHandler mode that serves it.
        for (int i = 0; i < CHANNELS.length; i++) {
            engine.setHandler(CHANNELS[i], new ChannelHandler(this, i));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only this hands audio back from the overlay to the app.
        sendOverlayAction("com.example.fmo_show.overlay.APP_FOREGROUND");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only this lets the overlay start its own audio in the background.
        sendOverlayAction("com.example.fmo_show.overlay.APP_BACKGROUND");
    }

    @Override
    protected void onDestroy() {
        // Audio stops before the executor shuts down; queued AudioTasks that still run then find a
        // null track and return.
        stopAudio();
        audioExecutor.shutdown();
        WebView view = webView;
        // Cleared before destroy, so a pending poll or deliverValue sees a mismatch and leaves the
        // view alone.
        webView = null;
        if (view != null) {
            try {
                view.destroy();
            } catch (Throwable ignored) {
            }
        }
        super.onDestroy();
    }

    private void sendOverlayAction(String action) {
        // With the overlay off the service is never started by these notices.
        if (!OverlayStatus.isEnabled(this)) {
            return;
        }
        try {
            startService(new Intent(this, OverlayService.class).setAction(action));
        } catch (Throwable ignored) {
            // A refused start (e.g. from the background) just drops the notice.
        }
    }

    /**
     * Can be called repeatedly and from any thread. The field is cleared before the track is torn
     * down, so writers never see a track that is being released.
     */
    public void stopAudio() {
        AudioTrack track = audioTrack;
        audioTrack = null;
        // Resetting the counters makes the next track fill its prebuffer again before play.
        bufferedBytes = 0;
        playbackStarted = false;
        if (track == null) {
            return;
        }
        // Each teardown step is guarded on its own, so a failing pause or flush still lets release
        // run.
        try {
            track.pause();
        } catch (Throwable ignored) {
        }
        try {
            track.flush();
        } catch (Throwable ignored) {
        }
        try {
            track.stop();
        } catch (Throwable ignored) {
        }
        try {
            track.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each call asks the page once; JsResultCallback then either delivers a value or reposts a
     * WebViewPollRetry with the next attempt.
     */
    public static void pollWebViewValue(int generation, int attempt, WebView webView, Ref.BooleanRef ref, MainActivity activity, ChannelResult result) {
        // Stale polls stop silently: the value was delivered, or a newer web view took over.
        if (ref.element || generation != activity.webViewGeneration || activity.webView != webView) {
            return;
        }
        // E.g. after twenty empty answers the result is answered with null, and the page is not
        // asked again.
        if (attempt >= MAX_POLL_ATTEMPTS) {
            deliverValue(ref, activity, webView, result, null);
            return;
        }
        webView.evaluateJavascript(READ_SITE_UV_JS, new JsResultCallback(generation, attempt, webView, ref, activity, result));
    }

    /**
     * Answers the result at most once and destroys the web view if it is still the current one. A
     * replaced view was already destroyed by ActivityTask or onDestroy.
     */
    public static void deliverValue(Ref.BooleanRef ref, MainActivity activity, WebView webView, ChannelResult result, Object value) {
        // The channel result may be answered only once.
        if (ref.element) {
            return;
        }
        // Set before success, so any later delivery through any path returns early.
        ref.element = true;
        result.success(value);
        if (activity.webView == webView) {
            activity.webView = null;
            try {
                webView.destroy();
            } catch (Throwable ignored) {
            }
        }
    }
}
