/*
 * Holds a value computed at most once by an initializer, using double-checked locking on a lock
 * that defaults to the instance itself; e holds the sentinel r_2.a until the value is stored.
 */
package n7;

import java.io.Serializable;

final class p_2 implements h_2, Serializable {
    private y7.a_2 d;
    private volatile Object e;
    private final Object f;

    public p_2(y7.a_2 initializer, Object lock) {
        this.d = initializer;
        this.e = r_2.a;
        this.f = lock == null ? this : lock;
    }

    // Bit 1 of mask means the lock argument was left out.
    public p_2(y7.a_2 initializer, Object lock, int mask, z7.g_2 marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    @Override
    public boolean a() {
        return this.e != r_2.a;
    }

    @Override
    public Object getValue() {
        Object value = this.e;
        r_2 uninitialized = r_2.a;
        // Fast path: the volatile read sees a published value without taking the lock.
        if (value != uninitialized) {
            return value;
        }
        synchronized (f) {
            value = this.e;
            // Checked again under the lock because another thread may have stored the value
            // meanwhile.
            if (value == uninitialized) {
                y7.a_2 initializer = this.d;
                value = initializer.a();
                this.e = value;
                // Drops the initializer so whatever it references can be collected.
                this.d = null;
            }
        }
        return value;
    }

    @Override
    public String toString() {
        // Checks a() first so printing never triggers initialization.
        return a() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
