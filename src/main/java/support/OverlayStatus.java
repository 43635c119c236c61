/*
 * Reads the overlay's on switch from private preferences. It is false when never set, so
 * MainActivity sends no overlay notices until the user enables the overlay.
 */
package support;

import android.content.Context;

/**
 * Reads whether the user turned the overlay on, as stored in the overlay's preferences.
 */
public final class OverlayStatus {
    private OverlayStatus() {
    }

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("fmo_overlay_native", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }
}
