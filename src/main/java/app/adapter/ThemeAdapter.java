/*
 * Binds theme cards from a list of MessageText entries. Each card's colours and backgrounds come
 * from ThemeLists lookups and three default shared preferences. ingress_faction holds the selected
 * theme index, while random_theme and dynamic_color_palette change row 0 and the colours. Row 0
 * stands for the current selection and uses the selected theme's colours, other rows use their own
 * index, and the selected row is animated. Each holder keeps the Function2 click listener that was
 * current when it was created. Binding is skipped once the weakly held activity is gone.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import net.dalsaro.intellox.R;

import app.kml.MessageText;

import app.theme.ThemeLists;

import app.backup.AppUtils;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;


public final class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
   /**
    * A WeakReference does not keep the activity reachable; once it has been cleared,
    * onBindViewHolder leaves the row untouched.
    */
   private final WeakReference<Activity> activityRef;
   private final Context context;
   /**
    * This is read only in onCreateViewHolder, so setting or clearing it affects holders created
    * afterwards, not existing ones.
    */
   private Function2 itemClickListener;
   /**
    * The caller's list is stored without copying, so rows show whatever it holds when they are
    * next bound.
    */
   private final ArrayList<MessageText> themes;

   public ThemeAdapter(Activity activity, Context context, ArrayList mDataset) {
      super();
      Intrinsics.checkNotNullParameter(activity, "activity");
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(mDataset, "mDataset");
      this.context = context;
      this.themes = mDataset;
      this.activityRef = new WeakReference(activity);
   }

   @Override
   public int getItemCount() {
      return this.themes.size();
   }

   @Override
   public void onBindViewHolder(ThemeViewHolder holder, int position) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      Activity activity = (Activity)this.activityRef.get();
      if (activity != null) {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
         // ingress_faction is stored as a string. The default "1" selects index 1, and a
         // non-integer value makes parseInt throw NumberFormatException.
         String faction = preferences.getString("ingress_faction", "1");
         boolean randomTheme = preferences.getBoolean("random_theme", true);
         boolean dynamicColors = preferences.getBoolean("dynamic_color_palette", false);
         Intrinsics.checkNotNull(faction);
         int selected = Integer.parseInt(faction);
         // A fresh ThemeLists is built for each list on every bind, and all four lists are indexed
         // by the same theme position as themes.
         ArrayList textColors = (new ThemeLists()).getHexColors();
         ArrayList accentColors = (new ThemeLists()).getAccentHexColors();
         ArrayList gradients = (new ThemeLists()).getGradientDrawables();
         ArrayList flows = (new ThemeLists()).getFlowDrawables();
         // The gradient is read before the try, so a position past the gradient list throws out of
         // this method instead of falling back.
         Object item = gradients.get(position);
         Intrinsics.checkNotNullExpressionValue(item, "gradientColorList[position]");
         int gradient = ((Number)item).intValue();
         int flow;
         if (position != 0) {
            // For a row other than 0, a missing flow, text colour or accent colour entry is caught
            // and the row falls back to the dynamic colour resources with gradient_dynamic as its
            // flow; position 5 with only five flow entries ends up here.
            try {
               item = flows.get(position);
               Intrinsics.checkNotNullExpressionValue(item, "arrayList[position]");
               flow = ((Number)item).intValue();
               holder.getDetailsView().setTextColor(Color.parseColor((String)textColors.get(position)));
               holder.getImageView().setColorFilter(Color.parseColor((String)accentColors.get(position)));
            } catch (IndexOutOfBoundsException exception) {
               exception.printStackTrace();
               holder.getDetailsView().setTextColor(this.context.getColor(R.color.colorPrimaryLight_DYNAMIC));
               holder.getImageView().setColorFilter(this.context.getColor(R.color.colorAccent_DYNAMIC));
               flow = R.drawable.gradient_dynamic;
            }

            holder.getDetailsView().setText(((MessageText)this.themes.get(position)).getText1());
         } else {
            TextView detailsView = holder.getDetailsView();
            String text;
            // With random theme on, row 0 gets the underline flag and reads "row 0 name -
            // selected name".
            if (randomTheme) {
               detailsView.setPaintFlags(holder.getDetailsView().getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
               holder.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
               detailsView = holder.getDetailsView();
               // With row 0 text A and selected text B this gives "A - B"; selected also indexes
               // themes, so it must be a valid position there.
               text = String.format("%s - %s", Arrays.copyOf(new Object[]{((MessageText)this.themes.get(position)).getText1(), ((MessageText)this.themes.get(selected)).getText1()}, 2));
               Intrinsics.checkNotNullExpressionValue(text, "format(format, *args)");
            } else {
               text = ((MessageText)this.themes.get(position)).getText1();
            }

            detailsView.setText(text);
            // Row 0 takes its flow and gradient from the selected index rather than its own. On
            // API 31 or higher with dynamic colours, both are swapped for the dynamic drawables.
            item = flows.get(selected);
            Intrinsics.checkNotNullExpressionValue(item, "arrayList[color]");
            flow = ((Number)item).intValue();
            if (dynamicColors && Build.VERSION.SDK_INT >= 31) {
               flow = R.drawable.flow_dynamic;
            }

            item = gradients.get(selected);
            Intrinsics.checkNotNullExpressionValue(item, "gradientColorList[color]");
            gradient = ((Number)item).intValue();
            if (dynamicColors && Build.VERSION.SDK_INT >= 31) {
               holder.getDetailsView().setTextColor(this.context.getColor(R.color.colorPrimaryLight_DYNAMIC));
               holder.getImageView().setColorFilter(this.context.getColor(R.color.colorAccent_DYNAMIC));
               gradient = R.drawable.gradient_dynamic;
            } else {
               holder.getDetailsView().setTextColor(Color.parseColor((String)textColors.get(selected)));
               holder.getImageView().setColorFilter(Color.parseColor((String)accentColors.get(selected)));
            }

            // Row 0 is a static gradient only when random theme and dynamic colours are both off;
            // otherwise its flow is animated.
            if (!randomTheme && !dynamicColors) {
               holder.getBackgroundLayout().setBackgroundResource(gradient);
            } else {
               AppUtils.Companion.animateBackground(activity, flow, null, holder.getBackgroundLayout(), null, 2000, "rl");
            }
         }

         // The selected card is underlined and animated, and the highest theme index uses
         // flow_dynamic instead of its own flow. Other cards, apart from row 0, get a static gradient.
         if (position == selected) {
            holder.getDetailsView().setPaintFlags(holder.getDetailsView().getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            // For a selected row other than 0, flow is that row's own entry or the
            // gradient_dynamic fallback from the catch. When selected is 0, row 0 gets this second
            // animateBackground call after its own branch.
            int background = position == (new ThemeLists()).getMaxThemeIndex() ? R.drawable.flow_dynamic : flow;
            AppUtils.Companion.animateBackground(activity, background, null, holder.getBackgroundLayout(), null, 2000, "rl");
         } else if (position != 0) {
            holder.getBackgroundLayout().setBackgroundResource(gradient);
         }
      }

   }

   @Override
   public ThemeAdapter.ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      // Inflates card_theme with the parent's context and hands the new holder the listener that
      // is current at this moment.
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_theme, parent, false);
      Intrinsics.checkNotNullExpressionValue(view, "view");
      return new ThemeAdapter.ThemeViewHolder(view, this.itemClickListener);
   }

   public final void setItemClickListener(Function2 onItemClick) {
      Intrinsics.checkNotNullParameter(onItemClick, "onItemClick");
      this.itemClickListener = onItemClick;
   }

   public final void clearItemClickListener() {
      this.itemClickListener = null;
   }

   public final class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private final Function2 clickListener;
      private final RelativeLayout backgroundLayout;
      private final TextView detailsView;
      private final ImageView imageView;

      public ThemeViewHolder(View itemView, Function2 clickListener) {
         super(itemView);
         Intrinsics.checkNotNullParameter(itemView, "itemView");
         this.clickListener = clickListener;
         View view = itemView.findViewById(R.id.theme_card_color_background);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.…me_card_color_background)");
         this.backgroundLayout = (RelativeLayout)view;
         view = itemView.findViewById(R.id.theme_details);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.theme_details)");
         this.detailsView = (TextView)view;
         view = itemView.findViewById(R.id.theme_image);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.theme_image)");
         this.imageView = (ImageView)view;
         itemView.setOnClickListener((View.OnClickListener)this);
      }

      public final RelativeLayout getBackgroundLayout() {
         return this.backgroundLayout;
      }

      public final TextView getDetailsView() {
         return this.detailsView;
      }

      public final ImageView getImageView() {
         return this.imageView;
      }

      @Override
      public void onClick(View view) {
         // Passes the adapter position and the clicked view. The position is
         // RecyclerView.NO_POSITION (-1) while the holder has no known position, and nothing
         // happens if no listener was given at creation.
         Function2 listener = this.clickListener;
         if (listener != null) {
            listener.invoke(this.getAdapterPosition(), view);
         }

      }
   }
}
