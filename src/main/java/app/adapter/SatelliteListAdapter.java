/*
 * Shows satellite readings as RecyclerView rows. The constructor copies the incoming list,
 * updateSatellites replaces that copy with a re-sorted list and redraws, and onBindViewHolder
 * fills each row from one SatelliteInfo. The holder constructor also loads the flag drawables into
 * the adapter's fields. Binding reads those fields, so it relies on RecyclerView creating a holder
 * before binding it. The constellation string picks the flag, label and text colour, while signal
 * strength alone picks the signal text colour.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;
import java.util.List;

import net.dalsaro.intellox.R;

import app.gnss.SatelliteInfo;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class SatelliteListAdapter extends RecyclerView.Adapter<SatelliteListAdapter.SatelliteViewHolder> {
   private final Context context;
   /**
    * The flag drawables stay null until the first SatelliteViewHolder is built, and every later
    * holder overwrites them with freshly loaded drawables.
    */
   private Drawable chinaFlag;
   private Drawable euFlag;
   private Drawable indiaFlag;
   private Drawable japanFlag;
   private final LayoutInflater inflater;
   private Drawable russiaFlag;
   /**
    * This is the adapter's own mutable copy, cleared and refilled only by updateSatellites; the
    * item count and bind positions index into it.
    */
   private final List<SatelliteInfo> satellites;
   private final Resources resources;
   private Drawable usaFlag;

   /**
    * listOfSats is copied with toMutableList, so later changes to the caller's list are not seen
    * until updateSatellites runs; the inflater is built once and reused for every row.
    */
   public SatelliteListAdapter(Context context, Resources resources, List listOfSats) {
      super();
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(resources, "resources");
      Intrinsics.checkNotNullParameter(listOfSats, "listOfSats");
      this.context = context;
      this.resources = resources;
      this.satellites = CollectionsKt.toMutableList(listOfSats);
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      Intrinsics.checkNotNullExpressionValue(layoutInflater, "from(context)");
      this.inflater = layoutInflater;
   }

   public static final SatelliteListAdapter.SatelliteClickListener getListener(SatelliteListAdapter adapter) {
      adapter.getClass();
      return null;
   }

   /**
    * These static accessors let the inner SatelliteViewHolder reach the adapter's private
    * resources and flag fields from its constructor.
    */
   public static final Resources getResources(SatelliteListAdapter adapter) {
      return adapter.resources;
   }

   public static final void setChinaFlag(SatelliteListAdapter adapter, Drawable flag) {
      adapter.chinaFlag = flag;
   }

   public static final void setEuFlag(SatelliteListAdapter adapter, Drawable flag) {
      adapter.euFlag = flag;
   }

   public static final void setIndiaFlag(SatelliteListAdapter adapter, Drawable flag) {
      adapter.indiaFlag = flag;
   }

   public static final void setJapanFlag(SatelliteListAdapter adapter, Drawable flag) {
      adapter.japanFlag = flag;
   }

   public static final void setRussiaFlag(SatelliteListAdapter adapter, Drawable flag) {
      adapter.russiaFlag = flag;
   }

   public static final void setUsaFlag(SatelliteListAdapter adapter, Drawable flag) {
      adapter.usaFlag = flag;
   }

   @Override
   public int getItemCount() {
      return this.satellites.size();
   }

   @Override
   public void onBindViewHolder(SatelliteViewHolder holder, int position) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      SatelliteInfo satellite = (SatelliteInfo)this.satellites.get(position);
      // The label starts as the localized unknown text plus a trailing space, matching the
      // constellation labels, and stays that way when no case below matches.
      String label = this.context.getResources().getString(R.string.unknown) + " ";
      // PNR text is the value rounded to the nearest int, so 12.5 becomes 13 and 12.4 becomes 12;
      // a NaN value makes roundToInt throw.
      holder.getPnrView().setText(String.valueOf(MathKt.roundToInt(satellite.pnr)));
      holder.getSignalView().setText(String.valueOf(satellite.signal));
      StringBuilder builder = new StringBuilder();
      // Azimuth and elevation are shown in their default string form followed by a degree sign,
      // each built in its own StringBuilder.
      builder.append(satellite.azimuth);
      builder.append('\u00b0');
      String text = builder.toString();
      holder.getAzimuthView().setText(text);
      builder = new StringBuilder();
      builder.append(satellite.elevation);
      builder.append('\u00b0');
      text = builder.toString();
      holder.getElevationView().setText(text);
      // 8 is View.GONE, so every bind hides the flag and only a matching constellation case shows
      // it again with 0 (View.VISIBLE); a recycled row never keeps an earlier flag.
      holder.getFlagView().setVisibility(8);
      int signalColor = Color.rgb(255, 165, 0);
      int green = Color.rgb(0, 170, 0);
      float signal = satellite.signal;
      // Colour the signal value by strength band; 11 to 20 keeps the orange default.
      if (signal <= 10.0F) {
         signalColor = -65536;
      } else {
         // The bands test the truncated level, while the first and last tests use the raw float.
         // 10.5 truncates to 10, misses both ranges and is not above 30, so it takes the last
         // constant. 30.5 truncates to 30 and is green, 31.0 takes the third constant, and NaN
         // falls through to the last branch.
         int level = (int)signal;
         if (!(11 <= level && level < 21)) {
            if (21 <= level && level < 31) {
               signalColor = green;
            } else if (signal > 30.0F) {
               signalColor = -16776961;
            } else {
               signalColor = -7829368;
            }
         }
      }

      holder.getSignalView().setTextColor(signalColor);
      // A String switch throws NullPointerException when constellation is null; matching is exact
      // and case-sensitive, so any other spelling goes to the default case.
      switch (satellite.constellation) {
         // Each case shows the flag and sets the ID, PNR, azimuth and elevation text to that
         // flag's colour resource before replacing the label.
         case "BEIDOU":
            holder.getFlagView().setVisibility(0);
            holder.getFlagView().setImageDrawable(this.chinaFlag);
            holder.getSvIdView().setTextColor(this.context.getColor(R.color.colorFlag_China));
            holder.getPnrView().setTextColor(this.context.getColor(R.color.colorFlag_China));
            holder.getAzimuthView().setTextColor(this.context.getColor(R.color.colorFlag_China));
            holder.getElevationView().setTextColor(this.context.getColor(R.color.colorFlag_China));
            label = "BEIDOU ";
            break;
         case "GALILEO":
            holder.getFlagView().setVisibility(0);
            holder.getFlagView().setImageDrawable(this.euFlag);
            holder.getSvIdView().setTextColor(this.context.getColor(R.color.colorFlag_EU));
            holder.getPnrView().setTextColor(this.context.getColor(R.color.colorFlag_EU));
            holder.getAzimuthView().setTextColor(this.context.getColor(R.color.colorFlag_EU));
            holder.getElevationView().setTextColor(this.context.getColor(R.color.colorFlag_EU));
            label = "GALILEO ";
            break;
         case "QZSS":
            holder.getFlagView().setVisibility(0);
            holder.getFlagView().setImageDrawable(this.japanFlag);
            holder.getSvIdView().setTextColor(this.context.getColor(R.color.colorFlag_Japan));
            holder.getPnrView().setTextColor(this.context.getColor(R.color.colorFlag_Japan));
            holder.getAzimuthView().setTextColor(this.context.getColor(R.color.colorFlag_Japan));
            holder.getElevationView().setTextColor(this.context.getColor(R.color.colorFlag_Japan));
            label = "QZSS ";
            break;
         // SBAS rows reuse the India flag and colour, as IRNSS does, but are labelled GAGAN.
         case "SBAS":
            holder.getFlagView().setVisibility(0);
            holder.getFlagView().setImageDrawable(this.indiaFlag);
            holder.getSvIdView().setTextColor(this.context.getColor(R.color.colorFlag_India));
            holder.getPnrView().setTextColor(this.context.getColor(R.color.colorFlag_India));
            holder.getAzimuthView().setTextColor(this.context.getColor(R.color.colorFlag_India));
            holder.getElevationView().setTextColor(this.context.getColor(R.color.colorFlag_India));
            label = "GAGAN ";
            break;
         case "GLONASS":
            holder.getFlagView().setVisibility(0);
            holder.getFlagView().setImageDrawable(this.russiaFlag);
            holder.getSvIdView().setTextColor(this.context.getColor(R.color.colorFlag_Russia));
            holder.getPnrView().setTextColor(this.context.getColor(R.color.colorFlag_Russia));
            holder.getAzimuthView().setTextColor(this.context.getColor(R.color.colorFlag_Russia));
            holder.getElevationView().setTextColor(this.context.getColor(R.color.colorFlag_Russia));
            label = "GLONASS ";
            break;
         case "NAVSTAR":
            holder.getFlagView().setVisibility(0);
            holder.getFlagView().setImageDrawable(this.usaFlag);
            holder.getSvIdView().setTextColor(this.context.getColor(R.color.colorFlag_USA));
            holder.getPnrView().setTextColor(this.context.getColor(R.color.colorFlag_USA));
            holder.getAzimuthView().setTextColor(this.context.getColor(R.color.colorFlag_USA));
            holder.getElevationView().setTextColor(this.context.getColor(R.color.colorFlag_USA));
            label = "NAVSTAR ";
            break;
         case "IRNSS":
            holder.getFlagView().setVisibility(0);
            holder.getFlagView().setImageDrawable(this.indiaFlag);
            holder.getSvIdView().setTextColor(this.context.getColor(R.color.colorFlag_India));
            holder.getPnrView().setTextColor(this.context.getColor(R.color.colorFlag_India));
            holder.getAzimuthView().setTextColor(this.context.getColor(R.color.colorFlag_India));
            holder.getElevationView().setTextColor(this.context.getColor(R.color.colorFlag_India));
            label = "IRNSS ";
            break;
         // An unmatched constellation leaves the flag hidden and the label as the unknown text.
         default:
            break;
      }

      holder.getSvIdView().setText(label);
   }

   @Override
   public SatelliteListAdapter.SatelliteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      // attachToRoot is false because RecyclerView attaches the row itself; parent still supplies
      // the layout parameters.
      View view = this.inflater.inflate(R.layout.status_row_item, parent, false);
      int uiMode = this.context.getResources().getConfiguration().uiMode;
      Intrinsics.checkNotNullExpressionValue(view, "view");
      // Building the holder reloads all six flag fields of this adapter.
      return new SatelliteListAdapter.SatelliteViewHolder(view);
   }

   /**
    * Clears the copy and refills it from newList. sortedWith returns a new stable-sorted list, so
    * newList is left unchanged and equal signals keep their input order; signals 20, 35, 20 become
    * 35, 20, 20.
    */
   public final void updateSatellites(List newList) {
      Intrinsics.checkNotNullParameter(newList, "newList");
      this.satellites.clear();
      // Strongest signal first.
      this.satellites.addAll(CollectionsKt.sortedWith(newList, (Comparator)(new Comparator() {
         public int compare(Object first, Object second) {
            // Passing second before first gives descending order; swapping the arguments would put
            // the weakest signal first.
            return ComparisonsKt.compareValues(((SatelliteInfo)second).signal, ((SatelliteInfo)first).signal);
         }
      })));
      // The whole list is replaced, so every row is rebound rather than reporting single-item
      // changes.
      this.notifyDataSetChanged();
   }

   public interface SatelliteClickListener {
   }

   /**
    * Caches the six row views from status_row_item and registers itself as the row's click
    * listener.
    */
   public final class SatelliteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private final TextView azimuthView;
      private final TextView elevationView;
      private final ImageView flagView;
      private final TextView pnrView;
      private final TextView signalView;
      private final TextView svIdView;

      public SatelliteViewHolder(View itemView) {
         super(itemView);
         Intrinsics.checkNotNullParameter(itemView, "itemView");
         // Each lookup is checked non-null and then cast, so a layout missing one of these ids, or
         // using another view type, fails here rather than at bind time.
         View view = itemView.findViewById(R.id.gnss_flag);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.gnss_flag)");
         this.flagView = (ImageView)view;
         view = itemView.findViewById(R.id.sv_id);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.sv_id)");
         this.svIdView = (TextView)view;
         view = itemView.findViewById(R.id.pnr);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.pnr)");
         this.pnrView = (TextView)view;
         view = itemView.findViewById(R.id.signal);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.signal)");
         this.signalView = (TextView)view;
         view = itemView.findViewById(R.id.elevation);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.elevation)");
         this.elevationView = (TextView)view;
         view = itemView.findViewById(R.id.azimuth);
         Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.azimuth)");
         this.azimuthView = (TextView)view;
         itemView.setOnClickListener((View.OnClickListener)this);
         // The flag drawables are written into the outer adapter's fields on every holder
         // construction, so later holders overwrite the same fields that onBindViewHolder reads.
         // ic_flag_gagan serves as the India flag for both SBAS and IRNSS rows.
         SatelliteListAdapter.setUsaFlag(SatelliteListAdapter.this, ResourcesCompat.getDrawable(SatelliteListAdapter.getResources(SatelliteListAdapter.this), R.drawable.ic_flag_usa, null));
         SatelliteListAdapter.setRussiaFlag(SatelliteListAdapter.this, ResourcesCompat.getDrawable(SatelliteListAdapter.getResources(SatelliteListAdapter.this), R.drawable.ic_flag_russia, null));
         SatelliteListAdapter.setJapanFlag(SatelliteListAdapter.this, ResourcesCompat.getDrawable(SatelliteListAdapter.getResources(SatelliteListAdapter.this), R.drawable.ic_flag_japan, null));
         SatelliteListAdapter.setChinaFlag(SatelliteListAdapter.this, ResourcesCompat.getDrawable(SatelliteListAdapter.getResources(SatelliteListAdapter.this), R.drawable.ic_flag_china, null));
         SatelliteListAdapter.setEuFlag(SatelliteListAdapter.this, ResourcesCompat.getDrawable(SatelliteListAdapter.getResources(SatelliteListAdapter.this), R.drawable.ic_flag_european_union, null));
         SatelliteListAdapter.setIndiaFlag(SatelliteListAdapter.this, ResourcesCompat.getDrawable(SatelliteListAdapter.getResources(SatelliteListAdapter.this), R.drawable.ic_flag_gagan, null));
         ResourcesCompat.getDrawable(SatelliteListAdapter.getResources(SatelliteListAdapter.this), R.drawable.ic_flag_icao, null);
      }

      public final TextView getAzimuthView() {
         return this.azimuthView;
      }

      public final TextView getElevationView() {
         return this.elevationView;
      }

      public final ImageView getFlagView() {
         return this.flagView;
      }

      public final TextView getPnrView() {
         return this.pnrView;
      }

      public final TextView getSignalView() {
         return this.signalView;
      }

      public final TextView getSvIdView() {
         return this.svIdView;
      }

      @Override
      public void onClick(View view) {
         Intrinsics.checkNotNullParameter(view, "view");
         SatelliteListAdapter.getListener(SatelliteListAdapter.this);
      }
   }
}
