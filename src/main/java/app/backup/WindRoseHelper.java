/*
 * Turns a bearing into text: the whole degrees followed by a localised compass-point name. The
 * first instance loads nine names into a static array that every instance shares. North sits at
 * both ends of the array to match DEGREES, which runs from 0 to 360 in 45-degree steps.
 * formatBearing truncates the bearing, finds the nearest table entry by binary search, and uses
 * that entry's index to pick the name. The companion also has a low-pass filter for three-value
 * sensor arrays.
 */
package app.backup;

import android.content.Context;

import net.dalsaro.intellox.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WindRoseHelper {

    public static final DirectionIndex Companion = new DirectionIndex(null);
    /**
     * There are nine entries so that bearings near 360 map to index 8, which is north again.
     */
    private static final int[] DEGREES = new int[]{0, 45, 90, 135, 180, 225, 270, 315, 360};

    public static final class DirectionIndex {
        private DirectionIndex() {
        }

        public /*synthetic*/ DirectionIndex(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // Calculates the nearest direction index from a given degree
        private final int findNearestIndex(int i){
            int min = 0;
            int max = WindRoseHelper.getDegrees().length;
            int n = 0;
            while(min < max) {
                // Trace for 100: n=4 (180) is too high, so max becomes 4. Then n=2 (90) with 100
                // below 135 calls pickNearer(2, 3, 100), which returns 2 (east).
                n = (min + max) / 2;

                if(i < WindRoseHelper.getDegrees()[n]) {
                    if(n > 0 && i > WindRoseHelper.getDegrees()[n - 1]) {
                        return pickNearer(n - 1, n, i);
                    }
                    max = n;
                } else {
                    if(n < WindRoseHelper.getDegrees().length - 1 && i < WindRoseHelper.getDegrees()[n + 1]) {
                        return pickNearer(n, n + 1, i);
                    }

                    min = n + 1;
                }
            }

            // Only bearings below 0, or at 360 and above, leave the loop; they return 0 or 8, and
            // both mean north.
            return n;
        }

        private final int pickNearer(int lower, int upper, int degree) {
            // Ties go to upper. For 22, 22 >= 23 is false, so the result is north. For 23, 23 >=
            // 22 is true, so the result is northeast.
            return degree - WindRoseHelper.getDegrees()[lower] >= WindRoseHelper.getDegrees()[upper] - degree ? upper : lower;
        }

        public final float[] lowPassFilter(float[] input, float[] output) {
            Intrinsics.checkNotNullParameter(input, "input");

            // With no previous output, the input array itself is returned; if the caller passes it
            // back as output later, it is smoothed in place.
            if (output == null) {
                return input;
            }

            // Smoothing factor alpha:
            // output = alpha * output + (1 - alpha) * input
            float alpha = 0.97f;

            // Only the first three elements are filtered, and each moves 3% toward the input;
            // output 0 with input 10 gives 0.3.
            output[0] = alpha * output[0] + (1 - alpha) * input[0];
            output[1] = alpha * output[1] + (1 - alpha) * input[1];
            output[2] = alpha * output[2] + (1 - alpha) * input[2];

            return output;
        }

    }

    /**
     * Static and filled only once, so the names stay in the language of the first context used.
     */
    private static String[] directionNames;

    public WindRoseHelper(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        loadDirectionNames(context);
    }

    public static final int[] getDegrees() {
        return DEGREES;
    }

    private final void loadDirectionNames(Context context){
        if(WindRoseHelper.directionNames == null){
            WindRoseHelper.directionNames = new String[]{
                    context.getString(R.string.sotw_north),
                    context.getString(R.string.sotw_northeast),
                    context.getString(R.string.sotw_east),
                    context.getString(R.string.sotw_southeast),
                    context.getString(R.string.sotw_south),
                    context.getString(R.string.sotw_southwest),
                    context.getString(R.string.sotw_west),
                    context.getString(R.string.sotw_northwest),
                    context.getString(R.string.sotw_north)
            };
        }
    }

    public final String formatBearing(float rawDegrees) {
        // Fractions are dropped before the lookup, so 22.9 is treated as 22 and reads as north.
        int degrees = (int) rawDegrees;
        int index = Companion.findNearestIndex(degrees);
        String[] names = WindRoseHelper.directionNames;
        // The constructor fills the names, so they are set for any instance.
        Intrinsics.checkNotNull(names);
        return degrees + "\u00b0 " + names[index];
    }
}
