// Stand-in for the Mapbox scale-bar plugin: ScaleBarPlugin, puts a scale bar for the current camera on the MapView.
package com.mapbox.pluginscalebar;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class ScaleBarPlugin {

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private ScaleBarView scaleBar;

    public ScaleBarPlugin(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnCameraMoveListener(() -> {
            if (scaleBar != null) {
                scaleBar.requestLayout();
                scaleBar.invalidate();
            }
        });
    }

    /** Replaces the scale bar shown on the map view by one built from these options. */
    public void create(ScaleBarOptions options) {
        if (scaleBar != null) {
            mapView.removeView(scaleBar);
        }
        // Nothing is returned, whereas the plugin's create returns the ScaleBarWidget it adds.
        scaleBar = new ScaleBarView(options);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) options.marginLeft;
        params.topMargin = (int) options.marginTop;
        mapView.addView(scaleBar, params);
    }

    /** Text over a bar whose length is a round distance at most half the map width. */
    @SuppressLint("ViewConstructor")
    private final class ScaleBarView extends View {
        private final ScaleBarOptions options;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barPaint = new Paint();
        private String label = "";
        private float barLength;

        ScaleBarView(ScaleBarOptions options) {
            super(options.context);
            this.options = options;
            textPaint.setColor(options.textColor);
            textPaint.setTextSize(options.textSize);
            barPaint.setColor(options.primaryColor);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = MeasureSpec.getSize(widthMeasureSpec);
            if (available == 0) {
                available = mapView.getWidth();
            }
            CameraPosition camera = mapboxMap.getCameraPosition();
            // Metres per screen pixel on 512-dp Web Mercator tiles.
            double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(camera.target.getLatitude()))
                    / (512 * Math.pow(2, camera.zoom)) / getResources().getDisplayMetrics().density;
            double maxMetres = Math.max(1, available / 2.0) * metresPerPixel;
            double metres;
            if (options.isMetricUnit) {
                metres = roundDown(maxMetres);
                label = metres >= 1000 ? format(metres / 1000) + " km" : format(metres) + " m";
            } else if (maxMetres / 0.3048 >= 5280) {
                double miles = roundDown(maxMetres / 1609.344);
                metres = miles * 1609.344;
                label = format(miles) + " mi";
            } else {
                double feet = roundDown(maxMetres / 0.3048);
                metres = feet * 0.3048;
                label = format(feet) + " ft";
            }
            barLength = (float) (metres / metresPerPixel);
            float width = Math.max(barLength, textPaint.measureText(label)) + options.borderWidth * 2;
            float height = options.textSize + options.textBarMargin + options.barHeight + options.borderWidth * 2;
            setMeasuredDimension((int) Math.ceil(width), (int) Math.ceil(height));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float top = options.textSize + options.textBarMargin;
            canvas.drawText(label, options.borderWidth, options.textSize, textPaint);
            // A single solid bar in the primary colour, whereas the plugin draws the bar as
            // alternating segments in the primary and secondary colours.
            canvas.drawRect(options.borderWidth, top, options.borderWidth + barLength, top + options.barHeight, barPaint);
        }

        /** Largest 1, 2 or 5 times a power of ten not above value. */
        private double roundDown(double value) {
            double power = Math.pow(10, Math.floor(Math.log10(value)));
            double first = value / power;
            return (first >= 5 ? 5 : first >= 2 ? 2 : 1) * power;
        }

        private String format(double value) {
            return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
        }
    }
}
