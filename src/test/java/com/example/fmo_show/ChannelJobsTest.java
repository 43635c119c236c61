/*
 * Drives MainActivity and OverlayService the way the Flutter engine does, through the AppHost
 * helper. It covers each channel's methods and the audio hand-off between app and overlay. It also
 * covers web view polling with its 500 ms retries and twenty-try limit, image saving, and the
 * overlay window's dragging, tapping and closing. Robolectric shadows stand in for the audio
 * track, the web view, the main looper and the window manager.
 */
package com.example.fmo_show;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static host.AppHost.describe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each channel job and the overlay window, through MainActivity as the Flutter engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * Prefix of the overlay service actions; the tests append the action name.
     */
    private static final String ACTION = "com.example.fmo_show.overlay.";

    /**
     * Grants the overlay permission, switches the overlay on through the channel and delivers the
     * resulting intents so that the service is created, then returns that service.
     */
    private static OverlayService enable(AppHost host) {
        host.setOverlayPermission(true);
        host.call("overlay", "setEnabled", Map.of("enabled", true));
        host.deliverServiceIntents();
        return host.service();
    }

    @Test
    public void appAnswersTheManifestVersionName() {
        assertEquals("1.0.0", new AppHost().call("app", "getVersionName", null).value);
    }

    @Test
    public void unknownMethodsAreNotImplementedOnEachChannel() {
        AppHost host = new AppHost();
        // The five channels in CHANNELS order must each answer notImplemented for a method they do
        // not know.
        for (String channel : new String[] {"app", "audio", "site", "overlay", "image"}) {
            assertTrue(channel, host.call(channel, "unknown", null).notImplemented);
        }
    }

    @Test
    public void audioPlaysAfterThePrebufferDropsMutedAndOverlayOwnedWritesAndFeedsTheLevelMeter() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.activity;
        OverlayService service = enable(host);
        List<Integer> written = new ArrayList<>();
        // Records the byte count of every write that reaches a shadow track, to tell written
        // chunks from dropped ones.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        // 320 bytes with every odd byte set, a loud chunk that the meter treats as full scale.
        byte[] loud = new byte[320];
        for (int i = 1; i < loud.length; i += 2) {
            loud[i] = 0x7f;
        }

        host.call("audio", "start", Map.of("sampleRate", 8000));
        AudioTrack track = activity.audioTrack;
        assertEquals(8000, track.getSampleRate());
        host.call("audio", "write", loud);
        // An empty task on the one-thread audio executor finishes only after the earlier writes,
        // so it serves as a barrier before state is checked.
        activity.audioExecutor.submit(() -> { }).get();
        // 8 kHz: playback starts once 640 bytes (80 ms) are in.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        // The second 320 bytes reaches 640 and starts play; the empty chunk adds no write, so the
        // listener sees two.
        host.call("audio", "write", loud);
        host.call("audio", "write", new byte[0]);
        activity.audioExecutor.submit(() -> { }).get();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(List.of(320, 320), written);

        // A muted write, then a write after backgrounding has given audio to the overlay, are both
        // dropped from the app's track.
        host.call("audio", "setMuted", true);
        host.call("audio", "write", loud);
        host.call("audio", "setMuted", false);
        host.background();
        host.deliverServiceIntents();
        host.call("audio", "write", loud);
        activity.audioExecutor.submit(() -> { }).get();
        // The four loud chunks are the two played, the muted one and the overlay-owned one, so the
        // meter reads 1 - 1/2^4 = 0.9375.
        assertEquals(2, written.size());
        // Four full-scale chunks reached the meter (each halves the distance to 1); the empty none.
        assertEquals(0.9375f, service.audioLevel, 0f);

        host.call("audio", "stop", null);
        // stop clears the field and releases the track, which then reports uninitialized.
        assertNull(activity.audioTrack);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void siteAsksTheWebViewForTheCounterEvery500msAndGivesUpAfter20Tries() {
        AppHost host = new AppHost();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        AppHost.Reply reply = host.call("site", "getSiteUv", Map.of("baseUrl", "https://site.test/"));
        // Idling runs ActivityTask and the load task, so the web view exists and has been asked
        // once.
        looper.idle();
        assertEquals("https://site.test/", shadowOf(host.activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(host.activity.webView).getLastEvaluatedJavascript().contains("busuanzi_value_site_uv"));
        // An empty string and a non-number both count as no value. Each answer schedules the next
        // question exactly 500 ms later: the callback is unchanged at 499 ms and replaced at 500
        // ms.
        for (String value : new String[] {"\"\"", "\"abc\""}) {
            ValueCallback<String> asked = shadowOf(host.activity.webView).getLastEvaluatedJavascriptCallback();
            asked.onReceiveValue(value);
            looper.idleFor(Duration.ofMillis(499));
            assertSame(asked, shadowOf(host.activity.webView).getLastEvaluatedJavascriptCallback());
            looper.idleFor(Duration.ofMillis(1));
            assertNotSame(asked, shadowOf(host.activity.webView).getLastEvaluatedJavascriptCallback());
        }
        assertFalse(reply.answered);
        // A quoted number is parsed and answered as an Integer.
        shadowOf(host.activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1234\"");
        assertEquals(1234, reply.value);

        // A second request gets a fresh web view and generation; the first reply was already
        // settled.
        reply = host.call("site", "getSiteUv", Map.of("baseUrl", "https://site.test/"));
        looper.idle();
        ValueCallback<String> previous = null;
        // Twenty empty answers each lead to a new question, with the reply still open. The poll
        // due after the last one answers null instead of asking.
        for (int i = 0; i < 20; i++) {
            assertFalse(reply.answered);
            ValueCallback<String> asked = shadowOf(host.activity.webView).getLastEvaluatedJavascriptCallback();
            assertNotSame(previous, asked);
            asked.onReceiveValue("\"\"");
            looper.idleFor(Duration.ofMillis(500));
            previous = asked;
        }
        assertTrue(reply.answered);
        assertNull(reply.value);
    }

    @Test
    public void imageSavesUnderPicturesFmoShowRejectsEmptyBytesAndRenamesNonPng() throws Exception {
        AppHost host = new AppHost();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // Expected location: the FMOShow folder under the app-specific Pictures directory.
        File file = new File(host.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "FMOShow/a.png");
        assertEquals(file.getAbsolutePath(), host.call("image", "savePng", Map.of("bytes", png, "fileName", "a.png")).value);
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        // An empty byte array is refused with an error code, not saved.
        assertEquals("EMPTY_PNG", host.call("image", "savePng", Map.of("bytes", new byte[0], "fileName", "b.png")).errorCode);
        // A name not ending in .png is replaced by sstv_, digits and .png.
        String renamed = (String) host.call("image", "savePng", Map.of("bytes", png, "fileName", "a.jpg")).value;
        assertTrue(renamed, new File(renamed).getName().matches("sstv_\\d+\\.png"));
    }

    @Test
    public void overlayChannelWritesPrefsAndIntentsAndTheWindowShowsTheUpdate() throws Exception {
        AppHost host = new AppHost();
        SharedPreferences prefs = host.activity.getSharedPreferences("fmo_overlay_native", 0);
        // Without the permission, setEnabled answers false, opens the overlay permission settings
        // for this package and starts no service.
        assertEquals(false, host.call("overlay", "isEnabled", null).value);
        assertEquals(false, host.call("overlay", "setEnabled", Map.of("enabled", true)).value);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.example.fmo_show",
                describe(shadowOf(host.application()).getNextStartedActivity()));
        assertTrue(host.deliverServiceIntents().isEmpty());
        enable(host);
        assertEquals(true, host.call("overlay", "isEnabled", null).value);

        // configureAudio both sends an intent and stores both flags in the overlay's preferences.
        host.call("overlay", "configureAudio", Map.of("muted", true, "muteSelfAudio", true));
        assertEquals(ACTION + "CONFIGURE_AUDIO .OverlayService audioMuted=true muteSelfAudio=true",
                describe(host.deliverServiceIntents().get(0)));
        assertTrue(prefs.getBoolean("audioMuted", false) && prefs.getBoolean("muteSelfAudio", false));

        int port;
        // Binding and closing a socket yields a port that nothing listens on, so the service's
        // connection attempts fail without a server.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // A blank host or a zero port is refused: nothing is stored and no intent is sent.
        host.call("overlay", "configure", Map.of("host", " ", "port", port));
        host.call("overlay", "configure", Map.of("host", "127.0.0.1", "port", 0));
        assertFalse(prefs.contains("host") || prefs.contains("port"));
        assertTrue(host.deliverServiceIntents().isEmpty());
        // The host is trimmed, and the stored and sent protocol is ws even though http was given.
        host.call("overlay", "configure", Map.of("host", " 127.0.0.1 ", "port", port, "protocol", "http"));
        assertEquals(ACTION + "CONFIGURE .OverlayService host=127.0.0.1 port=" + port + " protocol=ws",
                describe(host.deliverServiceIntents().get(0)));
        assertEquals("127.0.0.1:" + port + ":ws", prefs.getString("host", "") + ":" + prefs.getInt("port", 0) + ":" + prefs.getString("protocol", ""));

        // Text fields are trimmed before being sent, e.g. the callsign's blanks.
        host.call("overlay", "update", Map.of("callsign", " BA1ABC ", "stationName", "Home", "qth", "北京",
                "lastCallsign", "BG2XYZ", "todayQsoCount", 3, "style", "eink"));
        assertEquals(ACTION + "UPDATE .OverlayService callsign=BA1ABC lastCallsign=BG2XYZ qth=北京 stationName=Home"
                + " style=eink todayQsoCount=3", describe(host.deliverServiceIntents().get(0)));
        // One second of main-looper time lets the service apply the update to its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        OverlayService service = host.service();
        assertEquals("BA1ABC BG2XYZ Home 北京 eink", service.callsignView.getText() + " " + service.lastCallsignView.getText()
                + " " + service.stationNameView.getText() + " " + service.qthView.getText() + " " + service.waveformView.style);
        host.destroyService(); // drops the sockets it opened to the closed port
    }

    @Test
    public void backgroundAndForegroundTellTheEnabledOverlay() {
        AppHost host = new AppHost();
        // With the overlay off, going to the background and back sends nothing.
        host.background();
        host.foreground();
        assertTrue(host.deliverServiceIntents().isEmpty());
        OverlayService service = enable(host);
        host.background();
        assertEquals(ACTION + "APP_BACKGROUND", host.deliverServiceIntents().get(0).getAction());
        // APP_BACKGROUND gives audio to the overlay and APP_FOREGROUND takes it back, which also
        // flips inForeground.
        assertTrue(OverlayService.audioOwnedByOverlay && !service.inForeground);
        host.foreground();
        assertEquals(ACTION + "APP_FOREGROUND", host.deliverServiceIntents().get(0).getAction());
        assertTrue(!OverlayService.audioOwnedByOverlay && service.inForeground);

        // The service is gone and the permission revoked: the notices must not try to add a window.
        host.destroyService();
        host.setOverlayPermission(false);
        host.background();
        host.foreground();
        // The enabled preference is still on, so both notices are still sent.
        assertEquals(2, host.deliverServiceIntents().size());
        assertNull(host.service().overlayRoot);
    }

    @Test
    public void windowDragsWithinTheScreenOpensTheAppOnTapAndClosesOnX() {
        AppHost host = new AppHost();
        OverlayService service = enable(host);
        WindowManager.LayoutParams params = service.overlayParams;
        View root = service.overlayRoot;
        // Starting place, read before any drag.
        int x = params.x;
        int y = params.y;
        host.drag(10, 20);
        assertEquals((x + 10) + "," + (y + 20), params.x + "," + params.y);
        // An oversized drag clamps to the bottom-right corner so the whole window stays on screen,
        // and the clamped place is saved to preferences.
        host.drag(5000, 5000);
        Resources resources = service.getResources();
        int right = resources.getDisplayMetrics().widthPixels - root.getWidth();
        assertEquals(right + "," + (resources.getDisplayMetrics().heightPixels - root.getHeight()), params.x + "," + params.y);
        assertEquals(params.x + "," + params.y, service.prefs().getInt("x", -1) + "," + service.prefs().getInt("y", -1));
        // Dragging alone must not launch the app.
        assertNull(shadowOf(host.application()).getNextStartedActivity());

        host.tap();
        Intent launch = shadowOf(host.application()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // After the landscape change the window must still sit at the clamped right edge and at
        // the bottom worked out from the current display height.
        host.configurationChange("+land");
        assertEquals(right + "," + (resources.getDisplayMetrics().heightPixels - root.getHeight()), params.x + "," + params.y);

        // Closing removes the window, turns the enabled preference off and stops the service
        // itself.
        host.close();
        WindowManager windowManager = service.windowManager;
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(root));
        assertFalse(service.prefs().getBoolean("enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
