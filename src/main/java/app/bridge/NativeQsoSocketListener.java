package app.bridge;

import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.example.fmo_show.OverlayService;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Listener for one non-audio WebSocket. A socket named "main" handles device info replies; any
 * other name handles QSO callsign events. `generation` ties the listener to the connection batch
 * it was created for.
 */
public final class NativeQsoSocketListener extends z2.d_2 {
    public final OverlayService service;
    public final String name;
    public final int generation;

    public NativeQsoSocketListener(OverlayService service, String name, int generation) {
        super(17);
        this.service = service;
        this.name = name;
        this.generation = generation;
    }

    @Override
    public final void A(e3.g_2 socket, Exception ex) {
        // Both failure and close go through handleSocketClosed with this name and generation.
        String message = ex.getMessage();
        Log.w("FMOOverlay", "Native " + name + " WebSocket failure: " + message);
        OverlayService.handleSocketClosed(service, name, generation);
    }

    @Override
    public final void C(e3.g_2 socket, String text) {
        // ignore messages from sockets of an older connection
        if (generation != service.socketGeneration || !service.isRunning()) {
            return;
        }
        if (!name.equals("main")) {
            // A frame may hold several messages. Each one is parsed alone, and a malformed one is
            // dropped without affecting the rest.
            for (String line : (List<String>) OverlayService.splitMessages(text)) {
                try {
                    JSONObject obj = new JSONObject(line);
                    if (!b2.h_2.a(obj.optString("type"), "qso") || !b2.h_2.a(obj.optString("subType"), "callsign")) {
                        continue;
                    }
                    JSONObject data = obj.optJSONObject("data");
                    if (data == null) {
                        continue;
                    }
                    String cleanCall = h2.f_2.i0(data.optString("callsign")).toString();
                    String cleanGrid = h2.f_2.i0(data.optString("grid")).toString();
                    Object speakingRaw = data.opt("isSpeaking");
                    boolean speaking;
                    // isSpeaking may be a boolean, a number (nonzero is true) or a string among
                    // true/1/yes/on in any case. Anything else, including missing, is false.
                    // Locale.ROOT keeps lowercasing independent of the device locale.
                    if (speakingRaw instanceof Boolean) {
                        speaking = (Boolean) speakingRaw;
                    } else if (speakingRaw instanceof Number) {
                        speaking = ((Number) speakingRaw).intValue() != 0;
                    } else {
                        Collection truthy = z2.d_2.K(new String[]{"true", "1", "yes", "on"});
                        String raw;
                        String lowered;
                        if (speakingRaw != null && (raw = speakingRaw.toString()) != null) {
                            lowered = raw.toLowerCase(Locale.ROOT);
                        } else {
                            lowered = null;
                        }
                        speaking = truthy.contains(lowered);
                    }
                    // A speaking event with an empty callsign is treated like the end of a
                    // transmission.
                    if (speaking && cleanCall.length() > 0) {
                        // The previous current callsign becomes lastCallsign unless h2.n_2.S
                        // matches it against the new one.
                        if (service.currentCallsign.length() > 0 && !h2.n_2.S(service.currentCallsign, cleanCall)) {
                            service.lastCallsign = service.currentCallsign;
                        }
                        service.currentCallsign = cleanCall;
                        service.displayCallsign = cleanCall;
                        service.grid = cleanGrid;
                        // "------" is the placeholder shown when no grid is given.
                        service.qth = cleanGrid.length() > 0 ? CityLocator.findCityByGrid(cleanGrid) : "------";
                        // lastCallsign is written on every speaking event, even when unchanged.
                        service.prefs().edit().putString("lastCallsign", service.lastCallsign).apply();
                        Log.i("FMOOverlay", "Native QSO: callsign=" + cleanCall + " grid=" + cleanGrid + " qth=" + service.qth + " last=" + service.lastCallsign);
                    } else {
                        if (service.currentCallsign.length() > 0) {
                            service.lastCallsign = service.currentCallsign;
                            service.prefs().edit().putString("lastCallsign", service.lastCallsign).apply();
                        }
                        service.currentCallsign = "";
                        // "----" is one of the placeholders OverlayActionRunnable treats as no
                        // active QSO.
                        service.displayCallsign = "----";
                        service.grid = "";
                        // "idle"
                        service.qth = "\u7a7a\u95f2";
                    }
                    AudioTrack audioTrack;
                    // While muted, playback is paused and flushed and the buffer counters are
                    // reset. Each call is guarded alone so a failing pause does not skip flush.
                    if (service.isAudioMuted() && (audioTrack = service.audioTrack) != null) {
                        try {
                            audioTrack.pause();
                        } catch (Throwable th) {
                        }
                        try {
                            audioTrack.flush();
                        } catch (Throwable th) {
                        }
                        service.trackPlaying = false;
                        service.bufferedBytes = 0;
                    }
                    // Runs once per accepted message, after either branch.
                    service.refresh();
                } catch (Throwable th) {
                }
            }
        } else {
            for (String line : (List<String>) OverlayService.splitMessages(text)) {
                try {
                    JSONObject obj = new JSONObject(line);
                    String messageType = obj.optString("type");
                    String subType = obj.optString("subType");
                    // Both the reply subtype and the request name are accepted. A missing code
                    // defaults to 0 and counts as success.
                    if (b2.h_2.a(messageType, "user") && (b2.h_2.a(subType, "getInfoResponse") || b2.h_2.a(subType, "getInfo"))) {
                        if (obj.optInt("code", 0) == 0) {
                            JSONObject data = obj.optJSONObject("data");
                            String rawCall;
                            String ownCallsign;
                            if (data != null && (rawCall = data.optString("callsign")) != null) {
                                ownCallsign = h2.f_2.i0(rawCall).toString();
                            } else {
                                ownCallsign = null;
                            }
                            if (ownCallsign == null) {
                                ownCallsign = "";
                            }
                            // An empty or missing callsign keeps the stored ownCallsign.
                            if (ownCallsign.length() > 0) {
                                service.ownCallsign = ownCallsign;
                                service.prefs().edit().putString("ownCallsign", ownCallsign).apply();
                                Log.i("FMOOverlay", "Native own callsign=" + ownCallsign);
                            }
                        }
                    } else if (b2.h_2.a(messageType, "config") && (b2.h_2.a(subType, "getCordinateResponse") || b2.h_2.a(subType, "getCordinate"))) {
                        if (obj.optInt("code", 0) == 0) {
                            JSONObject data = obj.optJSONObject("data");
                            // NaN marks a missing coordinate. If either one is missing, the
                            // message is skipped and the old location is kept.
                            double lat = data != null ? data.optDouble("latitude", Double.NaN) : Double.NaN;
                            double lon = data != null ? data.optDouble("longitude", Double.NaN) : Double.NaN;
                            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                                continue;
                            }
                            service.localLatitude = lat;
                            service.localLongitude = lon;
                            // Coordinates are stored as strings.
                            service.prefs().edit().putString("localLatitude", String.valueOf(lat)).putString("localLongitude", String.valueOf(lon)).apply();
                            Log.i("FMOOverlay", "Native local coordinate=" + lat + "," + lon);
                            service.refresh();
                        }
                    } else if (b2.h_2.a(messageType, "station") && (b2.h_2.a(subType, "getCurrentResponse") || b2.h_2.a(subType, "getCurrent"))) {
                        if (obj.optInt("code", 0) == 0) {
                            JSONObject data = obj.optJSONObject("data");
                            if (data == null) {
                                continue;
                            }
                            String cleanStationName = h2.f_2.i0(data.optString("name")).toString();
                            // An empty station name is ignored.
                            if (cleanStationName.length() > 0) {
                                service.stationName = cleanStationName;
                                service.refresh();
                            }
                        }
                    }
                } catch (Throwable th) {
                }
            }
        }
    }

    @Override
    public final void D(e3.g_2 socket, r2.r_2 response) {
        Log.i("FMOOverlay", "Native " + name + " WebSocket connected");
        Runnable nativeSocketHeartbeat = service.nativeSocketHeartbeat;
        Handler handler = service.handler;
        // Sockets that connect after a newer generation started, or after the service stopped, are
        // closed with code 1000 (normal closure).
        if (generation != service.socketGeneration || !service.isRunning()) {
            socket.b("stale", 1000);
            return;
        }
        if (name.equals("main")) {
            // Only the main socket resets the reconnect counter.
            service.reconnectAttempts = 0;
            // request the initial device state
            try {
                // Each request has its own try, so one failed send does not skip the rest.
                e3.g_2 mainSocket = service.mainSocket;
                if (mainSocket != null) {
                    mainSocket.g("{\"type\":\"user\",\"subType\":\"getInfo\"}");
                }
            } catch (Throwable th) {
            }
            try {
                e3.g_2 mainSocket = service.mainSocket;
                if (mainSocket != null) {
                    mainSocket.g("{\"type\":\"config\",\"subType\":\"getCordinate\"}");
                }
            } catch (Throwable th) {
            }
            try {
                e3.g_2 mainSocket = service.mainSocket;
                if (mainSocket != null) {
                    mainSocket.g("{\"type\":\"config\",\"subType\":\"getUserPhyDeviceName\"}");
                }
            } catch (Throwable th) {
            }
            try {
                e3.g_2 mainSocket = service.mainSocket;
                if (mainSocket != null) {
                    mainSocket.g("{\"type\":\"station\",\"subType\":\"getCurrent\"}");
                }
            } catch (Throwable th) {
            }
            // Removing first leaves exactly one heartbeat pending, even after repeated connects.
            handler.removeCallbacks(nativeSocketHeartbeat);
            handler.postDelayed(nativeSocketHeartbeat, 30000L);
        }
    }

    @Override
    public final void z(e3.g_2 socket, String reason) {
        OverlayService.handleSocketClosed(service, name, generation);
    }
}
