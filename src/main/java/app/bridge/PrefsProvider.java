/*
 * Function0 that returns the service's private "fmo_overlay_native" shared preferences each time
 * it is invoked, for use where a Kotlin function value is expected.
 */
package app.bridge;

import android.content.Context;

import com.example.fmo_show.OverlayService;

import kotlin.jvm.functions.Function0;

public final class PrefsProvider implements Function0 {
    public final OverlayService service;

    public PrefsProvider(OverlayService service) {
        this.service = service;
    }

    @Override
    public final Object invoke() {
        return service.getSharedPreferences("fmo_overlay_native", Context.MODE_PRIVATE);
    }
}
