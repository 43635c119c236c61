/*
 * Lets the user drag the overlay window and still tap it. A down event records the start
 * positions. Each move shifts the window params by the finger's travel, clamps them and applies
 * them. Lifting the finger saves x and y to preferences, and if the finger never moved past 3 dp
 * in either axis, the gesture becomes a click.
 */
package app.bridge;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.example.fmo_show.OverlayService;

import kotlin.jvm.internal.Ref;

/**
 * Drags the overlay window by moving its layout params. Start position, touch point and moved flag
 * live in the `element` fields of the passed objects, so they persist between touch events.
 */
public final class OverlayDragListener implements View.OnTouchListener {
    public final Ref.IntRef originX;
    public final WindowManager.LayoutParams layoutParams;
    public final Ref.IntRef originY;
    public final Ref.FloatRef touchX;
    public final Ref.FloatRef touchY;
    public final Ref.BooleanRef moved;
    public final OverlayService service;
    public final LinearLayout view;

    public OverlayDragListener(Ref.IntRef originX, WindowManager.LayoutParams layoutParams, Ref.IntRef originY, Ref.FloatRef touchX, Ref.FloatRef touchY, Ref.BooleanRef moved, OverlayService service, LinearLayout view) {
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
            // Raw screen coordinates are used because the view itself moves under the finger.
            case MotionEvent.ACTION_DOWN: {
                originX.element = layoutParams.x;
                originY.element = layoutParams.y;
                touchX.element = event.getRawX();
                touchY.element = event.getRawY();
                moved.element = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Offsets are measured from the down position, not the previous move, so rounding
                // does not build up. Example: a down at raw (100, 200) with the window at (10,
                // 40), then the finger at (130, 205), gives dx 30 and dy 5 and moves the window to
                // (40, 45).
                int dx = (int)(event.getRawX() - touchX.element);
                int dy = (int)(event.getRawY() - touchY.element);
                // small movements still count as a tap
                if (Math.abs(dx) > service.dp(3) || Math.abs(dy) > service.dp(3)) {
                    moved.element = true;
                }
                // The unclamped position is written here, and clampOverlayPosition is called
                // before the layout update is applied.
                layoutParams.x = originX.element + dx;
                layoutParams.y = originY.element + dy;
                service.clampOverlayPosition();
                try {
                    service.windowManager.updateViewLayout(view, layoutParams);
                } catch (Throwable ignored) {
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The position is saved on every release, even when the gesture was a tap.
                service.prefs().edit().putInt("x", layoutParams.x).putInt("y", layoutParams.y).apply();
                if (!moved.element) {
                    // Returning true consumes the events the normal click detection relies on, so
                    // taps are sent on to the click listener here.
                    view.performClick();
                }
                break;
            }
            default:
                // Other actions, such as a cancel, return false and leave the position unsaved.
                return false;
        }
        return true;
    }
}
