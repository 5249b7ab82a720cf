/*
 * Draws a circular sky plot: four evenly spaced rings, eight spokes every 45 degrees, a two-colour
 * needle and a labelled dot per satellite. setSatellites applies the day or night palette, stores
 * copies of the satellites with azimuths made relative to the given angle, keeps that angle as the
 * needle rotation and requests a redraw. onDraw then reads that shared state, reusing paints and
 * the path created once in the constructor.
 */
package net.dalsaro.intellox.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.List;

import app.kml.SatelliteData;

public final class SatelliteSkyView extends View {

    private final Paint textPaint;
    private final Paint satellitePaint;
    private final Paint ringPaint;
    private final Paint compassPaint;
    private final Paint needlePaint;
    /**
     * Reused by drawNeedle for both halves; it is reset before each so segments do not accumulate.
     */
    private final Path linePath;

    private float rotation;
    private final List<SatelliteData> satellites;

    public SatelliteSkyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        satellitePaint = new Paint();
        satellitePaint.setColor(Color.BLUE);
        satellitePaint.setStyle(Paint.Style.FILL);

        ringPaint = new Paint();
        ringPaint.setColor(Color.BLACK);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2f);

        compassPaint = new Paint();
        compassPaint.setColor(Color.GRAY);
        compassPaint.setStyle(Paint.Style.STROKE);
        compassPaint.setStrokeWidth(2f);

        needlePaint = new Paint();
        needlePaint.setColor(Color.BLACK);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(4f);

        linePath = new Path();
        satellites = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // The plot fills 90% of half the shorter side, e.g. a 400x600 view gives radius 0.9 * 200
        // = 180.
        float radius = RangesKt.coerceAtMost(centerX, centerY) * 0.9f;

        // Draw elevation rings
        for (int ring = 1; ring <= 4; ring++) {
            canvas.drawCircle(centerX, centerY, ring * radius / 4, ringPaint);
        }

        // Draw 8 compass lines (every 45 degrees)
        for (int i = 0; i < 8; i++) {
            // Angle 0 points up and grows clockwise because x uses sin and y subtracts cos; i = 2
            // gives pi/2, a spoke to the right.
            double angle = i * 2 * Math.PI / 8;
            float x = centerX + (float) Math.sin(angle) * radius;
            float y = centerY - (float) Math.cos(angle) * radius;
            canvas.drawLine(centerX, centerY, x, y, compassPaint);
        }

        // Draw direction finder needles
        drawNeedle(canvas, centerX, centerY, rotation);

        // Draw satellites
        for (SatelliteData sat : satellites) {
            double azimuthRad = Math.toRadians(sat.getAzimuth());
            double elevationRad = Math.toRadians(sat.getElevation());

            // Distance from the centre is radius * sin(elevation), so 0 degrees sits at the
            // centre, 30 degrees on the second ring (sin = 0.5) and 90 degrees on the outer ring.
            double x = centerX + radius * Math.sin(elevationRad) * Math.sin(azimuthRad);
            double y = centerY - radius * Math.sin(elevationRad) * Math.cos(azimuthRad);

            // The dot colour is picked from the SNR reading, replacing the colour applyColors set.
            satellitePaint.setColor(colorForElevation(sat.getSnr()));
            canvas.drawCircle((float) x, (float) y, 10f, satellitePaint);
            canvas.drawText(String.valueOf((int) sat.getPrn()), (float) x, (float) y + 28f, textPaint);
        }
    }

    private void drawNeedle(Canvas canvas, float cx, float cy, float rotation) {
        // Equals the plot radius once scaled by 0.9 below, so the needle tips reach the outer
        // ring.
        float length = RangesKt.coerceAtMost(getWidth(), getHeight()) / 2f;

        // Red needle (N)
        double angleRad = Math.toRadians((rotation - 90) % 360);
        // Subtracting 90 turns the canvas's rightward zero into an upward one: rotation 0 points
        // the red half up, rotation 90 to the right; a negative remainder from % still yields the
        // same direction.
        float nx = (float) (cx + Math.cos(angleRad) * (length - length * 0.1f));
        float ny = (float) (cy + Math.sin(angleRad) * (length - length * 0.1f));
        needlePaint.setColor(Color.RED);
        linePath.reset();
        linePath.moveTo(nx, ny);
        linePath.lineTo(cx, cy);
        canvas.drawPath(linePath, needlePaint);

        // Opposite needle (S)
        angleRad = Math.toRadians((rotation + 90) % 360);
        // Adding 90 instead places this half exactly opposite the red one.
        float sx = (float) (cx + Math.cos(angleRad) * (length - length * 0.1f));
        float sy = (float) (cy + Math.sin(angleRad) * (length - length * 0.1f));
        needlePaint.setColor(Color.BLACK);
        linePath.reset();
        linePath.moveTo(sx, sy);
        linePath.lineTo(cx, cy);
        canvas.drawPath(linePath, needlePaint);
    }

    private int colorForElevation(float elevation) {
        // Truncates toward zero, so 20.9 counts as 20 and gets orange while 21.0 gets dark green.
        int level = (int) elevation;
        if (level <= 10) return Color.RED;
        if (level <= 20) return Color.rgb(255, 165, 0); // Orange
        if (level <= 30) return Color.rgb(0, 170, 0);   // Dark green
        if (elevation > 30) return Color.BLUE;
        return Color.GRAY;
    }

    public void setSatellites(List<SatelliteData> satellites, float devicePitch, boolean nightMode) {
        applyColors(nightMode);

        this.rotation = devicePitch;
        this.satellites.clear();

        for (SatelliteData sat : satellites) {
            // Adding 360 keeps the difference positive before %, e.g. azimuth 30 with angle 350
            // gives (30 - 350 + 360) % 360 = 40.
            float relative = (sat.getAzimuth() - devicePitch + 360) % 360;
            this.satellites.add(new SatelliteData(relative, sat.getElevation(), sat.getSnr(), sat.getPrn()));
        }

        invalidate();
    }

    public void setNightMode(boolean on) {
        // Only the paints change; no redraw is requested here, so the palette shows on the next
        // draw.
        applyColors(on);
    }

    private void applyColors(boolean night) {
        satellitePaint.setColor(night ? Color.MAGENTA : Color.BLUE);
        ringPaint.setColor(night ? Color.WHITE : Color.BLACK);
        compassPaint.setColor(night ? Color.WHITE : Color.BLACK);
        needlePaint.setColor(night ? Color.RED : Color.BLACK);
        textPaint.setColor(night ? Color.WHITE : Color.BLACK);
    }
}
