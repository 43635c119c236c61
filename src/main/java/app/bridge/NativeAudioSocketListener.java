package app.bridge;

import android.util.Log;

import com.example.fmo_show.OverlayService;

import java.util.Arrays;

import tasks.AudioTask;

/**
 * Audio WebSocket listener. Events from sockets of an older audioGeneration are ignored.
 */
public final class NativeAudioSocketListener extends z2.d_2 {
    public final int generation;
    public final OverlayService service;

    public NativeAudioSocketListener(int generation, OverlayService service) {
        super(17);
        this.generation = generation;
        this.service = service;
    }

    @Override
    public final void A(e3.g_2 socket, Exception ex) {
        // Only the current generation clears audioSocket, so a late failure of an old socket
        // cannot drop a newer one.
        if (generation == service.audioGeneration) {
            service.audioSocket = null;
            Log.w("FMOOverlay", "Native audio WebSocket failure: " + ex.getMessage());
            if (!service.destroyed && service.prefs().getBoolean("enabled", false)) {
                // Retries after 2 s while enabled and not destroyed. Action 5 falls to the default
                // branch, which calls connectAudio.
                service.handler.postDelayed(new OverlayActionRunnable(5, service), 2000L);
            }
        }
    }

    @Override
    public final void B(e3.g_2 socket, f3.k_2 frame) {
        if (generation != service.audioGeneration || service.destroyed) {
            return;
        }
        if (!OverlayService.DEBUG) {
            return;
        }
        byte[] bytes = frame.j();
        if (bytes.length != 0 && OverlayService.DEBUG && !service.isAudioMuted()) {
            service.onAudioFrame(bytes);
            // The executor task gets its own copy of the bytes, separate from the array given to
            // onAudioFrame.
            byte[] copy = Arrays.copyOf(bytes, bytes.length);
            service.audioExecutor.execute(new AudioTask(2, service, copy));
        }
    }

    @Override
    public final void D(e3.g_2 socket, r2.r_2 response) {
        if (generation != service.audioGeneration || service.destroyed || !service.prefs().getBoolean("enabled", false)) {
            // A stale or disabled connection is closed normally.
            socket.b("stale", 1000);
            return;
        }
        Log.i("FMOOverlay", "Native audio WebSocket connected");
    }

    @Override
    public final void z(e3.g_2 socket, String reason) {
        if (generation != service.audioGeneration) {
            return;
        }
        // The same retry rule as on failure, with action 4.
        service.audioSocket = null;
        if (!service.destroyed && service.prefs().getBoolean("enabled", false)) {
            service.handler.postDelayed(new OverlayActionRunnable(4, service), 2000L);
        }
    }
}
