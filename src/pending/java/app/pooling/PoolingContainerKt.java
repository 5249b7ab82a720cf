/*
 * Keeps per-view pooling state in view tags: a lazily created listener holder under one key and a
 * Boolean flag under another. Each dispose method walks the views yielded by o0_2.a for a single
 * view or by n0_2.a for a group. For each of those views it fetches or creates the holder and has
 * it dispatch disposal.
 */
package app.pooling;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.n0_2;
import androidx.core.view.o0_2;
import androidx.customview.poolingcontainer.R;

import java.util.Iterator;

public abstract class PoolingContainerKt {

    /**
     * Both keys are id resources, which View.setTag(int, Object) requires.
     */
    private static final int ListenerHolderTagKey =
            R.id.pooling_container_listener_holder_tag;

    private static final int IsPoolingContainerTagKey =
            R.id.is_pooling_container_tag;

    // region Dispose

    public static final void disposePoolingListeners(View view) {
        Iterator iterator = o0_2.a(view).iterator();

        while (iterator.hasNext()) {
            View current = (View) iterator.next();
            PoolingContainerListenerHolder holder = getListenerHolder(current);
            holder.dispatchDispose();
        }
    }

    public static final void disposeChildListeners(ViewGroup viewGroup) {
        Iterator iterator = n0_2.a(viewGroup).iterator();

        while (iterator.hasNext()) {
            View current = (View) iterator.next();
            PoolingContainerListenerHolder holder = getListenerHolder(current);
            holder.dispatchDispose();
        }
    }

    /**
     * A view without a holder gets a new empty one attached first. The result is therefore never
     * null, and later calls on the same view reuse that holder.
     */
    private static PoolingContainerListenerHolder getListenerHolder(View view) {
        PoolingContainerListenerHolder holder =
                (PoolingContainerListenerHolder)
                        view.getTag(ListenerHolderTagKey);

        if (holder == null) {
            holder = new PoolingContainerListenerHolder();
            view.setTag(ListenerHolderTagKey, holder);
        }

        return holder;
    }

    // endregion

    // region Tag

    public static final void setPoolingContainer(View view, boolean isPooling) {
        // The flag is boxed so it can be stored as a tag object, and it replaces any earlier
        // value.
        view.setTag(IsPoolingContainerTagKey, Boolean.valueOf(isPooling));
    }

    // endregion
}
