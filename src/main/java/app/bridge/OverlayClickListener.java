/*
 * Click handler for overlay controls, chosen by action code. Code 0 turns the overlay off through
 * the service; any other code brings the app's main screen forward.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.example.fmo_show.MainActivity;
import com.example.fmo_show.OverlayService;

public final class OverlayClickListener implements View.OnClickListener {
    public final OverlayService service;
    public final int action;

    public OverlayClickListener(int action, OverlayService service) {
        this.action = action;
        this.service = service;
    }

    @Override
    public void onClick(View it) {
        switch (this.action) {
            case 0: {
                this.service.disableOverlay();
                break;
            }
            default: {
                Context context = this.service;
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // When the package manager returns no launch intent, it falls back to an explicit
                // MainActivity intent.
                if (intent == null) {
                    intent = new Intent(context, MainActivity.class);
                }
                // NEW_TASK is required because the context is a service, not an activity.
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }
    }
}
