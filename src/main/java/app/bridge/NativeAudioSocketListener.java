/*
 * WebSocket callbacks for the service's audio stream. Each listener keeps the generation number it
 * was created with. It ignores or closes its socket once service.audioGeneration has moved on, so
 * callbacks from a replaced socket do not touch current state. Binary frames go to the service and
 * to an AudioTask on the executor. Failures and closes clear service.audioSocket and, while the
 * "enabled" preference is on and the service is not destroyed, post a reconnect on the main
 * handler 2 s later.
 */
package app.bridge;

import android.util.Log;

import com.example.fmo_show.OverlayService;

import java.util.Arrays;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import tasks.AudioTask;

public final class NativeAudioSocketListener extends WebSocketListener {
    public final int generation;
    public final OverlayService service;

    public NativeAudioSocketListener(int generation, OverlayService service) {
        this.generation = generation;
        this.service = service;
    }

    @Override
    public final void onFailure(WebSocket socket, Throwable ex, Response response) {
        if (generation == service.audioGeneration) {
            service.audioSocket = null;
            Log.w("FMOOverlay", "Native audio WebSocket failure: " + ex.getMessage());
            if (!service.destroyed && service.prefs().getBoolean("enabled", false)) {
                // Retries after 2 s while enabled and not destroyed. Action 5 falls to the default
                // branch, which calls startAudioSocket.
                service.mainHandler.postDelayed(new OverlayActionRunnable(5, service), 2000L);
            }
        }
    }

    @Override
    public final void onMessage(WebSocket socket, ByteString frame) {
        if (generation != service.audioGeneration || service.destroyed) {
            return;
        }
        // audioOwnedByOverlay is a static flag. It is checked here before the frame bytes are
        // copied and again just below.
        if (!OverlayService.audioOwnedByOverlay) {
            return;
        }
        byte[] bytes = frame.toByteArray();
        // Empty frames are dropped, and so is every frame while shouldMuteAudio returns true.
        if (bytes.length != 0 && OverlayService.audioOwnedByOverlay && !service.shouldMuteAudio()) {
            service.onAudioChunk(bytes);
            // The executor task gets its own copy of the bytes, separate from the array given to
            // onAudioChunk.
            byte[] copy = Arrays.copyOf(bytes, bytes.length);
            service.executor.execute(new AudioTask(2, service, copy));
        }
    }

    @Override
    public final void onOpen(WebSocket socket, Response response) {
        if (generation != service.audioGeneration || service.destroyed || !service.prefs().getBoolean("enabled", false)) {
            // A stale socket is closed with the normal code 1000, and its later onClosed returns
            // at the generation check. If the socket is current but the service is disabled or
            // destroyed, onClosed clears audioSocket and schedules no retry.
            socket.close(1000, "stale");
            return;
        }
        Log.i("FMOOverlay", "Native audio WebSocket connected");
    }

    @Override
    public final void onClosed(WebSocket socket, int code, String reason) {
        if (generation != service.audioGeneration) {
            return;
        }
        service.audioSocket = null;
        if (!service.destroyed && service.prefs().getBoolean("enabled", false)) {
            // Action 4 also runs startAudioSocket, just like the failure path's action 5.
            service.mainHandler.postDelayed(new OverlayActionRunnable(4, service), 2000L);
        }
    }
}
