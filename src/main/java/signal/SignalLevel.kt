package signal

/**
 * Signal level of a GNSS reading: its C/N0 in whole dB-Hz, the scale of the info sheet's colour
 * bands (1-15, 16-20, 21-30, above 30).
 */
fun signalLevel(cn0DbHz: Int): Int = cn0DbHz
