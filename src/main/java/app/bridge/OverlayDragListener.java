package app.bridge;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.example.fmo_show.OverlayService;

/**
 * Drags the overlay window by moving its layout params. Start position, touch point and moved flag
 * live in the `e` fields of the passed objects, so they persist between touch events.
 */
public final class OverlayDragListener implements View.OnTouchListener {
    public final b2.o_2 originX;
    public final WindowManager.LayoutParams layoutParams;
    public final b2.o_2 originY;
    public final b2.n_2 touchX;
    public final b2.n_2 touchY;
    public final b2.m_2 moved;
    public final OverlayService service;
    public final LinearLayout view;

    public OverlayDragListener(b2.o_2 originX, WindowManager.LayoutParams layoutParams, b2.o_2 originY, b2.n_2 touchX, b2.n_2 touchY, b2.m_2 moved, OverlayService service, LinearLayout view) {
        this.originX = originX;
        this.layoutParams = layoutParams;
        this.originY = originY;
        this.touchX = touchX;
        this.touchY = touchY;
        this.moved = moved;
        this.service = service;
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            // ACTION_DOWN. Raw screen coordinates are used because the view itself moves under the
            // finger.
            case 0: {
                originX.e = layoutParams.x;
                originY.e = layoutParams.y;
                touchX.e = event.getRawX();
                touchY.e = event.getRawY();
                moved.e = false;
                break;
            }
            case 2: {
                // Deltas are measured from the down point, not the previous move, so truncation
                // does not accumulate.
                int dx = (int)(event.getRawX() - touchX.e);
                int dy = (int)(event.getRawY() - touchY.e);
                // small movements still count as a tap
                if (Math.abs(dx) > service.dp(3) || Math.abs(dy) > service.dp(3)) {
                    moved.e = true;
                }
                layoutParams.x = originX.e + dx;
                layoutParams.y = originY.e + dy;
                // Clamp before relayout so the window never gets an off-screen position.
                service.clampToScreen();
                try {
                    ViewManager windowManager = service.windowManager;
                    windowManager.updateViewLayout(view, layoutParams);
                } catch (Throwable ex) {
                }
                break;
            }
            case 1: {
                // ACTION_UP stores the clamped position. Returning true consumes the touch, so a
                // tap must call performClick itself.
                service.prefs().edit().putInt("x", layoutParams.x).putInt("y", layoutParams.y).apply();
                if (!moved.e) {
                    view.performClick();
                }
                break;
            }
            default:
                // Other actions, including cancel, are not consumed and do not store the position.
                return false;
        }
        return true;
    }
}
