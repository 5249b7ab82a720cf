/*
 * Immutable pair of a satellite count and an average SNR, with equality and hashing over both
 * fields.
 */
package app.kml;

public final class SatelliteInfo {
    private final int numOfSatellites;
    private final float avgSnr;

    public SatelliteInfo(int numOfSatellites, float avgSnr) {
        this.numOfSatellites = numOfSatellites;
        this.avgSnr = avgSnr;
    }

    public final float getAvgSnr() {
        return this.avgSnr;
    }

    public final int getNumOfSatellites() {
        return this.numOfSatellites;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SatelliteInfo)) {
            return false;
        } else {
            SatelliteInfo otherInfo = (SatelliteInfo)other;
            if (this.numOfSatellites != otherInfo.numOfSatellites) {
                return false;
            } else {
                // The count is checked first as an int; the average uses Float.compare, so a NaN
                // average equals another NaN average.
                return Float.compare(this.avgSnr, otherInfo.avgSnr) == 0;
            }
        }
    }

    @Override
    public int hashCode() {
        // Example: 3 satellites with avgSnr 0f gives 3 * 31 + 0 = 93.
        return Integer.hashCode(this.numOfSatellites) * 31 + Float.hashCode(this.avgSnr);
    }

    @Override
    public String toString() {
        // The label reads avgSNR rather than the field name, so anything parsing this text must
        // expect that spelling.
        return "SatelliteInfo(numOfSatellites=" + this.numOfSatellites + ", avgSNR=" + this.avgSnr + ")";
    }
}
