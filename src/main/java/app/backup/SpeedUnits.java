/*
 * Static unit conversions for speed and length, held in the nested Converter class; SpeedUnits
 * exposes three of them directly. Speeds convert from m/s to km/h, knots and mph. Lengths convert
 * from metres to feet and from feet to miles.
 */
package app.backup;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class SpeedUnits {

    public static final Converter INSTANCE = new Converter(null);

    public static float metersPerSecondToKnots(float metersPerSecond) {
        return Converter.metersPerSecondToKnots(metersPerSecond);
    }

    public static double metersToFeet(double meters) {
        return Converter.metersToFeet(meters);
    }

    public static double feetToMiles(double feet) {
        return Converter.feetToMiles(feet);
    }
    public static final class Converter {

        public static float metersPerSecondToKilometersPerHour(float metersPerSecond) {
            // 10 m/s gives 36 km/h.
            return (metersPerSecond * 3600.0f) / (float) 1000;
        }

        public static float metersPerSecondToKnots(float metersPerSecond){
            return 1.943844F * metersPerSecond;
        }

        public static float metersPerSecondToMilesPerHour(float metersPerSecond) {
            // Goes through km/h, then divides by kilometres per mile; 10 m/s gives about 22.37
            // mph.
            return metersPerSecondToKilometersPerHour(metersPerSecond) / 1.609344f;
        }

        public static double metersToFeet(double meters){
            // Converts metres to millimetres, then to inches at 25.4 mm each, then to feet; 1 m
            // gives about 3.281 ft.
            return ((meters * (double) 1000) / 25.4) / (double) 12;
        }

        public static double feetToMiles(double feet) {
            // There are 5280 feet in a mile, and this float literal holds that value exactly.
            return (feet / (double) 5280.0f);
        }

        private Converter() {
        }

        public /*synthetic*/ Converter(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
