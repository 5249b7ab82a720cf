package app.pooling;

import java.util.ArrayList;

import app.arrays.CursorListKt;

/**
 * One holder per view, created on demand by PoolingContainerKt and kept in the view's tag.
 */
final class PoolingContainerListenerHolder {

    private final ArrayList<Object> listeners = new ArrayList<>();

    public PoolingContainerListenerHolder() {}

    public final void dispatchDispose() {
        int lastIndex = CursorListKt.lastIndex(listeners);

        // Nothing adds to this list, so this branch is never taken.
        if (-1 < lastIndex) {
            android.support.v4.media.a_2.a(listeners.get(lastIndex));
            throw null;
        }
    }
}
