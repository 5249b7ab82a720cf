package geometry

object AngleUtils {
    /** The angle reduced to one turn, keeping its sign: -390.5 gives -30.5, 370 gives 10. */
    fun normalize(angle: Double): Double = angle % 360
}
