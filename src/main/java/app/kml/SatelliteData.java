/*
 * Immutable value holding one satellite's azimuth, elevation, SNR and PRN as floats. Equality and
 * hashing use all four fields, compared by their float bit patterns, so two instances built from
 * the same readings behave as the same key in hash-based collections.
 */
package app.kml;

public final class SatelliteData {
    private final float azimuth;
    private final float elevation;
    private final float snr;
    /**
     * The PRN is stored as a float like the other three fields, so it follows the same comparison
     * and hashing rules.
     */
    private final float prn;

    public SatelliteData(float azimuth, float elevation, float snr, float prn) {
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.snr = snr;
        this.prn = prn;
    }

    public final float getAzimuth() {
        return this.azimuth;
    }

    public final float getElevation() {
        return this.elevation;
    }

    public final float getPrn() {
        return this.prn;
    }

    public final float getSnr() {
        return this.snr;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SatelliteData)) {
            return false;
        } else {
            SatelliteData otherData = (SatelliteData)other;
            // Float.compare is used instead of ==, so two NaN readings count as equal and 0.0f and
            // -0.0f count as different, which keeps equals consistent with Float.hashCode.
            if (Float.compare(this.azimuth, otherData.azimuth) != 0) {
                return false;
            } else if (Float.compare(this.elevation, otherData.elevation) != 0) {
                return false;
            } else if (Float.compare(this.snr, otherData.snr) != 0) {
                return false;
            } else {
                return Float.compare(this.prn, otherData.prn) == 0;
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31; if all four are 0f the result
        // is 0.
        return ((Float.hashCode(this.azimuth) * 31 + Float.hashCode(this.elevation)) * 31 + Float.hashCode(this.snr)) * 31 + Float.hashCode(this.prn);
    }

    @Override
    public String toString() {
        return "SatelliteData(azimuth=" + this.azimuth + ", elevation=" + this.elevation + ", snr=" + this.snr + ", prn=" + this.prn + ")";
    }
}
