/*
 * Runs OverlayService end to end against a StationDevice on a local port, through AppHost and real
 * sockets. connect() starts the device, configures and enables the overlay, and waits for the
 * station name. Each test then drives the device or the app and waits with await, which runs the
 * main looper in real-time steps of 20 ms for at most 5 s.
 */
package com.example.fmo_show;

import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import device.StationDevice;
import host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationDeviceTest {
    private AppHost host;
    private StationDevice device;

    @After
    public void tearDown() throws IOException {
        // The service may already be gone, as after a restart without the permission.
        // destroyService would fail on a null controller.
        if (host != null && host.service() != null) {
            host.destroyService();
        }
        if (device != null) {
            device.close();
        }
    }

    private OverlayService connect() throws IOException {
        device = new StationDevice("BG1ABC", 39.9, 116.4, "Beijing Relay", null).start(0);
        host = new AppHost();
        host.setOverlayPermission(true);
        // Configuring before enabling means the service's first start already knows the device's
        // port.
        host.call("overlay", "configure", Map.of("host", "127.0.0.1", "port", device.port()));
        host.call("overlay", "setEnabled", Map.of("enabled", true));
        host.deliverServiceIntents();
        OverlayService service = host.service();
        // The station name answers station/getCurrent, the last of the four requests a connection
        // sends, so the connection is fully set up here.
        await(() -> text(service.stationNameView).equals("Beijing Relay"));
        return service;
    }

    private void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            host.runFor(Duration.ofMillis(20));
        }
    }

    private List<String> requestNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (String request : device.requests) {
            JSONObject json = new JSONObject(request);
            names.add(json.getString("type") + "/" + json.getString("subType"));
        }
        return names;
    }

    @Test
    public void connectAsksForTheDeviceStateAndShowsIt() throws Exception {
        OverlayService service = connect();
        assertEquals(List.of("user/getInfo", "config/getCordinate", "config/getUserPhyDeviceName", "station/getCurrent"), requestNames());
        SharedPreferences prefs = service.getSharedPreferences("fmo_overlay_native", 0);
        assertEquals("BG1ABC", service.ownCallsign);
        assertEquals("39.9", prefs.getString("localLatitude", null));
        assertEquals("116.4", prefs.getString("localLongitude", null));
    }

    @Test
    public void speakingEventShowsTheQsoAndTheEndMovesItToLast() throws Exception {
        OverlayService service = connect();
        device.qso("BG2XYZ", "OM89");
        await(() -> text(service.callsignView).equals("BG2XYZ"));
        assertEquals("河北廊坊", text(service.qthView));
        // OM89's centre is 117°E 39.5°N. From the device at 116.4°E 39.9°N that is 0.6° east and
        // 0.4° south, about 51 km and 44 km, so southeast and some 67 km away.
        assertEquals("东南 · 约67km", text(service.distanceView));
        assertEquals(View.VISIBLE, service.waveformView.getVisibility());
        assertEquals(View.GONE, service.statusText.getVisibility());

        // While a QSO shows, the waveform replaces the status line. After idle the status line is
        // back and the callsign moves to the last-heard view.
        device.idle();
        await(() -> text(service.callsignView).equals("..."));
        assertEquals("BG2XYZ", text(service.lastCallsignView));
        assertEquals("空闲", text(service.statusText));
        assertEquals(View.VISIBLE, service.statusText.getVisibility());
    }

    @Test
    public void dropReconnectsAfterTheBackoffAndConfigureMovesTheSockets() throws Exception {
        OverlayService service = connect();
        WebSocket events = service.eventsSocket;
        host.call("overlay", "configure", Map.of("host", "127.0.0.1", "port", device.port()));
        host.runFor(Duration.ofMillis(200));
        // Configuring the same host and port keeps the open socket and sends none of the requests
        // again.
        assertSame(events, service.eventsSocket);
        assertEquals(4, device.requests.size());

        // Only the events socket is lost, and the app goes to the background before the retry:
        // the main socket it replaces must be closed, not left connected.
        events.cancel();
        await(() -> service.eventsSocket == null && device.connections("/events") == 0);
        host.background();
        // A reconnect sends all four requests again, so 8 means the events socket came back once.
        // The main socket count staying at 1 shows the new socket replaced the old one.
        await(() -> device.connections("/events") == 1 && device.requests.size() == 8);
        host.runFor(Duration.ofMillis(200));
        assertEquals(1, device.connections("/ws"));
        host.foreground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> device.connections("/ws") == 1 && device.connections("/events") == 1 && device.requests.size() == 12);

        device.drop();
        // This waits with a plain sleep instead of await, so the main looper's clock stays put.
        // The 2 s retry cannot come due before the closure has been seen.
        long end = System.nanoTime() + 5_000_000_000L;
        while (service.mainSocket != null || service.eventsSocket != null || !service.reconnectScheduled) {
            assertTrue("no closure seen", System.nanoTime() < end);
            Thread.sleep(5);
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // After 1999 ms there is still no socket, and the next millisecond opens one. The first
        // retry is again 2 s, even after the earlier reconnects.
        looper.idleFor(Duration.ofMillis(1999));
        assertNull(service.mainSocket);
        looper.idleFor(Duration.ofMillis(1));
        assertNotNull(service.mainSocket);
        await(() -> device.requests.size() >= 16);

        StationDevice other = new StationDevice("BG1ABC", 39.9, 116.4, "Other Relay", null).start(0);
        try {
            host.call("overlay", "configure", Map.of("host", "127.0.0.1", "port", other.port()));
            // Configuring another port moves both sockets: the name now comes from the other
            // device, and this device keeps no connection.
            await(() -> text(service.stationNameView).equals("Other Relay") && other.connections("/events") == 1
                    && device.connections("/ws") + device.connections("/events") == 0);
        } finally {
            other.close();
        }
    }

    @Test
    public void backgroundPlaysTheDeviceAudioUntilMutedOrForeground() throws Exception {
        OverlayService service = connect();
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        device.qso("BG2XYZ", "OM89");
        host.background();
        // The audio socket opens once the app is in the background. Returning to the foreground
        // closes it.
        await(() -> device.connections("/audio") == 1);
        device.tone(0.2);
        // The test takes 0.1 s of tone as 1600 bytes written, so 0.2 s is 3200. The tone also
        // raises the waveform's targetLevel.
        await(() -> written.get() >= 3200 && service.waveformView.targetLevel > 0.5f);
        AudioTrack track = service.audioTrack;
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        host.call("overlay", "configureAudio", Map.of("muted", true));
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
        int heard = written.get();
        device.tone(0.1).get();
        host.runFor(Duration.ofMillis(100));
        // While muted, the track pauses and a further tone adds no bytes, so muted audio is
        // dropped, not queued.
        assertEquals(heard, written.get());

        host.call("overlay", "configureAudio", Map.of("muted", false, "muteSelfAudio", true));
        host.deliverServiceIntents();
        device.tone(0.1);
        // Exactly 1600 more bytes arrive after unmuting, so the tone sent while muted never came
        // back.
        await(() -> written.get() == heard + 1600 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        device.qso("BG1ABC", "OM89");
        // With muteSelfAudio set, a QSO by the station's own callsign pauses playback again.
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);

        host.foreground();
        await(() -> service.audioTrack == null && device.connections("/audio") == 0);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        // onTaskRemoved opens the audio socket again, as going to the background does.
        service.onTaskRemoved(null);
        await(() -> device.connections("/audio") == 1);
    }

    @Test
    public void heartbeatAsksForTheCurrentStationEvery30Seconds() throws Exception {
        connect();
        // Two minutes of looper time must give exactly four getCurrent heartbeats after the four
        // connect requests. The extra 100 ms gives a fifth one the chance to show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        await(() -> device.requests.size() >= 8);
        host.runFor(Duration.ofMillis(100));
        List<String> names = requestNames();
        assertEquals(Collections.nCopies(4, "station/getCurrent"), names.subList(4, names.size()));
    }

    @Test
    public void stickyRestartRestoresTheWindowAndReconnectsOnlyWithThePermission() throws Exception {
        OverlayService service = connect();
        device.qso("BG2XYZ", "OM89");
        await(() -> text(service.callsignView).equals("BG2XYZ"));

        host.restartSticky();
        OverlayService restored = host.service();
        // The new instance shows the last QSO and the station right after the restart, with no
        // looper run in between. It then connects again and opens the audio socket.
        assertEquals("BG2XYZ", text(restored.callsignView));
        assertEquals("Beijing Relay", text(restored.stationNameView));
        assertEquals("河北廊坊", text(restored.qthView));
        await(() -> device.requests.size() == 8 && device.connections("/audio") == 1);

        host.setOverlayPermission(false);
        host.restartSticky();
        assertNull(host.service());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
