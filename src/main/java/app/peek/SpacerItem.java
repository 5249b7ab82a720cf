/*
 * Adds a blank, full-width drawer row of fixed height; it binds nothing and reports false from
 * isSupported.
 */
package app.peek;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.DrawerAdapter;

public final class SpacerItem extends ItemViewBinder<SpacerItem.SpacerViewHolder> {
    private final int heightDp;

    public SpacerItem(int heightDp) {
        this.heightDp = heightDp;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void bindHolder(SpacerViewHolder holder) {
        // A spacer has nothing to bind.
    }

    @Override
    public SpacerViewHolder createViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        View spacer = new View(context);
        float scale = context.getResources().getDisplayMetrics().density;
        // dp becomes pixels through the display density and is truncated: 5 dp at density 2.625
        // gives 13.125, so 13 px.
        int heightPx = (int) (heightDp * scale);
        // -1 is MATCH_PARENT, so the spacer spans the parent's width.
        spacer.setLayoutParams(new ViewGroup.LayoutParams(-1, heightPx));
        return new SpacerViewHolder(spacer);
    }

    public static final class SpacerViewHolder extends DrawerAdapter.ViewHolder {
        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
