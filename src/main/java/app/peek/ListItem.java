/*
 * Binds one drawer row with an icon and a title, colored either by a fixed wallpaper scheme or by
 * colors set through chainable setters. createViewHolder inflates the row and caches its two views
 * in ViewHolder; bindHolder then applies text, colors and icon, choosing the scheme from the
 * "wallpaper" shared preference on each bind.
 */
package app.peek;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import net.dalsaro.intellox.R;

import app.adapter.DrawerAdapter;

public final class ListItem extends ItemViewBinder<ListItem.ViewHolder> {
    private final Context context;
    private final Drawable icon;
    private final String title;
    /**
     * The four color fields stay 0 until their setters run; for iconTint, 0 means no tint.
     */
    private int iconTint;
    private int backgroundColor;
    private int selectedColor;
    private int unselectedColor;

    public ListItem(Context context, Drawable icon, String title) {
        super();
        this.context = context;
        this.icon = icon;
        this.title = title;
    }

    @Override
    public void bindHolder(ViewHolder holder) {
        holder.getTitleView().setText(title);
        // Read on every bind, so a changed setting shows the next time the row is bound.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wallpaper", false)) {
            holder.getIconView().setBackgroundColor(Color.parseColor("#20111111"));
            holder.getIconView().setColorFilter(ContextCompat.getColor(context, R.color.white));
            holder.getTitleView().setBackgroundColor(Color.parseColor("#20111111"));
            // selected is inherited from ItemViewBinder; in this scheme only a selected title uses
            // selectedColor, any other title is white.
            holder.getTitleView().setTextColor(selected ? selectedColor
                    : ContextCompat.getColor(context, R.color.white));
        } else {
            holder.getIconView().setBackgroundColor(backgroundColor);
            if (iconTint != 0) {
                holder.getIconView().setColorFilter(iconTint);
            } else {
                // Clearing explicitly stops a filter from an earlier bind of the same holder
                // carrying over when iconTint is 0.
                holder.getIconView().clearColorFilter();
            }
            holder.getTitleView().setBackgroundColor(backgroundColor);
            holder.getTitleView().setTextColor(selected ? selectedColor : unselectedColor);
        }
        holder.getIconView().setImageDrawable(icon);
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option, parent, false);
        return new ViewHolder(v);
    }

    /**
     * The setters only store a value and return this for chaining; the value takes effect at the
     * next bindHolder.
     */
    public final ListItem setIconTint(int tint) {
        iconTint = tint;
        return this;
    }

    public final ListItem setBackgroundColor2(int color) {
        backgroundColor = color;
        return this;
    }

    public final ListItem setSelectedColor(int color) {
        selectedColor = color;
        return this;
    }

    public final ListItem setUnselectedColor(int color) {
        unselectedColor = color;
        return this;
    }

    public static final class ViewHolder extends DrawerAdapter.ViewHolder {
        private final ImageView iconView;
        private final TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The casts assume item_option gives these ids an ImageView and a TextView; any other
            // view type there throws ClassCastException.
            View view = itemView.findViewById(androidx.core.R.id.icon);
            iconView = (ImageView) view;
            View textView = itemView.findViewById(androidx.core.R.id.title);
            titleView = (TextView) textView;
        }

        public final ImageView getIconView() {
            return iconView;
        }

        public final TextView getTitleView() {
            return titleView;
        }
    }
}
