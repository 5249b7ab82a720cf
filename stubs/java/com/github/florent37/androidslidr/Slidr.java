// Stand-in for android-slidr's Slidr: a horizontal slider from 0 to max that reports drags and taps on its bubble.
package com.github.florent37.androidslidr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Slidr extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private float max = 100f;
    private float currentValue;
    private Listener listener;
    private boolean dragged;

    /**
     * The attribute set only reaches View here; android-slidr also reads its own slider attributes
     * from it, which this stub ignores.
     */
    public Slidr(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public void setCurrentValue(float value) {
        // The lower bound is fixed at 0 in this stub, while the library also lets callers set a
        // minimum.
        currentValue = Math.max(0f, Math.min(max, value));
        invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private float thumbX() {
        float usable = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
        return getPaddingLeft() + radius + (max > 0 ? currentValue / max : 0f) * usable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (radius * 5) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - radius * 1.5f;
        canvas.drawLine(getPaddingLeft() + radius, y, getWidth() - getPaddingRight() - radius, y, trackPaint);
        canvas.drawCircle(thumbX(), y, radius, thumbPaint);
        canvas.drawText(String.valueOf(Math.round(currentValue)), thumbX(), y - radius * 1.8f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragged = true;
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged && Math.abs(event.getX() - thumbX()) <= radius * 2) {
                    // a tap on the value bubble above the thumb
                    if (listener != null) {
                        listener.bubbleClicked(this);
                    }
                } else {
                    moveTo(event.getX());
                }
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveTo(float x) {
        float usable = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
        float fraction = usable > 0 ? (x - getPaddingLeft() - radius) / usable : 0f;
        setCurrentValue(fraction * max);
        if (listener != null) {
            listener.valueChanged(this, currentValue);
        }
    }

    public interface Listener {
        void valueChanged(Slidr slidr, float currentValue);

        void bubbleClicked(Slidr slidr);
    }
}
