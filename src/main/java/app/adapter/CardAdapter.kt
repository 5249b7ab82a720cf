/*
 * Binds a caller-owned list of LocationEntry records to card views in a RecyclerView. It edits
 * that list in place through insertItem, updateItem, removeItem and the delete action of each
 * card's overflow menu, and notifies the adapter after every edit. Each CardViewHolder
 * construction reloads shared preferences into adapter-wide fields (units, coordinate mode,
 * placeholder image, faction colour, analytics) and builds the shared loading spinner, so
 * onBindViewHolder reads state that holder creation set first. Binding fills the address, starts
 * coroutines that load the image, tint the card and pick one of four per-entry routines, then
 * wires click, long-press peek and menu listeners. The parent ViewGroup saved in
 * onCreateViewHolder anchors snackbars, the intel action and the delete blur, and releaseResources
 * drops it with the other held references.
 */
package app.adapter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RenderEffect
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.CompoundButtonCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.palette.graphics.Palette
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import app.backup.AppUtils
import app.peek.LocationActions
import app.peek.EarthLauncher.openEarth as openGoogleEarth
import app.peek.NavigationLauncher.navigate as startNavigation
import app.kml.LocationDatabase
import app.kml.LocationEntry
import app.theme.AnalyticsLogger
import app.theme.ThemeLists
import app.theme.MapLauncher.launchMap as openCompass
import app.backup.AppUtils as Utils

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.github.hariprasanths.bounceview.BounceView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.peekandpop.shalskar.peekandpop.PeekAndPop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.dalsaro.intellox.R

import java.io.File
import java.lang.ref.WeakReference
import java.util.regex.Pattern

/**
 * The items list is mutated directly by insert, update, remove and delete, so the caller holding
 * the same MutableList sees every change. The activity is kept both as a strong constructor
 * property and through activityRef, and both are used.
 */
class CardAdapter(private val activity: Activity, val context: Context, private val items: MutableList<LocationEntry>) : RecyclerView.Adapter<CardAdapter.CardViewHolder>() {

    /**
     * Written by every CardViewHolder init from the "imperial" preference, defaulting to false.
     * isImperial below only exposes it read-only.
     */
    var imperial = false
    val isImperial: Boolean get() = imperial
    /**
     * Shared spinner drawable that holder init replaces with a new, already started instance each
     * time a holder is created. It is used as the temporary image and as the placeholder of the
     * image loads.
     */
    private var refreshLayout: CircularProgressDrawable? = null
    /**
     * Drawable resource id read from "flagImageInt", defaulting to R.drawable.ingress. It is used
     * for placeholders, for Glide error images and as the palette source when an entry has no
     * image.
     */
    private var flagImage = 0
    private val placeholderResId: Int get() = flagImage
    /**
     * ARGB hex string such as "#443366CC", set in holder init and parsed with Color.parseColor for
     * the peek background. It must be set before the first bind.
     */
    private var colorHex: String? = null
    var analyticsEnabled = false
    /**
     * Coordinate display mode from "default_coordinates_view". The bind branching compares it with
     * "dms", "w3w" and "dec", and null matches none of them. The holder's TextView of the same
     * name is a different member.
     */
    private var coordinatesView: String? = null
    var currentLocation: String? = null
    var w3wLanguage: String? = null
    /**
     * Only the popup built by the latest bind is kept, and releaseResources destroys just that
     * one.
     */
    private var peekPopup: PeekAndPop? = null
    private var isNightMode = false
    /**
     * Parent RecyclerView captured on holder creation. Several paths dereference it with !!, so
     * they throw once releaseResources has set it to null.
     */
    private var container: ViewGroup? = null
    var firebaseAnalytics: FirebaseAnalytics? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Weak handle used only to give PeekAndPop its Activity. It is nulled by releaseResources,
     * after which binding throws.
     */
    private var activityRef: java.lang.ref.WeakReference<Activity>? = null
    private val locationDatabase: LocationDatabase = LocationDatabase(context.applicationContext)
    /**
     * The cast to Vibrator is unchecked, so construction throws if the service is absent. It
     * drives the 10 ms haptic pulse on a peek fling.
     */
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    init {
        activityRef = WeakReference(activity)
    }

    /**
     * Inserts after the given position, not at it. For example, position 2 puts the new entry at
     * index 3 and notifies insertion at 3. The index must be in 0..items.size or add throws.
     */
    fun insertItem(
        position: Int,
        id: Int,
        name: String?,
        url: String?,
        coordinates: String?,
        type: String?,
        elevation: String?,
        country: String?,
        address: String?,
        place: String?
    ) {
        // Add the new item to the list
        val adjustedPosition = position + 1
        // The entry is built from these nine values only. Any other LocationEntry properties get
        // whatever defaults the constructor gives.
        items.add(adjustedPosition, LocationEntry(id, name, url, coordinates, type, elevation, country, address, place))
        // Notify the adapter that an item was inserted
        notifyItemInserted(adjustedPosition)
        // Update the positions of the existing items after the inserted item
        notifyItemRangeChanged(position, items.size)
    }

    /**
     * Position must be a valid index, otherwise removeAt throws IndexOutOfBoundsException before
     * anything is notified. Items after it shift down by one, hence the range-changed call that
     * follows.
     */
    fun removeItem(position: Int) {
        // Remove the item from the list
        items.removeAt(position)
        // Notify the adapter that an item was removed
        notifyItemRemoved(position)
        // Update the positions of the remaining items
        notifyItemRangeChanged(position, items.size)
    }

    /**
     * Reads everything from items[position] at bind time. The position value is also captured by
     * the listeners set below and used when they fire.
     */
    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val res = activity.resources
        val locationEntry = items[position]
        // Address text and spinner are set on the main thread, while palette and image work start
        // on an IO coroutine. The palette work checks isBoundTo before tinting in case the holder
        // was rebound meanwhile.
        ApplicationScope.scope.launch(Dispatchers.Main) { updateAddress(locationEntry, holder, res) }
        ApplicationScope.scope.launch(Dispatchers.IO) { loadPalette(locationEntry, holder) }
        // Both strings are compiled as regular expressions, so each '.' matches any character. The
        // second string is not a substring of the first, so a URL may match either one alone.
        val mPatternIntel = "https://intel.ingress.com/intel"
        val mPatternMaps = "https://ingress.com/intel"
        val regexIntel = Pattern.compile(mPatternIntel)
        val regexMaps = Pattern.compile(mPatternMaps)
        val pattern1 = Pattern.compile(mPatternIntel)
        val pattern2 = Pattern.compile(mPatternMaps)
        val pattern3 = Pattern.compile(mPatternIntel)
        val pattern4 = Pattern.compile(mPatternMaps)
        // Each branch gets its own Matcher pair because find() advances the matcher. Calling
        // find() again on a matcher that already matched would search past the first hit and could
        // return false.
        val mIntelMatcher = regexIntel.matcher(locationEntry.url.toString())
        val mMapsMatcher = regexMaps.matcher(locationEntry.url.toString())
        val matcher1 = pattern1.matcher(locationEntry.url.toString())
        val matcher2 = pattern2.matcher(locationEntry.url.toString())
        val matcher3 = pattern3.matcher(locationEntry.url.toString())
        val matcher4 = pattern4.matcher(locationEntry.url.toString())
        if (!mIntelMatcher.find() && !mMapsMatcher.find() && coordinatesView == "dms") {
            ApplicationScope.scope.launch(Dispatchers.IO) { updateDistance(locationEntry, this@CardAdapter, holder) }
        } else if (!matcher1.find() && !matcher2.find() && coordinatesView == "w3w") {
            ApplicationScope.scope.launch(Dispatchers.IO) { loadWeatherRoutine(locationEntry, this@CardAdapter, holder) }
        } else if (matcher3.find() || matcher4.find() || coordinatesView != "dec") {
            ApplicationScope.scope.launch(Dispatchers.IO) { fetchDistanceCoroutine(locationEntry, this@CardAdapter, holder) }
        } else {
            // Reached only when the URL matches neither pattern and coordinatesView is exactly
            // "dec".
            ApplicationScope.scope.launch(Dispatchers.IO) { loadWeatherFallbackRoutine(locationEntry, this@CardAdapter, holder) }
        }
        // Listener wiring runs as a main-thread coroutine, so it happens after onBindViewHolder
        // returns. Each bind replaces the listeners set by the previous bind of this holder.
        ApplicationScope.scope.launch(Dispatchers.Main) {
            val mLocationActions = LocationActions(activity)
            // A tap on the card body and a tap on the image do the same thing. Each logs a
            // different analytics event first on an IO coroutine, then calls openDetails with the
            // captured position and entry id.
            holder.cardRelativeLayout.setOnClickListener {
                ApplicationScope.scope.launch(Dispatchers.IO) { logLocationDetailsClick(this@CardAdapter) }
                mLocationActions.openDetails(activity, items, holder.itemView, position, locationEntry.id)
            }
            holder.imageView.setOnClickListener {
                ApplicationScope.scope.launch(Dispatchers.IO) { logLocationDetailsClickRepeat(this@CardAdapter) }
                mLocationActions.openDetails(activity, items, holder.itemView, position, locationEntry.id)
            }

            // Attaching the on click listener to the menu button of the card
            holder.menuButton.setOnClickListener { showOverflowMenu(holder.menuButton, position) }

            // The intel action needs container to be set; it throws if releaseResources has
            // already run.
            holder.intelButton.setOnClickListener {
                ApplicationScope.scope.launch(Dispatchers.IO) { logIntelCardMenuClick(this@CardAdapter) }
                mLocationActions.openIntel(activity, container!!, items, position, locationEntry.id)
            }
            // A new PeekAndPop is built on every bind and replaces the previous reference. A long
            // press on the image or the card body opens the image_peek layout, while the container
            // is told to stop intercepting touches during the peek.
            peekPopup = PeekAndPop.Builder(activityRef!!.get()!!)
                    .peekLayout(R.layout.image_peek)
                    .parentViewGroupToDisallowTouchEvents(container!!)
                    .longClickViews(holder.imageView)
                    .longClickViews(holder.cardRelativeLayout)
                    .onGeneralActionListener(VibrateOnLongClickListener(this@CardAdapter))
                    .onFlingToActionListener { _, _, _ ->
                        // Short haptic feedback while the peek is held
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // VibrationEffect exists only from API 26 (O). Older devices use the
                            // deprecated duration-only vibrate call with the same 10 ms.
                            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            vibrator.vibrate(10)
                        }
                    }
                    .build()
            // The peek background uses colorHex, so a null or malformed value makes
            // Color.parseColor throw here.
            peekPopup!!.peekView
                    .also { it.setBackgroundColor(Color.parseColor(colorHex)) }
                            .findViewById<ImageView>(R.id.image).also { view ->
                                val imgFile = locationEntry.image ?: ""
                                // A null image path becomes File(""), whose lastModified() is 0.
                                // In that case the Glide signature below is the constant 0.
                                val imageFile = File(imgFile)
                        // Both caches are skipped and the request is keyed on the file's
                        // modification time, so a rewritten image file at the same path is decoded
                        // afresh.
                        Glide.with(activity.applicationContext)
                                .load(Uri.parse("file://" + locationEntry.image))
                                .apply(RequestOptions.placeholderOf(flagImage))
                                .apply(RequestOptions.skipMemoryCacheOf(true))
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                                .signature(ObjectKey(imageFile.lastModified()))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(view)
                        Utils.animateImage(view, "scaleIn")
                            }
        }
    }

    /**
     * Stops any animation still attached to the root item view before the holder is reused for
     * another entry.
     */
    override fun onViewRecycled(holder: CardViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.clearAnimation()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Every call overwrites container with the parent passed in. Snackbars, the intel action and
     * the blur all rely on this having run at least once.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        // Initializing the container variable
        container = parent
        // Inflating the card layout from the XML (container resource)
        var view: View = inflater.inflate(R.layout.card_item, parent, false)

        // Both layouts are inflated with attachToRoot false. When the "wallpaper" preference is
        // on, the transparent layout replaces the first inflation, so the holder lookups below
        // must find the same view ids in both layouts.
        val mPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        // Inflate a transparent card item layout if background wallpaper mode is set
        if (mPrefs.getBoolean("wallpaper", false)) {
            view = inflater.inflate(R.layout.card_item_transparent, parent, false)
        }
        // Read at each holder creation. It later picks the white or black delete icon and is
        // passed to the support dialog.
        isNightMode = mPrefs.getBoolean("nightMode", false)
        /*
         * Returns a new CardViewHolder that holds the card item view and stores
         * references to the inner views for each data item.
         */
        // Passing the inflated view to the card view holder
        return CardViewHolder(view)
    }

    /**
     * Replaces the entry in place with a freshly built LocationEntry. The position must be a valid
     * index, otherwise the assignment throws.
     */
    fun updateItem(
        position: Int,
        id: Int,
        name: String?,
        url: String?,
        coordinates: String?,
        type: String?,
        elevation: String?,
        country: String?,
        address: String?,
        place: String?
    ) {
        val mNewLocationEntry = LocationEntry(id, name, url, coordinates, type, elevation, country, address, place)
        // Update the data at the specified position
        items[position] = mNewLocationEntry
        // Notify the adapter that the data set has changed
        notifyItemChanged(position)
        // Update the positions of the remaining items
        notifyItemRangeChanged(position, items.size)
    }

    /**
     * Meant for when the adapter is no longer used. Binding after this call throws on
     * activityRef!!, and the menu paths throw on container!!. The analytics trackers also
     * dereference firebaseAnalytics with !! while analyticsEnabled can still be true.
     */
    fun releaseResources() {
        peekPopup?.destroy()
        peekPopup = null
        refreshLayout = null
        container = null
        firebaseAnalytics = null
        activityRef = null

    }

    /**
     * Inner class, so its init writes straight into the adapter's shared fields. The most recently
     * created holder therefore decides the settings every bind uses.
     */
    inner class CardViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.name)
        val coordsView: TextView = itemView.findViewById(R.id.coords)
        /**
         * titleView and coordinatesView are two aliases of coordsView, so writing either one
         * changes the same TextView.
         */
        val titleView: TextView get() = coordsView
        val coordinatesView: TextView get() = coordsView
        val zoomLevelView: TextView = itemView.findViewById(R.id.zoom_level)
        val elevationLevelView: TextView = itemView.findViewById(R.id.elevation_level)
        val elevationButton: ImageButton = itemView.findViewById(R.id.elevation_button)
        val distanceLevelView: TextView = itemView.findViewById(R.id.distance_level)
        val menuButton: ImageButton = itemView.findViewById(R.id.menu_button)
        val intelButton: ImageButton = itemView.findViewById(R.id.intel_button)
       val imageView: ImageView = itemView.findViewById(R.id.iv_image)
        val cardRelativeLayout: RelativeLayout = itemView.findViewById(R.id.card_relativeLayout)
        val cardLinearLayout: LinearLayout = itemView.findViewById(R.id.card_linearLayout)

        init {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            imperial = mPrefs.getBoolean("imperial", false)
            currentLocation = mPrefs.getString("current_location", null)
            flagImage = mPrefs.getInt("flagImageInt", R.drawable.ingress)
            // Qualified with this@CardAdapter because the holder's own coordinatesView TextView
            // property would otherwise shadow the adapter's String field.
            this@CardAdapter.coordinatesView = mPrefs.getString("default_coordinates_view", null)
            w3wLanguage = mPrefs.getString("default_w3w_language", "en")
            analyticsEnabled = mPrefs.getBoolean("analytics", true)
            if (analyticsEnabled) {
                // The analytics instance is only obtained when analytics is enabled. The trackers
                // check analyticsEnabled before dereferencing it.
                firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            }
            // Faction index stored as a string and parsed with toInt. It must parse and be a valid
            // index into both ThemeLists arrays, otherwise holder creation throws
            // NumberFormatException or IndexOutOfBounds.
            val csvIndex = mPrefs.getString("ingress_faction", "1")
            val hexColors = ThemeLists().getTransparentHexColors()
            val colorPrimDark: Int
            if (mPrefs.getBoolean("dynamic_color_palette", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val mDynamicColorAccent = ContextCompat.getColor(context, R.color.colorAccent_peek_DYNAMIC)
                    // Masking with 0xFFFFFFFF keeps only the low 32 bits, so a negative colour Int
                    // still prints as eight hex digits. For example, 0xFF3366CC yields "#FF3366CC"
                    // instead of a sign-extended value.
                    colorHex = String.format("#%08X", 0xFFFFFFFF and mDynamicColorAccent.toLong())
                    // Lowers an opaque alpha to 0x44, so "#FF3366CC" becomes "#443366CC". If the
                    // alpha is not FF the string is left unchanged.
                    colorHex = colorHex!!.replace("#FF", "#44")
                    colorPrimDark = R.color.colorPrimaryDark_DYNAMIC
                } else {
                    // On devices below API 31, and whenever dynamic colour is off, the faction
                    // index selects both the translucent hex colour and the primary-dark colour
                    // id.
                    colorHex = hexColors[csvIndex!!.toInt()]
                    val primDarkColors = ThemeLists().getPrimaryDarkColorIds()
                    colorPrimDark = primDarkColors[csvIndex.toInt()]
                }
            } else {
                colorHex = hexColors[csvIndex!!.toInt()]
                val primDarkColors = ThemeLists().getPrimaryDarkColorIds()
                colorPrimDark = primDarkColors[csvIndex.toInt()]
            }
            // A new spinner tinted with the primary-dark colour is built and started for every
            // holder. It replaces the shared refreshLayout that updateAddress and loadPalette
            // show.
            refreshLayout = CircularProgressDrawable(activity)
            refreshLayout!!.strokeWidth = 5f
            refreshLayout!!.centerRadius = 30f
            refreshLayout!!.setColorSchemeColors(activity.getColor(colorPrimDark))
            refreshLayout!!.start()

        }
    }

    /**
     * Shows the overflow menu of each card
     *
     * @param view:     View of the menu button
     * @param position: Position of the card
     */
    private fun showOverflowMenu(view: View, position: Int
    ) {

        // Fetching the data passed to the card from the card list
        val mEntryTypeOfOtherApps = items[position]

        // Creating a new pop up menu
        val popupMenu =
                PopupMenu(view.context, view, 0, androidx.appcompat.R.attr.actionOverflowMenuStyle, R.style.popupWindow)

        // Inflating the drop down menu
        popupMenu.menuInflater.inflate(
                R.menu.cardmenu_overflow, popupMenu.menu)

        // The menu itself - Not the inflated menu
        val mPopMenu = popupMenu.menu

        // Making the earth menu item visible for all the coordinates
        mPopMenu.findItem(R.id.card_action_earth)
                .isVisible = true

        // Checking if the location is from history
        if (mEntryTypeOfOtherApps.type == "his") {
            // Making favourite option visible for location from history
            mPopMenu.findItem(R.id.card_action_favorite).isVisible = true
        }
        // Checking if the selected item is from favourites
        else if (mEntryTypeOfOtherApps.type == "fav") {
            // Making duplicate option visible for location from favs
            mPopMenu.findItem(R.id.card_action_duplicate).isVisible = true
        }

        // Attaching listeners to menu items
        popupMenu.setOnMenuItemClickListener(CardMenuListener(position, items))
        // The preference holds a colour resource id, not a colour value, defaulting to
        // R.color.white. It is resolved with ContextCompat.getColor for both icons and titles.
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val colorPrimaryLigh = preferences.getInt("colorPrimaryLight", R.color.white)
        // Applying color filter to the icons using colorPrimaryLight
        val size = mPopMenu.size()
        // Tints each icon and recolours each title so the whole menu uses that single colour.
        for (i in 0 until size) {
            val menuItem = mPopMenu.getItem(i)
            val drawable = mPopMenu.getItem(i).icon
            if (drawable != null) {
                // mutate() gives this item its own drawable state, so the colour filter does not
                // leak onto other users of the same icon drawable.
                drawable.mutate()
                val color = colorPrimaryLigh
                val resolvedColor = ContextCompat.getColor(activity, color)
                // BlendModeColorFilter needs API 29. Earlier versions get the equivalent
                // PorterDuff SRC_ATOP filter.
                val colorFilter: ColorFilter = if (Build.VERSION.SDK_INT >= 29) {
                    BlendModeColorFilter(resolvedColor, BlendMode.SRC_ATOP)
                } else {
                    PorterDuffColorFilter(resolvedColor, PorterDuff.Mode.SRC_ATOP)
                }
                drawable.colorFilter = colorFilter
            }

            // Applying text color to the menu items
            if (mPopMenu.getItem(i).title != null) {
                // Titles are rebuilt as a SpannableString with a foreground colour span covering
                // the whole text, since plain titles would keep the popup theme's text colour.
                val mSpanTxt = SpannableString(mPopMenu.getItem(i).title.toString())
                mSpanTxt.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, colorPrimaryLigh)), 0, mSpanTxt.length, 0)
                menuItem.title = mSpanTxt
            }
        }

        // Forcing the popup to show the menu icons
        try {
            // Reflection finds PopupMenu's private "mPopup" field and calls setForceShowIcon(true)
            // on it, because PopupMenu hides icons by default. Any failure is caught and printed,
            // and the menu still opens without icons.
            val fMenu = popupMenu.javaClass.declaredFields
            for (field in fMenu) {
                if ("mPopup" == field.name) {
                    field.isAccessible = true
                    val menuPopupHelper = field[popupMenu]!!
                    val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                    val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                    setForceIcons.invoke(menuPopupHelper, true)
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Shown last, after visibility, tint and listener are all set.
        popupMenu.show()
    }

    /**
     * Initializing a click listener for popup menu
     */
    private inner class CardMenuListener(private val position: Int, data: List<LocationEntry>) : PopupMenu.OnMenuItemClickListener {
        /**
         * The entry is fixed when the menu is built. Later actions act on this entry and on the
         * captured position, even if the list has changed since.
         */
        private val item: LocationEntry = data[position]

        /**
         * Returns true for every handled item id, including cases that only show a snackbar or do
         * nothing, and returns false for ids not listed.
         */
        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = mPrefs.edit()

            when (menuItem.itemId) {
                // The navigation event is logged before the network check, so it is recorded even
                // when only the no-network snackbar appears. url and place must be non-null or the
                // !! throws.
                R.id.card_action_navigate -> {
                    ApplicationScope.scope.launch(Dispatchers.IO) { navigateLocationTracker() }
                    if (Utils.isNetworkAvailable(context)) {
                        startNavigation(context, item.url!!, item.place!!)
                        return true
                    }
                    Utils.showSnackbar(container!!, activity.applicationContext.getString(R.string.no_network), activity.applicationContext.getString(R.string.dismiss))
                    return true
                }
                R.id.card_action_compass -> {
                    // Nothing happens when canUseCompass is false, yet the click still counts as
                    // handled. With fine location granted and a network, the compass opens;
                    // without a network a snackbar shows.
                    val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    if (Utils.canUseCompass(activity)) {
                        if (hasPermission) {
                            ApplicationScope.scope.launch(Dispatchers.IO) { compassTracker() }
                            if (Utils.isNetworkAvailable(context)) {
                                openCompass(context, item.url!!, item.zoom, item.place, true, false)
                            } else {
                                Utils.showSnackbar(container!!, context.getString(R.string.no_network), context.getString(R.string.dismiss))
                            }
                        } else {
                            // Without location permission, a rounded white-text snackbar offers an
                            // action that opens this app's system settings page.
                            Snackbar.make(container!!, context.getString(R.string.no_permission), Snackbar.LENGTH_LONG)
                                    .setAction(R.string.fix_it) { view -> openAppSettings(view) }
                                    .setActionTextColor(Color.WHITE)
                                    .also {
                                        it.view
                                                .also { snackbar ->
                                                    snackbar.background = ContextCompat.getDrawable(container!!.context, R.drawable.snackbar_rounded)
                                                }.findViewById<TextView>(R.id.snackbar_text)
                                                .setTextColor(Color.WHITE)
                                    }
                                    .show()
                        }
                    }
                    return true
                }
                R.id.card_action_streetview -> {
                    // Street view and duplicate both open the same support dialog with no further
                    // action.
                    Utils.showSupportDialog(activity, isNightMode, firebaseAnalytics, false)
                    return true
                }
                R.id.card_action_earth -> {
                    ApplicationScope.scope.launch(Dispatchers.IO) { googleEarthTracker() }
                    if (Utils.isNetworkAvailable(context)) {
                        // Unlike compass, both url and zoom must be non-null here.
                        openGoogleEarth(context, item.url!!, item.zoom!!)
                        return true
                    }
                    Utils.showSnackbar(container!!, activity.applicationContext.getString(R.string.no_network), activity.applicationContext.getString(R.string.dismiss))
                    return true
                }
                R.id.card_action_duplicate -> {
                    Utils.showSupportDialog(activity, isNightMode, firebaseAnalytics, false)
                    return true
                }
                R.id.card_action_favorite -> {
                    ApplicationScope.scope.launch(Dispatchers.IO) { favoritesTracker() }
                    // Adding to favourites goes through LocationActions with the entry id and uses
                    // container for any feedback view.
                    LocationActions(activity).addToFavorites(activity, container!!, item.id)
                    return true
                }
                R.id.card_action_delete -> {
                    // True means the user earlier ticked "don't ask again", so the dialog is
                    // skipped and deletion happens at once.
                    val pref = mPrefs.getBoolean("delete_confirmation_dialog", false)
                        if (!pref) {
                            val mCustomDialogView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_checkbox, null)
                            val mDialogImage: ImageView = mCustomDialogView.findViewById(R.id.customDialogImage)
                            if (isNightMode) {
                                mDialogImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_delete_white_48dp))
                            } else {
                                mDialogImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_delete_black_48dp))
                            }
                            val mDialogTitle = mCustomDialogView.findViewById<TextView>(R.id.customDialogTitle)
                            mDialogTitle.text = context.getString(R.string.delete_location)
                            val mCheckbox = mCustomDialogView.findViewById<CheckBox>(R.id.customDialogCheckbox)
                            val typedValue = TypedValue()
                            activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true)
                            // The checkbox tint is resolved from the activity theme's colorPrimary
                            // attribute rather than from a fixed colour.
                            CompoundButtonCompat.setButtonTintList(mCheckbox, ColorStateList.valueOf(typedValue.data))
                            // Setting message manually and performing action on button click
                            val mDialogMessage = mCustomDialogView.findViewById<TextView>(R.id.customDialogMessage)
                            mDialogMessage.text = String.format("%s\n", item.name)
                            // Applying blurring effect
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) container!!.setRenderEffect(RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP))
                        // Deletion runs only from the positive button. The negative button passes
                        // a null listener, so it simply dismisses the dialog.
                        val deleteBuilder = MaterialAlertDialogBuilder(context, R.style.alertDialogStyle)
                                .setView(mCustomDialogView)
                                .setPositiveButton(context.getString(R.string.delete)) { _: DialogInterface?, _: Int ->
                                    // If the "Don't ask again" checkbox is checked,
                                    // No dialog will be shown henceforth
                                    if (mCheckbox.isChecked) {
                                        // The checkbox is read only on confirm, so ticking it and
                                        // then cancelling saves nothing.
                                        editor.putBoolean("delete_confirmation_dialog", true)
                                        editor.apply()
                                    }
                                    deleteItem(item.id, item.type)
                                }
                                .setNegativeButton(context.getString(R.string.cancel), null)

                            val alertDialog = deleteBuilder.create()
                            // The blur added to container on API 31+ is removed on both cancel and
                            // dismiss, so the list does not stay blurred whichever way the dialog
                            // closes.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // Adding an OnCancelListener to the dialog
                                alertDialog.setOnCancelListener { container!!.setRenderEffect(null) }
                                // Adding an OnDismissListener to the dialog
                                alertDialog.setOnDismissListener { container!!.setRenderEffect(null) }
                            }
                            val drawable = ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
                            val dialogWindow = alertDialog.window
                            dialogWindow?.setBackgroundDrawable(drawable)
                            // Adds the library's bounce animation to the dialog before show() is
                            // called.
                            BounceView.addAnimTo(alertDialog)
                            alertDialog.show()
                        } else {
                            deleteItem(item.id, item.type)
                        }
                    // Logged as soon as the delete item is tapped, whether or not the deletion is
                    // later confirmed.
                    ApplicationScope.scope.launch(Dispatchers.IO) { deleteLocationTracker() }
                    return true
                }
            }
            // Lets the popup handle menu ids not covered above.
            return false
        }

        /**
         * Deletes a location from the database along with its stored image
         *
         * @param id id of the corresponding location
         * @param type list the location belongs to
         */
        private fun deleteItem(id: Int, type: String?) {
            // Creating a database helper with context
            val mDatabaseHelper = LocationDatabase.getInstance(context)!!
            // Checking if it is a favorite
            val isFavorite = type == "fav"
            // Checking if the selected item is a favorite
            if (isFavorite) {
                // Deleting the favorite using database helper
                mDatabaseHelper.deleteFavourite(id)
            } else {
                // Deleting the history item using database helper
                mDatabaseHelper.deleteLocation(id)
            }
            // getDir creates the private directory if it is missing. The image name joins type and
            // id, so type "fav" with id 7 gives "fav7.png", and a null type gives "null7.png".
            val imageDir = ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE)
            // A missing file is skipped. A failed delete is only logged and does not stop the list
            // update.
            val file = File(imageDir.absolutePath + "/" + type + id + ".png")
            // Checking if file exists or not
            if (file.exists()) {
                if (!file.delete()) Log.e("tag", "file error $file")
            }
            // Removing and Notifying the item removal
            items.removeAt(position)
            // Removes the captured position, which must still index this entry for the list and
            // the database to agree.
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, items.size)
        }
        /**
         * Opens the app's details page in settings to fix permissions when location permission is denied
         */
        private fun openAppSettings(view: View) {
            // Opens this package's page in system settings, where the user can grant the denied
            // location permission.
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", context.packageName, null)
            }
            context.startActivity(intent)
        }
    }

    //##########################################
    //  Add Google Analytics Tracking
    //##########################################
    private fun navigateLocationTracker() {
        // Each tracker below runs on an IO coroutine and logs only when analyticsEnabled is true.
        // It passes "Action", an event-specific name and "Card_menu" to AnalyticsLogger.
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "NavigateLocation",
                "Card_menu"
            )
        }
    }

    private fun compassTracker() {
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "Compass",
                "Card_menu"
            )
        }
    }

    private fun googleEarthTracker() {
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "GoogleEarthLocation",
                "Card_menu"
            )
        }
    }

    private fun deleteLocationTracker() {
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "DeleteLocation",
                "Card_menu"
            )
        }
    }


    private fun favoritesTracker() {
        if (analyticsEnabled) {
            AnalyticsLogger.logContentSelect(
                firebaseAnalytics!!,
                "Action",
                "AddToFavorites",
                "Card_menu"
            )
        }
    }

    /**
     * Runs on the main thread at bind. It also resets the image to the shared spinner, which stays
     * visible until loadPalette's Glide request replaces it.
     */
    private fun updateAddress(
        l: LocationEntry,
        holder: CardViewHolder,
        res: Resources
    ) {  //update address text
        // An address made only of whitespace or control characters (each <= ' ') counts as empty.
        // For example, "  " shows the no_adr_found string.
        if (!l.address.isNullOrEmpty() && l.address.trim { it <= ' ' }.isNotEmpty()) {
            holder.nameView.text = l.address
        } else {
            holder.nameView.text =
                res.getString(R.string.no_adr_found)
        }
        holder.imageView.setImageDrawable(refreshLayout)
    }

    /**
     * Runs inside the IO coroutine started at bind, so the bitmap decoding and palette generation
     * stay off the main thread. View changes are posted back with launch(Dispatchers.Main) on the
     * same scope.
     */
    private fun CoroutineScope.loadPalette(
        l: LocationEntry,
        holder: CardViewHolder,
    ) {
        // With an image path, the card is tinted from that file. Without one, both tint and image
        // come from the placeholder resource.
        if (l.imagePath != null) {
            val cacheFile = File(l.imagePath)
            var swatchId: Int = 0

            // decodeFile returns null for a missing or undecodable file. The bitmap!! below then
            // throws and the catch falls back to the placeholder's palette.
            val bitmap: Bitmap? = BitmapFactory.decodeFile(l.imagePath)
            var darkVibrantSwatch: Palette.Swatch

            var palette: Palette
            try {
                // Palette is limited to six colours. The dark vibrant swatch is used, or a black
                // outline swatch from ThemeLists when the image has none.
                palette =
                    Palette.from(bitmap!!).maximumColorCount(6)
                        .generate()
                darkVibrantSwatch = palette.darkVibrantSwatch ?: ThemeLists().createBlackOutline()
            } catch (e: Exception) {
                e.printStackTrace()
                // fall back to the placeholder image's colours
                palette = Palette.from(
                    BitmapFactory.decodeResource(
                        activity.resources,
                        placeholderResId
                    )
                )
                    .maximumColorCount(6).generate()
                darkVibrantSwatch = palette.darkVibrantSwatch ?: ThemeLists().createBlackOutline()
            }
            // An rgb value of 0 is skipped and leaves the current background. Otherwise it is
            // painted fully opaque by forcing alpha to 255.
            swatchId = darkVibrantSwatch.rgb
            if (swatchId != 0) {
                launch(Dispatchers.Main) {
                    // The holder may have been recycled for another entry while decoding ran on
                    // IO, so the tint is applied only if the holder still shows this exact entry.
                    if (!isBoundTo(holder, l)) return@launch
                    holder.cardLinearLayout.setBackgroundColor(
                        ColorUtils.setAlphaComponent(
                            swatchId,
                            255
                        )
                    )
                }
            }

            launch(Dispatchers.Main) {
                try {
                    // Both caches are skipped and the request is keyed on the file's modification
                    // time, so an image rewritten at the same path is shown fresh. The spinner
                    // shows while loading, and the placeholder resource shows on error.
                    Glide.with(activity.applicationContext)
                        .load(Uri.parse("file://" + l.imagePath))
                        .apply(RequestOptions.placeholderOf(placeholderResId))
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .signature(ObjectKey(cacheFile.lastModified()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(
                            (RequestOptions()
                                .placeholder(refreshLayout))
                                .error(placeholderResId)
                        )
                        .into(holder.imageView)

                    // Clipping to the outline makes the image follow the shape of the view's
                    // outline.
                    holder.imageView.setClipToOutline(true)
                    AppUtils.instance.animateImage(holder.imageView, "fadeIn")
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }


        } else {

            var swatchId: Int = 0
            val darkVibrantSwatch: Palette.Swatch
            // The placeholder palette is decoded from resources on the IO thread before any view
            // is touched.
            val palette = Palette.from(
                BitmapFactory.decodeResource(
                    activity.resources,
                    placeholderResId
                )
            )
                .maximumColorCount(6).generate()
            darkVibrantSwatch = palette.darkVibrantSwatch ?: ThemeLists().createBlackOutline()

            launch(Dispatchers.Main) {
                try {
                    // A resource image never changes, so here memory caching stays on and the disk
                    // cache keeps the decoded resource.
                    Glide.with(activity.applicationContext)
                        .load(placeholderResId)
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.skipMemoryCacheOf(false))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(
                            (RequestOptions()
                                .placeholder(refreshLayout))
                                .error(placeholderResId)
                        )
                        .into(holder.imageView)


                    // Computed inside the main-thread coroutine and applied only while the holder
                    // is still bound to this entry.
                    swatchId = darkVibrantSwatch.rgb
                    if (swatchId != 0 && isBoundTo(holder, l)) {
                        holder.cardLinearLayout.setBackgroundColor(
                            ColorUtils.setAlphaComponent(
                                swatchId,
                                255
                            )
                        )
                    }
                    holder.imageView.setClipToOutline(true)
                    AppUtils.instance.animateImage(holder.imageView, "fadeIn")
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Compares by identity against the entry now at the holder's adapter position. A holder with
     * no position (-1) gets null from getOrNull and so returns false.
     */
    private fun isBoundTo(holder: CardViewHolder, l: LocationEntry): Boolean =
        items.getOrNull(holder.adapterPosition) === l

    /**
     * titleView is coordsView, so this writes the coordinate text and the zoom level text.
     */
    private fun updateTitleAndSubtitle(holder: CardViewHolder, title: String, l: LocationEntry) {
        holder.titleView.text = title
        holder.zoomLevelView.text = l.zoomLevel
    }

    private fun updateElevationLevel(holder: CardViewHolder, title: String) {
        holder.elevationLevelView.text = title
    }

    /**
     * The elevation button and text are set to GONE and take no space. This helper never makes
     * them visible again.
     */
    private fun updateTitleAndHideButtons(
        holder: CardViewHolder,
        title: String,
        l: LocationEntry
    ) {
        holder.elevationButton.visibility = View.GONE // Hide the button
        holder.elevationLevelView.visibility = View.GONE // Hide the text view
        holder.titleView.text = title
        holder.zoomLevelView.text = l.zoomLevel
    }

    /**
     * Writes the given text into the distance field unchanged; any unit conversion must be done by
     * the caller.
     */
    private fun updateDistanceLevel(holder: CardViewHolder, title: String) {
        holder.distanceLevelView.text = title
    }
}
