/*
 * Draws a bearing indicator: a ring with an "N" label above it. When the view is active and a
 * bearing is known, it adds a triangular needle pointing at that bearing and a faint inner halo;
 * otherwise it draws a vertical line through the centre. The public fields style, active and
 * bearing are read on every draw. Each draw recolours and resizes the shared paints from those
 * fields, so no paint setting carries over from the previous frame.
 */
package app.bridge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import com.example.fmo_show.OverlayService;

import kotlin.jvm.internal.Intrinsics;

public final class BearingView extends View {
    public final Paint ringPaint;
    public final Paint needlePaint;
    public final Paint centerPaint;
    public final Paint labelPaint;
    /**
     * Only "eink" and "pixel" are recognised; any other value, including the default "fmo", gets
     * the orange palette.
     */
    public String style = "fmo";
    public boolean active;
    /**
     * Degrees clockwise from the top of the view, so 0 points at the N label. Null means no needle
     * is drawn.
     */
    public Double bearing;

    public BearingView(OverlayService service) {
        super(service);
        // These stroke widths are raw pixels and are replaced with density-scaled values on every
        // draw.
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2.0f);
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(2.0f);
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(16.0f);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Multiplies by the display density, e.g. 10 dp at density 2.0 gives 20 px.
     */
    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean eink = Intrinsics.areEqual(style, "eink");
        boolean pixel = Intrinsics.areEqual(style, "pixel");
        // Active parts use the accent colour and inactive parts use the secondary colour. For
        // example, the "pixel" style gives a green accent and a dark green secondary.
        int accent = eink ? Color.BLACK : pixel ? Color.rgb(0x78, 0xc8, 0x50) : Color.rgb(255, 136, 0);
        int secondary = eink ? Color.rgb(0x78, 0x78, 0x78) : pixel ? Color.rgb(0x50, 0x64, 0x46) : Color.rgb(0x69, 0x69, 0x69);
        int labelColor = eink ? Color.BLACK : pixel ? Color.rgb(244, 241, 222) : Color.WHITE;
        ringPaint.setStrokeWidth(pixel ? dpToPx(2.2f) : dpToPx(2.0f));
        needlePaint.setStrokeWidth(pixel ? dpToPx(2.2f) : dpToPx(2.0f));
        labelPaint.setTypeface(pixel ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
        ringPaint.setColor(active ? accent : secondary);
        needlePaint.setColor(active ? accent : secondary);
        centerPaint.setColor(active ? accent : secondary);
        labelPaint.setColor(labelColor);
        float cx = (float)getWidth() / 2.0f;
        // The centre sits at 64% of the height instead of the middle, which leaves room above the
        // ring for the N label.
        float cy = (float)getHeight() * 0.64f;
        // The radius is 23% of the shorter side, e.g. a 200 by 100 px view gives a 23 px radius.
        float radius = Math.min((float)getWidth(), (float)getHeight()) * 0.23f;
        canvas.drawCircle(cx, cy, radius, ringPaint);
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        // The label baseline is placed 10 dp above the top of the ring.
        float labelY = cy - radius - dpToPx(10.0f);
        // keep the "N" label inside the view when the ring sits near the top
        canvas.drawText("N", cx, Math.max(labelY, -fm.top + dpToPx(1.0f)), labelPaint);
        Double value = bearing;
        if (active && value != null) {
            double bearingRad = Math.toRadians(value.doubleValue());
            // Worked example at 90 degrees: cos is 0 and sin is 1. The tip lands at (cx + 0.98r,
            // cy) and the two base corners at (cx - 0.32r, cy - 0.24r) and (cx - 0.32r, cy +
            // 0.24r), so the needle points right with its base perpendicular to it.
            float tipY = cy - radius * 0.98f * (float)Math.cos(bearingRad);
            float shoulderY = cy + radius * 0.32f * (float)Math.cos(bearingRad);
            float offsetX = radius * 0.24f * (float)Math.cos(bearingRad);
            float offsetY = radius * 0.24f * (float)Math.sin(bearingRad);
            Path path = new Path();
            path.moveTo(cx + radius * 0.98f * (float)Math.sin(bearingRad), tipY);
            path.lineTo(cx - radius * 0.32f * (float)Math.sin(bearingRad) - offsetX, shoulderY - offsetY);
            path.lineTo(cx - radius * 0.32f * (float)Math.sin(bearingRad) + offsetX, shoulderY + offsetY);
            path.close();
            canvas.drawPath(path, needlePaint);
            // The halo paint is created fresh on each draw. Its alpha is 88 of 255 and its 1.4 px
            // stroke is not density scaled.
            Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
            halo.setStyle(Paint.Style.STROKE);
            halo.setColor(accent);
            halo.setStrokeWidth(1.4f);
            halo.setAlpha(88);
            canvas.drawCircle(cx, cy, radius * 0.58f, halo);
        } else {
            // With no needle, a vertical line running 65% of the radius above and below the centre
            // marks the idle state.
            float crossTop = radius * 0.65f;
            canvas.drawLine(cx, cy + crossTop, cx, cy - crossTop, ringPaint);
        }
        // The centre dot is drawn last so it sits on top of the needle. Its 3.5 radius is in raw
        // pixels.
        canvas.drawCircle(cx, cy, 3.5f, centerPaint);
    }
}
