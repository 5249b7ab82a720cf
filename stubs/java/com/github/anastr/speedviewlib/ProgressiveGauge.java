// Stand-in for speedviewlib's ProgressiveGauge: a gauge arc filled up to the speed, with the speed and its unit below.
package com.github.anastr.speedviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressiveGauge extends View {

    /**
     * The range is fixed at 0 to 100 in this stub, while the library lets callers change the
     * minimum and maximum speed.
     */
    private static final float MIN_SPEED = 0f;
    private static final float MAX_SPEED = 100f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private String unit = "Km/h";
    private float speed = MIN_SPEED;
    private ValueAnimator speedAnimator;

    /**
     * The attribute set only reaches View here; speedviewlib's gauge also reads its own speed,
     * unit and color attributes from it, which this stub ignores.
     */
    public ProgressiveGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(8 * density);
        trackPaint.setColor(Color.LTGRAY);
        speedPaint.set(trackPaint);
        speedPaint.setColor(Color.rgb(0x00, 0x96, 0x88));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        textPaint.setColor(Color.DKGRAY);
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    /** Moves the gauge to the speed (kept within 0..100) over two seconds. */
    public void speedTo(float speed) {
        float target = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
        if (speedAnimator != null) {
            speedAnimator.cancel();
        }
        speedAnimator = ValueAnimator.ofFloat(this.speed, target);
        speedAnimator.setDuration(2000);
        speedAnimator.addUpdateListener(animation -> {
            this.speed = (float) animation.getAnimatedValue();
            invalidate();
        });
        speedAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() * 2f - inset);
        canvas.drawArc(oval, 180f, 180f, false, trackPaint);
        canvas.drawArc(oval, 180f, 180f * (speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED), false, speedPaint);
        canvas.drawText(Math.round(speed) + " " + unit, getWidth() / 2f, getHeight() - inset, textPaint);
    }
}
