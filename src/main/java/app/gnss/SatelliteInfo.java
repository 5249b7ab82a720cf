package app.gnss;

/**
 * One satellite of a GNSS status report: its PRN (svid), signal (C/N0 in dB-Hz), azimuth and
 * elevation in degrees, and the name of its constellation.
 */
public final class SatelliteInfo {
    public final float pnr;
    public final float signal;
    public final float azimuth;
    public final float elevation;
    public final String constellation;

    public SatelliteInfo(float pnr, float signal, float azimuth, float elevation, String constellation) {
        this.pnr = pnr;
        this.signal = signal;
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.constellation = constellation;
    }
}
