/*
 * Checks OverlayService's rules for socket traffic with no server at all. Listeners are built
 * directly, given the service and a generation number, and fed frames by hand; the static helpers
 * are called directly. Each test gets a fresh service that has only run onCreate and has
 * preferences that allow it to connect.
 */
package com.example.fmo_show;

import android.os.Looper;
import android.os.SystemClock;

import app.bridge.NativeAudioSocketListener;
import app.bridge.NativeQsoSocketListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import okio.ByteString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocketRulesTest {
    /** A running service that may connect (enabled, permitted, an endpoint), with no socket open. */
    private static OverlayService service() {
        ShadowSettings.setCanDrawOverlays(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("fmo_overlay_native", 0).edit()
                .putBoolean("enabled", true).putString("host", "127.0.0.1").putInt("port", 9).apply();
        return Robolectric.buildService(OverlayService.class).create().get();
    }

    private static String event(String callsign, Object isSpeaking) throws Exception {
        // putOpt leaves isSpeaking out when it is null, so the null case checks a missing key
        // rather than a JSON null.
        JSONObject data = new JSONObject().put("callsign", callsign).put("grid", "OM89").putOpt("isSpeaking", isSpeaking);
        return new JSONObject().put("type", "qso").put("subType", "callsign").put("data", data).toString();
    }

    @Test
    public void splitJsonObjectsCutsOneFrameIntoItsObjects() {
        // Text outside the objects (junk, a comma, trailing words) is dropped. The braces and the
        // escaped quote inside the string value do not end the second object.
        assertEquals(List.of("{\"a\":{\"b\":1}}", "{\"c\":\"}{\\\"\"}"),
                OverlayService.splitJsonObjects(" junk{\"a\":{\"b\":1}}, {\"c\":\"}{\\\"\"} trailing"));
        assertEquals(List.of("not json"), OverlayService.splitJsonObjects(" not json "));
        assertEquals(List.of(), OverlayService.splitJsonObjects("  "));
    }

    @Test
    public void isSpeakingTakesBooleansNumbersAndWords() throws Exception {
        OverlayService service = service();
        NativeQsoSocketListener events = new NativeQsoSocketListener(service, "events", service.mainGeneration);
        Object[][] cases = {
                {true, true}, {false, false}, {1, true}, {0, false}, {"TRUE", true}, {"1", true},
                {"Yes", true}, {"on", true}, {"no", false}, {"", false}, {null, false},
        };
        // All cases share one service and one callsign. A false case that follows a true one, such
        // as "no" after "on", passes only if that event clears currentCallsign.
        for (Object[] c : cases) {
            events.onMessage(null, event("BG2XYZ", c[0]));
            assertEquals("isSpeaking " + c[0], c[1], service.currentCallsign.equals("BG2XYZ"));
        }
    }

    @Test
    public void aMalformedMessageIsSkippedWithoutLosingTheRest() throws Exception {
        OverlayService service = service();
        // The first object is not valid JSON. Because the frame is cut into objects first, the
        // second one is still handled.
        new NativeQsoSocketListener(service, "events", service.mainGeneration)
                .onMessage(null, "{\"type\":\"qso\",\"data\":{oops}}" + event("BG3AAA", true));
        assertEquals("BG3AAA", service.callsign);
        new NativeQsoSocketListener(service, "main", service.mainGeneration).onMessage(null,
                "{bad json}{\"type\":\"station\",\"subType\":\"getCurrentResponse\",\"code\":0,\"data\":{\"name\":\"Relay 2\"}}");
        assertEquals("Relay 2", service.stationName);
    }

    @Test
    public void callbacksOfASupersededSocketGenerationAreIgnored() throws Exception {
        OverlayService service = service();
        int stale = service.mainGeneration;
        // After closeMainSockets, stale no longer matches the current generation. Both the late
        // message and the late closure must therefore be dropped: no callsign and no retry.
        service.closeMainSockets("restart");
        new NativeQsoSocketListener(service, "events", stale).onMessage(null, event("BG4OLD", true));
        assertEquals("", service.currentCallsign);
        OverlayService.onSocketClosed(service, "main", stale);
        assertFalse(service.reconnectScheduled);

        // The static ownership flag is set so that only the stale generation can explain
        // audioLevel staying 0. It is cleared afterwards because statics outlive the test.
        OverlayService.audioOwnedByOverlay = true;
        new NativeAudioSocketListener(service.audioGeneration - 1, service)
                .onMessage(null, ByteString.of(new byte[]{0, 64, 0, 64}));
        assertEquals(0f, service.audioLevel, 0f);
        OverlayService.audioOwnedByOverlay = false;
    }

    @Test
    public void reconnectBackoffDoublesFrom2sTo30s() {
        OverlayService service = service();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The delay doubles from 2 s and stops at 30 s. So 16 s is followed by 30 s twice, never
        // by 32 s.
        for (long delay : new long[]{2_000, 4_000, 8_000, 16_000, 30_000, 30_000}) {
            // The main and events sockets of one outage schedule a single retry.
            OverlayService.onSocketClosed(service, "main", service.mainGeneration);
            OverlayService.onSocketClosed(service, "events", service.mainGeneration);
            assertTrue(service.reconnectScheduled);
            assertEquals(delay, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            // Removing the posted retry and clearing the flag let the next closure schedule again.
            // Nothing resets the backoff, so it keeps growing.
            service.mainHandler.removeCallbacksAndMessages(null);
            service.reconnectScheduled = false;
        }
    }
}
