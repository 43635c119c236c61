package app.bridge;

import android.provider.Settings;

import com.example.fmo_show.OverlayService;

public final class OverlayRefreshRunnable implements Runnable {
    public final OverlayService service;
    public final String line1;
    public final String line2;
    public final String line3;
    public final String line4;
    public final String line5;

    public OverlayRefreshRunnable(OverlayService service, String line1, String line2, String line3, String line4, int n, String line5) {
        this.service = service;
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
        this.line4 = line4;
        this.line5 = line5;
    }

    @Override
    public final void run() {
        OverlayService service = this.service;
        // The overlay is created lazily on the first update, and only with overlay permission.
        // Without it, updateOverlayContent still runs.
        if (service.overlayRoot == null && Settings.canDrawOverlays(service)) {
            service.buildOverlayView();
        }
        service.updateOverlayContent(line1, line2, line3, line4, line5);
    }
}
