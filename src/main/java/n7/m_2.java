/*
 * Holds an immutable pair of values, either possibly null, with value-based equality and hashing
 * and a "(first, second)" text form; a and c both read the first value, b and d the second.
 */
package n7;

import java.io.Serializable;

public final class m_2<First, Second> implements Serializable {
    private final First d;
    private final Second e;

    public m_2(First first, Second second) {
        this.d = first;
        this.e = second;
    }

    /**
     * Returns the first value.
     */
    public final First a() {
        return this.d;
    }

    /**
     * Returns the second value.
     */
    public final Second b() {
        return this.e;
    }

    public final First c() {
        return this.d;
    }

    public final Second d() {
        return this.e;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof m_2)) {
            return false;
        } else {
            m_2 pair = (m_2) other;
            // Intrinsics.areEqual treats two nulls as equal, so pairs holding null compare by
            // position without a NullPointerException.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(d, pair.d)) {
                return false;
            } else {
                return kotlin.jvm.internal.Intrinsics.areEqual(e, pair.e);
            }
        }
    }

    @Override
    public int hashCode() {
        // Null parts hash as 0; for example a first value with hash 97 and a null second give 97 *
        // 31 + 0 = 3007.
        int result = (d != null ? d.hashCode() : 0) * 31;
        return result + (e != null ? e.hashCode() : 0);
    }

    /**
     * Returns string representation of the pair including its first and second values.
     */
    @Override
    public String toString() {
        return "(" + this.d + ", " + this.e + ')';
    }
}
