package n7;

/**
 * A three-part version number.
 */
public final class f_2 implements Comparable<f_2> {
    public static final a_2 h = new a_2(null);
    /**
     * Built by g_2.a(), so this is always 1.8.21.
     */
    public static final f_2 i = g_2.a();
    private final int d;
    private final int e;
    private final int f;
    /**
     * Packed code; ordering, equals and hashCode all use only this field.
     */
    private final int g;

    /**
     * Constructs a version from the provided components.
     *
     * @param major major version component
     * @param minor minor version component
     * @param patch patch version component
     */
    public f_2(int major, int minor, int patch) {
        this.d = major;
        this.e = minor;
        this.f = patch;

        this.g = b(major, minor, patch);
    }

    /**
     * Packs the components into a single comparable code.
     *
     * @param major major version code
     * @param minor minor version code
     * @param patch patch version code
     * @return the packed code
     */
    private int b(
            int major,
            int minor,
            int patch) {
        boolean valid = new kotlin.ranges.IntRange(0, 255).contains(major) && new kotlin.ranges.IntRange(0, 255).contains(minor) && new kotlin.ranges.IntRange(0, 255).contains(patch);

        if (!valid) {
            throw new IllegalArgumentException("Version components are out of range: " + major + "." + minor + "." + patch);
        }

        // One byte per component, so codes order by major, then minor, then patch; 1.8.21 packs to
        // 65536 + 2048 + 21 = 67605.
        return (major << 16) + (minor << 8) + patch;
    }

    /**
     * Returns zero if this version is equal to {@code other}, a negative number if it's less
     * than {@code other}, or a positive number if it's greater.
     */
    public int a(f_2 other) {
        // With components in 0..255 every code stays below 2^24, so this subtraction cannot
        // overflow.
        return g - other.g;
    }

    @Override
    public int compareTo(f_2 other) {
        return a(other);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        f_2 version = other instanceof f_2 ? (f_2) other : null;
        if (version == null) {
            return false;
        }
        return g == version.g;
    }

    @Override
    public int hashCode() {
        return g;
    }

    @Override
    public String toString() {
        return d + "." + e + "." + f;
    }

    public static final class a_2 {
        private a_2() {
        }

        public a_2(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
