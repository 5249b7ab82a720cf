/*
 * Smooths a stream of speed readings with a one-dimensional Kalman filter whose noise settings
 * adapt to recent speeds. Each filter call blends the measurement into the estimate using the
 * current Q and R. It then records the measurement in a window of up to five values and picks new
 * Q and R from that window's average. The adapted values therefore take effect only on the next
 * call.
 */
package app.backup;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;

public final class SpeedSmoother {

    /**
     * Starts at 0, so the first outputs are pulled toward zero.
     */
    private float estimate;
    private float errorCovariance;
    private float processNoise;   // Q
    private float measurementNoise; // R
    private final ArrayDeque<Float> window;

    public SpeedSmoother(float processNoise, float measurementNoise) {
        this.processNoise = processNoise;
        this.measurementNoise = measurementNoise;
        this.errorCovariance = 1f;
        // The 5 is only an initial capacity; updateNoise enforces the size limit.
        this.window = new ArrayDeque<>(5);
    }

    private final void updateNoise(float speed) {
        window.add(speed);
        // Keeps at most the five newest speeds, dropping the oldest.
        if (window.size() > 5) {
            window.removeFirst();
        }

        float avg = (float) CollectionsKt.averageOfFloat(window);

        // The thresholds are compared in whatever units the caller's measurements use.
        if (avg < 10f) {
            this.processNoise = 0.5f;
            this.measurementNoise = 1f;
        } else if (avg < 30f) {
            this.processNoise = 1f;
            this.measurementNoise = 2f;
        } else if (avg < 60f) {
            this.processNoise = 2f;
            this.measurementNoise = 2f;
        } else {
            this.processNoise = 3f;
            this.measurementNoise = 3f;
        }
    }

    /**
     * Scalar Kalman filter step
     */
    public final float filter(float measurement) {
        float prediction = this.estimate;
        float predictionError = this.errorCovariance + this.processNoise;
        // A worked first step with Q 1, R 2 and measurement 10: the prediction error is 2, the
        // gain is 0.5, the estimate becomes 5 and the covariance becomes 1.
        float gain = predictionError / (predictionError + this.measurementNoise);

        this.estimate = prediction + gain * (measurement - prediction);
        this.errorCovariance = (1 - gain) * predictionError;

        // adapt R/Q based on recent window
        updateNoise(measurement);

        return this.estimate;
    }
}
