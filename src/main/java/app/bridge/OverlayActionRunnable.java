/*
 * Runnable that performs one of several overlay-service jobs, chosen by an action code, so a
 * single class can be posted to the main handler for each job. Code 0 restarts the main sockets
 * and code 1 recomputes the status from the current callsign. Code 2 clamps and reapplies the
 * overlay window position, and code 3 resets the status area to idle. Code 4, or any other code,
 * starts the audio socket.
 */
package app.bridge;

import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.fmo_show.OverlayService;

import kotlin.text.StringsKt;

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
                // The flag is cleared before the check, so a later reconnect can be scheduled even
                // when shouldConnect now returns false.
                service.reconnectScheduled = false;
                if (!service.shouldConnect()) break;
                service.closeMainSockets("restart");
                service.connectMainSockets();
                break;
            }
            case 1: {
                String cleanCall = StringsKt.trim(service.callsign).toString();
                // Placeholders count as no QSO: "----", "------", "..." and "n/a" in any case all
                // give false. Surrounding spaces are trimmed first, so " ---- " gives false too.
                boolean activeQso = cleanCall.length() > 0 && !cleanCall.equals("----") && !cleanCall.equals("------")
                        && !cleanCall.equals("...") && !cleanCall.equalsIgnoreCase("N/A");
                String style = service.prefs().getString("style", "fmo");
                // A null stored style falls back to "fmo".
                service.updateStatus(style == null ? "fmo" : style, activeQso);
                break;
            }
            case 2: {
                service.clampOverlayPosition();
                LinearLayout overlayRoot = service.overlayRoot;
                WindowManager.LayoutParams params = service.overlayParams;
                if (overlayRoot != null && params != null) {
                    try {
                        // Failures are swallowed; for example, updateViewLayout throws when the
                        // view is not attached to the window manager.
                        service.windowManager.updateViewLayout(overlayRoot, params);
                    } catch (Throwable ignored) {
                    }
                }
                break;
            }
            case 3: {
                TextView statusText = service.statusText;
                if (statusText != null) {
                    // Shows the status text and hides the waveform. The waveform is then reset to
                    // level zero and inactive.
                    statusText.setVisibility(View.VISIBLE);
                    // "idle"
                    statusText.setText("\u7a7a\u95f2");
                }
                WaveformView waveformView = service.waveformView;
                if (waveformView != null) {
                    waveformView.setVisibility(View.GONE);
                    String style = service.prefs().getString("style", "fmo");
                    waveformView.setState(0.0f, false, style == null ? "fmo" : style);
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
