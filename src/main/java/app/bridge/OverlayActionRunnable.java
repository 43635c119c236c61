package app.bridge;

import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmo_show.OverlayService;

import kotlin.text.StringsKt;

/**
 * Posted to a handler with an action code: 0 reconnects sockets, 1 restyles, 2 clamps and
 * relayouts, 3 shows idle status, and 4 or any other code connects audio.
 */
public final class OverlayActionRunnable implements Runnable {
    public final OverlayService service;
    public final int action;

    public OverlayActionRunnable(int action, OverlayService service) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // The flag is cleared before the running check, so a later restart can still be
                // scheduled when this one bails out.
                service.reconnectScheduled = false;
                if (!service.shouldConnect()) break;
                service.closeMainSockets("restart");
                service.connectMainSockets();
                break;
            }
            case 1: {
                String cleanCall = StringsKt.trim(service.callsign).toString();
                // Empty or placeholder callsigns count as no active QSO.
                boolean activeQso = cleanCall.length() > 0 && !cleanCall.equals("----") && !cleanCall.equals("------")
                        && !cleanCall.equals("...") && !cleanCall.equalsIgnoreCase("N/A");
                String string = service.prefs().getString("style", "fmo");
                service.updateStatus(string == null ? "fmo" : string, activeQso);
                break;
            }
            case 2: {
                service.clampOverlayPosition();
                LinearLayout overlayRoot = service.overlayRoot;
                WindowManager.LayoutParams params = service.overlayParams;
                if (overlayRoot != null && params != null) {
                    try {
                        ViewManager windowManager = service.windowManager;
                        // Failures are ignored; updateViewLayout throws if the root is not
                        // attached to the window manager.
                        windowManager.updateViewLayout(overlayRoot, params);
                    } catch (Throwable ex) {
                    }
                }
                break;
            }
            case 3: {
                View statusView = service.statusText;
                if (statusView != null) {
                    // 0 shows the status text and 8 hides the waveform (GONE). The waveform is
                    // then reset to level zero and inactive.
                    statusView.setVisibility(0);
                }
                TextView statusText = service.statusText;
                if (statusText != null) {
                    // "idle"
                    statusText.setText("\u7a7a\u95f2");
                }
                View waveform = service.waveformView;
                if (waveform != null) {
                    waveform.setVisibility(8);
                }
                WaveformView waveformView = service.waveformView;
                if (waveformView != null) {
                    String string = service.prefs().getString("style", "fmo");
                    waveformView.setState(0.0f, false, string == null ? "fmo" : string);
                }
                break;
            }
            case 4: {
                service.startAudioSocket();
                break;
            }
            default: {
                service.startAudioSocket();
            }
        }
    }
}
