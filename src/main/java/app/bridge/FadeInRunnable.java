/*
 * Runnable that puts new text on two labels and animates them in. Each label starts fully
 * transparent and a few dp higher, then slides down while fading to full opacity. The secondary
 * label starts less far up and finishes a little later.
 */
package app.bridge;

import android.widget.TextView;

import com.example.fmo_show.OverlayService;

public final class FadeInRunnable implements Runnable {
    public final OverlayService service;
    public final TextView primaryView;
    public final String primaryText;
    public final TextView secondaryView;
    public final String secondaryText;

    public FadeInRunnable(TextView primary, String primaryText, TextView secondary, String secondaryText, OverlayService service) {
        primaryView = primary;
        this.primaryText = primaryText;
        secondaryView = secondary;
        this.secondaryText = secondaryText;
        this.service = service;
    }

    @Override
    public final void run() {
        TextView primary = primaryView;
        TextView secondary = secondaryView;
        primary.setText(primaryText);
        secondary.setText(secondaryText);
        // start slightly above the final position and slide down while fading in
        primary.setTranslationY(-(float) service.dp(8));
        secondary.setTranslationY(-(float) service.dp(6));
        primary.setAlpha(0.0f);
        secondary.setAlpha(0.0f);
        // Both animations start together. The secondary one runs 160 ms against 140 ms for the
        // primary, so it settles 20 ms later.
        primary.animate().translationY(0.0f).alpha(1.0f).setDuration(140L).start();
        secondary.animate().translationY(0.0f).alpha(1.0f).setDuration(160L).start();
    }
}
