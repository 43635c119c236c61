package app.bridge;

import com.example.fmo_show.OverlayService;

import kotlin.jvm.functions.Function0;

public final class PrefsProvider implements Function0 {
    public final OverlayService service;

    public PrefsProvider(OverlayService service) {
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // Mode 0 is private to the app.
        return service.getSharedPreferences("fmo_overlay_native", 0);
    }
}
