/*
 * Turns the overlay on through the overlay channel and checks what the first start must leave
 * behind. The call answers at once and only sends a START intent. The service exists only after
 * the host delivers that intent. A saved position of 5000,5000 is planted first, so the window
 * checks show that the service fits the position to this screen and gives those numbers to the
 * window manager.
 */
package com.example.fmo_show;

import android.app.Notification;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayStartTest {
    @Test
    public void setEnabledStartsTheOverlayWithItsPlaceholders() {
        AppHost host = new AppHost();
        host.setOverlayPermission(true);
        // A position saved on a larger screen: the window itself must land inside this one.
        host.application().getSharedPreferences("fmo_overlay_native", 0).edit().putInt("x", 5000).putInt("y", 5000).apply();

        AppHost.Reply reply = host.call("overlay", "setEnabled", Map.of("enabled", true));
        assertEquals(Boolean.TRUE, reply.value);
        // get(0) is the first intent the app sent. Delivering it creates and starts the service,
        // so this must come before host.service().
        assertEquals("com.example.fmo_show.overlay.START", host.deliverServiceIntents().get(0).getAction());

        OverlayService service = host.service();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("fmo_overlay", notification.getChannelId());

        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        assertTrue(views.contains(service.overlayRoot));
        // The attributes held by the window's ViewRootImpl are what the window manager was given.
        // Matching them against overlayParams shows that the fitted position reached the window
        // itself, not only the field.
        WindowManager.LayoutParams window = service.overlayRoot.getViewRootImpl().mWindowAttributes;
        assertEquals(service.overlayParams.x + "," + service.overlayParams.y, window.x + "," + window.y);
        assertTrue(window.x < 5000 && window.y < 5000);
        assertEquals("...", service.callsignView.getText().toString());
        assertEquals("未选择节点", service.stationNameView.getText().toString());
        assertEquals("空闲", service.statusText.getText().toString());
        assertTrue(service.getSharedPreferences("fmo_overlay_native", 0).getBoolean("enabled", false));
    }
}
