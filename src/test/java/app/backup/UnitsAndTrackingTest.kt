/*
 * Pins the unit conversions, the size and bearing formats, speed smoothing and the distance sum
 * with fixed example values.
 */
package app.backup

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The unit, format and tracking rules the map info sheet and the cards show. */
@RunWith(RobolectricTestRunner::class)
class UnitsAndTrackingTest {
    @Test
    fun speedAndLengthConversions() {
        // 10 m/s is 36 km/h (×3.6), about 19.44 knots and about 22.37 mph.
        assertEquals(36f, SpeedUnits.Converter.metersPerSecondToKilometersPerHour(10f), 1e-4f)
        assertEquals(19.43844f, SpeedUnits.Converter.metersPerSecondToKnots(10f), 1e-4f)
        assertEquals(22.369f, SpeedUnits.Converter.metersPerSecondToMilesPerHour(10f), 1e-3f)
        assertEquals(3.28084, SpeedUnits.metersToFeet(1.0), 1e-5)
        assertEquals(1.0, SpeedUnits.feetToMiles(5280.0), 1e-9)
    }

    @Test
    fun byteSizesDurationsAndSectors() {
        val f = FormatUtils.Companion
        assertEquals("999 B", f.formatBytes(999))
        // String.format makes the decimal separator follow the test's locale. 1,500,000 bytes
        // reads as 1.5 MB, so sizes step by 1000.
        assertEquals(String.format("%.1f %sB", 1.5, "M"), f.formatBytes(1_500_000))
        assertEquals(listOf(1, 1, 0), f.splitDuration(1500))
        // The results fit eight 45° sectors centred on north: 22 stays in 0 and 23 crosses 22.5
        // into 1. −30 wraps to 330 and lands in 7, and 350 rounds back to 0.
        assertEquals(0, f.bearingToSector(22))
        assertEquals(1, f.bearingToSector(23))
        assertEquals(7, f.bearingToSector(-30))
        assertEquals(0, f.bearingToSector(350))
    }

    @Test
    fun smootherFollowsTheMeasurements() {
        val s = SpeedSmoother(0.5f, 1f)
        assertEquals(12f, s.filter(20f), 1e-4f)
        var last = 0f
        repeat(20) { last = s.filter(20f) }
        assertEquals(20f, last, 0.1f)
    }

    @Test
    fun distanceAddsUpGreatCircleLegs() {
        val t = DistanceTracker()
        t.addLocation(loc(0.0, 0.0))
        assertEquals(0.0, t.totalDistance, 0.0)
        t.addLocation(loc(1.0, 0.0))
        t.addLocation(loc(1.0, 1.0))
        // One degree of latitude is about 111.19 km, and one degree of longitude at 1° north about
        // 111.18 km, so the total is in kilometres.
        assertEquals(111.19 + 111.18, t.totalDistance, 0.05)
    }

    private fun loc(lat: Double, lng: Double) = Location("test").apply { latitude = lat; longitude = lng }
}
