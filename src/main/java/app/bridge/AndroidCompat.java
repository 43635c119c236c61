/*
 * Static wrappers around newer Android framework calls. They build a notification builder on the
 * "fmo_overlay" channel, fetch the sRGB color space, start a foreground service and mark a view as
 * important for autofill.
 */
package app.bridge;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.view.View;

import com.example.fmo_show.OverlayService;

public abstract class AndroidCompat {
    public static Notification.Builder createNotificationBuilder(OverlayService service) {
        return new Notification.Builder(service, "fmo_overlay");
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void markAutofillImportant(View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
