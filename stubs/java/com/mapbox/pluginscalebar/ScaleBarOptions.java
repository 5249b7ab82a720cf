// Stand-in for the Mapbox scale-bar plugin: ScaleBarOptions, the look and units of the scale bar (sizes in pixels, colours as resources).
package com.mapbox.pluginscalebar;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class ScaleBarOptions {

    final Context context;
    /**
     * Kept but never read: this stub's plugin redraws on every camera move, while the real plugin
     * waits this many milliseconds between redraws.
     */
    int refreshInterval = 15;
    int textColor;
    int primaryColor;
    float marginTop;
    float marginLeft;
    float textBarMargin;
    float barHeight;
    float borderWidth;
    float textSize;
    boolean isMetricUnit;

    public ScaleBarOptions(Context context) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        barHeight = 4 * density;
        borderWidth = 1 * density;
        textSize = 8 * density;
        marginTop = 4 * density;
        marginLeft = 10 * density;
        textBarMargin = 2 * density;
        String country = Locale.getDefault().getCountry().toUpperCase(Locale.ROOT);
        isMetricUnit = !(country.equals("US") || country.equals("LR") || country.equals("MM"));
        textColor = ContextCompat.getColor(context, android.R.color.black);
        primaryColor = ContextCompat.getColor(context, android.R.color.black);
    }

    public ScaleBarOptions setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
        return this;
    }

    public ScaleBarOptions setTextColor(int textColorRes) {
        textColor = ContextCompat.getColor(context, textColorRes);
        return this;
    }

    public ScaleBarOptions setPrimaryColor(int primaryColorRes) {
        primaryColor = ContextCompat.getColor(context, primaryColorRes);
        return this;
    }

    public ScaleBarOptions setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public ScaleBarOptions setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
        return this;
    }

    public ScaleBarOptions setTextBarMargin(float textBarMargin) {
        this.textBarMargin = textBarMargin;
        return this;
    }

    public ScaleBarOptions setBarHeight(float barHeight) {
        this.barHeight = barHeight;
        return this;
    }

    public ScaleBarOptions setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    public ScaleBarOptions setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public ScaleBarOptions setMetricUnit(boolean metricUnit) {
        isMetricUnit = metricUnit;
        return this;
    }
}
