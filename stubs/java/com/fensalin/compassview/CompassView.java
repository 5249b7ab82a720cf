// Stand-in for the CompassView library's view (com.fensalin.compassview): a horizontal compass tape centred on the heading, styled by the attributes its R names.
package com.fensalin.compassview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CompassView extends View {

    private static final int[] DIRECTION_LABELS = {
            R.string.compass_north, R.string.compass_northeast, R.string.compass_east, R.string.compass_southeast,
            R.string.compass_south, R.string.compass_southwest, R.string.compass_west, R.string.compass_northwest
    };

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path markerPath = new Path();
    private float degrees;
    private int rangeDegrees;
    private boolean showMarker;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompassView);
        try {
            setBackgroundColor(a.getColor(R.styleable.CompassView_backgroundColor, Color.BLACK));
            linePaint.setColor(a.getColor(R.styleable.CompassView_lineColor, Color.WHITE));
            markerPaint.setColor(a.getColor(R.styleable.CompassView_markerColor, Color.RED));
            textPaint.setColor(a.getColor(R.styleable.CompassView_textColor, Color.WHITE));
            textPaint.setTextSize(a.getDimension(R.styleable.CompassView_textSize,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics())));
            showMarker = a.getBoolean(R.styleable.CompassView_showMarker, true);
            setRangeDegrees(a.getInt(R.styleable.CompassView_rangeDegrees, 180));
            setDegrees(a.getFloat(R.styleable.CompassView_degrees, 0f));
        } finally {
            a.recycle();
        }
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        markerPaint.setStyle(Paint.Style.FILL);
    }

    /** The heading shown in the middle, 0 to 360 degrees. */
    public void setDegrees(float degrees) {
        if (degrees < 0 || degrees > 360) {
            throw new IndexOutOfBoundsException(getResources().getString(R.string.out_index_degrees) + degrees);
        }
        this.degrees = degrees;
        invalidate();
    }

    private void setRangeDegrees(int rangeDegrees) {
        if (rangeDegrees <= 0 || rangeDegrees > 360) {
            throw new IndexOutOfBoundsException(getResources().getString(R.string.out_index_range_degrees) + rangeDegrees);
        }
        this.rangeDegrees = rangeDegrees;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float pixelsPerDegree = width / rangeDegrees;
        float start = degrees - rangeDegrees / 2f;
        // a tick every 5 degrees, longer every 15, labelled every 45 (directions) and 15 (numbers)
        for (int tick = (int) Math.ceil(start / 5f) * 5; tick <= start + rangeDegrees; tick += 5) {
            float x = (tick - start) * pixelsPerDegree;
            int heading = ((tick % 360) + 360) % 360;
            float tickLength = heading % 15 == 0 ? height / 3f : height / 6f;
            canvas.drawLine(x, height, x, height - tickLength, linePaint);
            if (heading % 45 == 0) {
                canvas.drawText(getResources().getString(DIRECTION_LABELS[heading / 45]), x,
                        height - tickLength - textPaint.getTextSize() / 2f, textPaint);
            } else if (heading % 15 == 0) {
                canvas.drawText(String.valueOf(heading), x, height - tickLength - textPaint.getTextSize() / 2f, textPaint);
            }
        }
        if (showMarker) {
            float size = height / 8f;
            markerPath.reset();
            markerPath.moveTo(width / 2f - size, 0);
            markerPath.lineTo(width / 2f + size, 0);
            markerPath.lineTo(width / 2f, size * 1.5f);
            markerPath.close();
            canvas.drawPath(markerPath, markerPaint);
        }
    }
}
