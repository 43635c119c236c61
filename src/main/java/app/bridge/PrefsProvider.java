package app.bridge;

import com.example.fmo_show.OverlayService;

public final class PrefsProvider implements a2.a_2 {
    public final OverlayService service;

    public PrefsProvider(OverlayService service) {
        this.service = service;
    }

    @Override
    public final Object e() {
        // Mode 0 is private to the app.
        return service.getSharedPreferences("fmo_overlay_native", 0);
    }
}
