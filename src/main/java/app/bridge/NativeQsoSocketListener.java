/*
 * WebSocket callbacks for the service's named control sockets. Text frames are split into JSON
 * objects with splitJsonObjects and then handled by socket name. The "main" socket handles device
 * replies: own callsign, local coordinate and current station name. Any other socket carries
 * qso/callsign events that set the current and last callsign, grid and QTH. When the main socket
 * opens, it resets the reconnect counter, sends four queries and re-arms the heartbeat 30 s out.
 * Close and failure both report to onSocketClosed with this listener's name and generation.
 */
package app.bridge;

import android.media.AudioTrack;
import android.util.Log;

import com.example.fmo_show.OverlayService;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public final class NativeQsoSocketListener extends WebSocketListener {
    public final OverlayService service;
    /**
     * The name "main" selects device-reply handling; any other name selects QSO event handling.
     */
    public final String name;
    public final int generation;

    public NativeQsoSocketListener(OverlayService service, String name, int generation) {
        this.service = service;
        this.name = name;
        this.generation = generation;
    }

    @Override
    public final void onFailure(WebSocket socket, Throwable ex, Response response) {
        // Both failure and close go through onSocketClosed with this name and generation.
        Log.w("FMOOverlay", "Native " + name + " WebSocket failure: " + ex.getMessage());
        OverlayService.onSocketClosed(service, name, generation);
    }

    @Override
    public final void onMessage(WebSocket socket, String text) {
        // ignore messages from sockets of an older connection
        if (generation != service.mainGeneration || !service.shouldConnect()) {
            return;
        }
        if (!name.equals("main")) {
            for (String line : (List<String>) OverlayService.splitJsonObjects(text)) {
                // Each object is parsed inside its own try, so a malformed object is skipped and
                // the rest of the frame is still handled.
                try {
                    JSONObject obj = new JSONObject(line);
                    if (!Intrinsics.areEqual(obj.optString("type"), "qso") || !Intrinsics.areEqual(obj.optString("subType"), "callsign")) {
                        continue;
                    }
                    JSONObject data = obj.optJSONObject("data");
                    if (data == null) {
                        continue;
                    }
                    String cleanCall = StringsKt.trim(data.optString("callsign")).toString();
                    String cleanGrid = StringsKt.trim(data.optString("grid")).toString();
                    // isSpeaking may be a boolean, a number (non-zero means true) or text. Text
                    // counts as true only for true, 1, yes or on in any case: "Yes" is lowered to
                    // "yes" and matches, while the string "2" does not. A missing value becomes
                    // null, which the set does not contain, so it reads as false.
                    Object speakingRaw = data.opt("isSpeaking");
                    boolean speaking;
                    if (speakingRaw instanceof Boolean) {
                        speaking = (Boolean) speakingRaw;
                    } else if (speakingRaw instanceof Number) {
                        speaking = ((Number) speakingRaw).intValue() != 0;
                    } else {
                        Collection truthy = SetsKt.setOf(new String[]{"true", "1", "yes", "on"});
                        String raw;
                        String lowered;
                        if (speakingRaw != null && (raw = speakingRaw.toString()) != null) {
                            lowered = raw.toLowerCase(Locale.ROOT);
                        } else {
                            lowered = null;
                        }
                        speaking = truthy.contains(lowered);
                    }
                    // A speaking event with a non-empty callsign starts or continues a QSO.
                    // Anything else ends it, including a speaking event whose callsign is empty.
                    if (speaking && cleanCall.length() > 0) {
                        // The previous current callsign becomes lastCallsign unless it matches the
                        // new one, ignoring case.
                        if (service.currentCallsign.length() > 0 && !StringsKt.equals(service.currentCallsign, cleanCall, true)) {
                            service.lastCallsign = service.currentCallsign;
                        }
                        service.currentCallsign = cleanCall;
                        service.callsign = cleanCall;
                        service.remoteGrid = cleanGrid;
                        // The QTH is looked up from the grid through CityLocator; without a grid,
                        // the dash placeholder is shown.
                        service.qth = cleanGrid.length() > 0 ? CityLocator.findCityByGrid(cleanGrid) : "------";
                        // lastCallsign is written to preferences on every speaking event, even
                        // when it did not change.
                        service.prefs().edit().putString("lastCallsign", service.lastCallsign).apply();
                        Log.i("FMOOverlay", "Native QSO: callsign=" + cleanCall + " grid=" + cleanGrid + " qth=" + service.qth + " last=" + service.lastCallsign);
                    } else {
                        // Ending a QSO moves the current callsign into lastCallsign. Repeated idle
                        // events leave it alone because currentCallsign is already empty by then.
                        if (service.currentCallsign.length() > 0) {
                            service.lastCallsign = service.currentCallsign;
                            service.prefs().edit().putString("lastCallsign", service.lastCallsign).apply();
                        }
                        service.currentCallsign = "";
                        service.callsign = "----";
                        service.remoteGrid = "";
                        // "idle"
                        service.qth = "\u7a7a\u95f2";
                    }
                    AudioTrack audioTrack;
                    // When audio should be muted after this update, playback is paused and
                    // flushed, and the primed flag and pending byte count are reset, so the next
                    // playback starts fresh. Each call has its own try so a failing pause does not
                    // skip the flush.
                    if (service.shouldMuteAudio() && (audioTrack = service.audioTrack) != null) {
                        try {
                            audioTrack.pause();
                        } catch (Throwable ignored) {
                        }
                        try {
                            audioTrack.flush();
                        } catch (Throwable ignored) {
                        }
                        service.audioPrimed = false;
                        service.pendingAudioBytes = 0;
                    }
                    // The overlay is refreshed after every qso/callsign object, whether the QSO
                    // started, continued or ended.
                    service.refreshOverlay();
                } catch (Throwable ignored) {
                }
            }
        } else {
            for (String line : (List<String>) OverlayService.splitJsonObjects(text)) {
                try {
                    JSONObject obj = new JSONObject(line);
                    String messageType = obj.optString("type");
                    String subType = obj.optString("subType");
                    // Both the response subType and the bare request name are accepted. Because
                    // optInt defaults to 0, a reply without a code is treated as success.
                    if (Intrinsics.areEqual(messageType, "user") && (Intrinsics.areEqual(subType, "getInfoResponse") || Intrinsics.areEqual(subType, "getInfo"))) {
                        if (obj.optInt("code", 0) == 0) {
                            JSONObject data = obj.optJSONObject("data");
                            String rawCall;
                            String ownCallsign;
                            // Missing data or callsign yields an empty string, and an empty string
                            // leaves the stored own callsign unchanged.
                            if (data != null && (rawCall = data.optString("callsign")) != null) {
                                ownCallsign = StringsKt.trim(rawCall).toString();
                            } else {
                                ownCallsign = null;
                            }
                            if (ownCallsign == null) {
                                ownCallsign = "";
                            }
                            if (ownCallsign.length() > 0) {
                                service.ownCallsign = ownCallsign;
                                service.prefs().edit().putString("ownCallsign", ownCallsign).apply();
                                Log.i("FMOOverlay", "Native own callsign=" + ownCallsign);
                            }
                        }
                    } else if (Intrinsics.areEqual(messageType, "config") && (Intrinsics.areEqual(subType, "getCordinateResponse") || Intrinsics.areEqual(subType, "getCordinate"))) {
                        if (obj.optInt("code", 0) == 0) {
                            JSONObject data = obj.optJSONObject("data");
                            // A missing or non-numeric coordinate becomes NaN and the whole object
                            // is skipped. A reply with only one valid value therefore never
                            // overwrites one coordinate alone.
                            double lat = data != null ? data.optDouble("latitude", Double.NaN) : Double.NaN;
                            double lon = data != null ? data.optDouble("longitude", Double.NaN) : Double.NaN;
                            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                                continue;
                            }
                            service.localLatitude = lat;
                            service.localLongitude = lon;
                            // Both coordinates are stored in preferences as strings, not as
                            // floats.
                            service.prefs().edit().putString("localLatitude", String.valueOf(lat)).putString("localLongitude", String.valueOf(lon)).apply();
                            Log.i("FMOOverlay", "Native local coordinate=" + lat + "," + lon);
                            service.refreshOverlay();
                        }
                    } else if (Intrinsics.areEqual(messageType, "station") && (Intrinsics.areEqual(subType, "getCurrentResponse") || Intrinsics.areEqual(subType, "getCurrent"))) {
                        if (obj.optInt("code", 0) == 0) {
                            JSONObject data = obj.optJSONObject("data");
                            if (data == null) {
                                continue;
                            }
                            // An empty name keeps the previous station name and skips the refresh.
                            String cleanStationName = StringsKt.trim(data.optString("name")).toString();
                            if (cleanStationName.length() > 0) {
                                service.stationName = cleanStationName;
                                service.refreshOverlay();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public final void onOpen(WebSocket socket, Response response) {
        Log.i("FMOOverlay", "Native " + name + " WebSocket connected");
        // The stale check runs after the log line, so a stale socket is still logged as connected
        // before it is closed.
        if (generation != service.mainGeneration || !service.shouldConnect()) {
            socket.close(1000, "stale");
            return;
        }
        if (name.equals("main")) {
            // A successful main connection resets the reconnect counter.
            service.reconnectAttempts = 0;
            // request the initial device state on this socket; service.mainSocket may still be unset
            try {
                socket.send("{\"type\":\"user\",\"subType\":\"getInfo\"}");
            } catch (Throwable ignored) {
            }
            try {
                socket.send("{\"type\":\"config\",\"subType\":\"getCordinate\"}");
            } catch (Throwable ignored) {
            }
            try {
                socket.send("{\"type\":\"config\",\"subType\":\"getUserPhyDeviceName\"}");
            } catch (Throwable ignored) {
            }
            try {
                socket.send("{\"type\":\"station\",\"subType\":\"getCurrent\"}");
            } catch (Throwable ignored) {
            }
            // Removing the callback first ensures that only one heartbeat is pending, even when
            // the main socket reopens several times.
            service.mainHandler.removeCallbacks(service.heartbeatTask);
            service.mainHandler.postDelayed(service.heartbeatTask, 30000L);
        }
    }

    @Override
    public final void onClosed(WebSocket socket, int code, String reason) {
        OverlayService.onSocketClosed(service, name, generation);
    }
}
