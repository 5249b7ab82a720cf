/*
 * Base for drawer row binders. Subclasses create and fill a DrawerAdapter.ViewHolder, bind routes
 * to bindHolder, and setSelected returns the binder for chaining.
 */
package app.peek;

import android.view.ViewGroup;

import app.adapter.DrawerAdapter;

public abstract class ItemViewBinder<VH extends DrawerAdapter.ViewHolder> {

    private final boolean supported = true;
    public boolean selected;

    public abstract VH createViewHolder(ViewGroup parent);

    public abstract void bindHolder(VH holder);

    public final void bind(VH holder) {
        bindHolder(holder);
    }

    public boolean isSupported() {
        // Always true, because supported is final and initialised to true.
        return this.supported;
    }

    public final ItemViewBinder setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }
}
