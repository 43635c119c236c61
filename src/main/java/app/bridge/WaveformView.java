/*
 * Draws an animated row of 31 vertical bars driven by a level from 0 to 1. While the view is
 * active, each onDraw eases the overall level toward its target and resamples per-bar noise
 * targets every 55 ms. Each bar then eases toward its target, rising faster than it falls, is
 * drawn, and the next frame is requested. Going inactive clears all animation state, and after
 * that onDraw returns early without requesting more frames.
 */
package app.bridge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import com.example.fmo_show.OverlayService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.Arrays;

public final class WaveformView extends View {
    /**
     * Holds the height of each bar as currently shown, from 0 to 1; targets holds the height each
     * bar is easing toward.
     */
    public final float[] levels = new float[31];
    /**
     * Uptime of the previous frame; 0 means no frame has been drawn yet, so the first frame
     * assumes 16 ms.
     */
    public long lastFrameTime;
    public float level;
    public long nextSampleTime;
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean active;
    public String style = "fmo";
    public final float[] targets = new float[31];
    public float targetLevel;

    public WaveformView(OverlayService overlayService) {
        super(overlayService);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        setWillNotDraw(false);
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * The input is clamped to 0..1. Style "eink" draws black, "pixel" draws green with thicker
     * strokes, and any other style draws orange.
     */
    public final void setState(float inputLevel, boolean active, String style) {
        this.targetLevel = RangesKt.coerceIn(inputLevel, 0.0f, 1.0f);
        this.active = active;
        this.style = style;
        if (active) {
            postInvalidateOnAnimation();
            return;
        }
        // Clearing everything makes the next activation start from flat bars and a fresh first
        // frame.
        this.targetLevel = 0.0f;
        this.level = 0.0f;
        this.lastFrameTime = 0;
        this.nextSampleTime = 0;
        Arrays.fill(this.levels, 0, 31, 0.0f);
        Arrays.fill(this.targets, 0, 31, 0.0f);
        invalidate();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        long frameMillis;
        super.onDraw(canvas);
        if (!this.active) {
            return;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        long previousFrame = this.lastFrameTime;
        if (previousFrame == 0) {
            frameMillis = 16;
        } else {
            // Frame delta kept within 1..48 ms.
            long elapsed = uptimeMillis - previousFrame;
            if (elapsed < 1) {
                frameMillis = 1;
            } else {
                if (elapsed > 48) {
                    frameMillis = 48;
                } else {
                    frameMillis = elapsed;
                }
            }
        }
        this.lastFrameTime = uptimeMillis;
        // Exponential smoothing with a 62 ms time constant makes the easing independent of frame
        // rate. At 16 ms the factor is 1 - e^(-16/62), about 0.23.
        double exp = Math.exp((-frameMillis) / 62.0d);
        float smoothing = 1.0f - (float) exp;
        float previousLevel = this.level;
        this.level = ((this.targetLevel - previousLevel) * smoothing) + previousLevel;
        // Once the target is zero, tiny leftovers snap to exactly zero so the decay actually ends.
        if (this.level < 0.004f && this.targetLevel <= 0.0f) {
            this.level = 0.0f;
        }
        int rgb = Color.rgb(255, 136, 0);
        if (Intrinsics.areEqual(this.style, "eink")) {
            rgb = Color.BLACK;
        } else if (Intrinsics.areEqual(this.style, "pixel")) {
            rgb = Color.rgb(120, 200, 80);
        }
        this.barPaint.setColor(rgb);
        this.barPaint.setStrokeWidth(dp(Intrinsics.areEqual(this.style, "pixel") ? 2.15f : 1.45f));
        // Floors of 120 by 24 dp keep the layout usable before measurement or in a very small
        // view.
        float width = Math.max((float) getWidth(), dp(120.0f));
        float height = Math.max((float) getHeight(), dp(24.0f));
        float centerY = height / 2.0f;
        int length = this.levels.length;
        float padding = dp(12.0f);
        // Thirty-one bars leave 30 gaps; at density 1, a 300 px wide view gives (300 - 24) / 30 =
        // 9.2 px between bars.
        float spacing = Math.max(width - (2 * padding), dp(90.0f)) / (length - 1);
        float minHalfHeight = dp(1.0f);
        float maxAmplitude = height * 0.49f;
        // The square root lifts quiet input, so a level of 0.25 draws as 0.5.
        float liftedLevel = (float) Math.sqrt(RangesKt.coerceIn(this.level, 0.0f, 1.0f));
        if (uptimeMillis >= this.nextSampleTime) {
            this.nextSampleTime = uptimeMillis + 55;
            int index = 0;
            while (index < length) {
                // The sine envelope is 0 at both end bars and 1 at the middle bar, index 15.
                float envelope = RangesKt.coerceIn((float) Math.sin((index / (float) (length - 1)) * Math.PI), 0.0f, 1.0f);
                // Pseudo-random noise from a linear congruential step over bar index and time slot.
                long seed = ((uptimeMillis / 55) + (((long) index) * 17)) * 1103515245;
                // Takes 15 bits (0..32767) and scales them to 0..0.62, so jitter falls in
                // 0.38..1.0. The seed stays fixed within each 55 ms slot.
                float noise = ((float) ((((seed + 12345) >>> 16) & 32767)) / 32767.0f) * 0.62f;
                float jitter = noise + 0.38f;
                float base = envelope * 0.1f;
                // The index is advanced before its last use, which is why the store below uses
                // index - 1.
                index++;
                float amplitude = envelope * liftedLevel * (base + 0.1f + jitter);
                // A lifted level at or below 0.015 (a raw level of about 0.000225) flattens every
                // bar.
                if (liftedLevel <= 0.015f) {
                    amplitude = 0.0f;
                }
                this.targets[index - 1] = RangesKt.coerceIn(amplitude, 0.0f, 1.0f);
            }
        }
        // Rising uses a 42 ms time constant and falling an 82 ms one, so bars climb faster than
        // they drop.
        float riseRate = 1.0f - (float) Math.exp((-frameMillis) / 42.0d);
        float fallRate = 1.0f - (float) Math.exp((-frameMillis) / 82.0d);
        int bar = 0;
        while (bar < length) {
            float[] targetArray = this.targets;
            float target = targetArray[bar];
            float[] levelArray = this.levels;
            float current = levelArray[bar];
            float next = ((target - current) * (target > current ? riseRate : fallRate)) + current;
            levelArray[bar] = next;
            if (next < 0.006f && targetArray[bar] <= 0.0f) {
                levelArray[bar] = 0.0f;
            }
            // Maps 0..1 onto 1 dp up to 49% of the height, so an idle bar is still a short stroke.
            float halfHeight = (levelArray[bar] * (maxAmplitude - minHalfHeight)) + minHalfHeight;
            float x = (bar * spacing) + padding;
            canvas.drawLine(x, centerY - halfHeight, x, centerY + halfHeight, this.barPaint);
            bar++;
        }
        postInvalidateOnAnimation();
    }
}
