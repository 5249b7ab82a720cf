package app.peek;

import android.view.ViewGroup;

import app.adapter.DrawerAdapter;

public abstract class ItemViewBinder {

    private final boolean supported = true;
    public boolean selected;

    public abstract DrawerAdapter.ViewHolder createViewHolder(ViewGroup parent);

    public abstract void bind(DrawerAdapter.ViewHolder holder);

    /**
     * Always true unless a subclass overrides this, since the field is final.
     */
    public boolean isSupported() {
        return this.supported;
    }

    /**
     * Returns this so the flag can be set in a call chain.
     */
    public final ItemViewBinder setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }
}
