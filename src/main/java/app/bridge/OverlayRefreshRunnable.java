/*
 * Runnable carrying a snapshot of callsign, station name, QTH, last callsign and style taken when
 * it was built. Changes made on the service afterwards do not alter this update. When it runs, it
 * builds the overlay view if there is none yet and then passes the snapshot to
 * updateOverlayContent.
 */
package app.bridge;

import android.provider.Settings;

import com.example.fmo_show.OverlayService;

public final class OverlayRefreshRunnable implements Runnable {
    public final OverlayService service;
    public final String callsign;
    public final String stationName;
    public final String qth;
    public final String lastCallsign;
    public final String style;

    public OverlayRefreshRunnable(OverlayService service, String callsign, String stationName, String qth, String lastCallsign, int todayQsoCount, String style) {
        this.service = service;
        this.callsign = callsign;
        this.stationName = stationName;
        this.qth = qth;
        this.lastCallsign = lastCallsign;
        this.style = style;
    }

    @Override
    public final void run() {
        OverlayService service = this.service;
        // The overlay is created lazily on the first update, and only with overlay permission.
        // Without it, updateOverlayContent still runs.
        if (service.overlayRoot == null && Settings.canDrawOverlays(service)) {
            service.buildOverlayView();
        }
        service.updateOverlayContent(callsign, stationName, qth, lastCallsign, style);
    }
}
