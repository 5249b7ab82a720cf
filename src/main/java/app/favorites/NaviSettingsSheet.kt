/*
 * Shows the navigation, travel-mode, capture and zoom preferences from the default
 * SharedPreferences in a bottom sheet and marks the stored choices. create puts a listener in a
 * companion field that every instance shares and assigns the SensorState before the sheet is
 * shown. onCreateView registers a show listener, so setUpSheet runs only once the dialog is on
 * screen and its views can be found; onViewCreated passes the inflated root to the shared
 * listener. Moving the zoom seek bar writes "global_zoom" at once, and the floating button sets a
 * flag, opens SettingsActivity and dismisses the sheet. The host activity must implement
 * DismissListener and be a MainActivity.
 */
package app.favorites

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.preference.PreferenceManager
import app.kml.SensorState
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import net.dalsaro.intellox.R
import net.dalsaro.intellox.ui.activities.MainActivity
import net.dalsaro.intellox.ui.activities.SettingsActivity

class NaviSettingsSheet : BottomSheetDialogFragment() {

    /**
     * onAttach requires the host context to implement this, and onDestroyView calls it each time
     * the sheet's view is torn down.
     */
    interface DismissListener { //Callback interface
        fun onSheetDismissed()
    }

    private var dismissListener: DismissListener? = null

    /**
     * Receives the root view inflated from navi_bottom_sheet, called from onViewCreated.
     */
    interface SheetViewListener { //Callback interface
        fun getView(view: View)
    }

    companion object Companion {
        /**
         * This lives in the companion, so one listener is shared by all instances: the last create
         * or setSheetListener call wins, and onDestroy sets it back to null for every sheet.
         */
        private var sheetListener: SheetViewListener? = null

        /**
         * The only path in this file that sets appDataHandler; a sheet built with the plain
         * constructor leaves it uninitialized.
         */
        fun create(listener: SheetViewListener?, appDataHandler: SensorState): NaviSettingsSheet {
            setSheetListener(listener)
            val naviSettingsSheet = NaviSettingsSheet()
            naviSettingsSheet.appDataHandler = appDataHandler
            return naviSettingsSheet
        }

        fun setSheetListener(listener: SheetViewListener?) {
            sheetListener = listener
        }
    }

    /**
     * Lateinit, so reading it before create has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appDataHandler: SensorState

    /**
     * Finds the position of zoom in the values array and returns the title at the same position,
     * so both arrays must list entries in the same order. If zoom matches the third value, i stops
     * at 2 and the third title is returned. If nothing matches, the loop runs to the end and i is
     * the last index, so the last title is returned; an empty values array leaves i at -1 and the
     * lookup throws.
     */
    private fun getZoomTitle(zoom : String?): String {

        val zoomList: Array<String> = resources.getStringArray(R.array.pref_global_zoom_values)
        var i = -1

        for (z in zoomList) {
            i++
            if (z == zoom) {
                break
            }
        }

        return resources.getStringArray(R.array.pref_global_zoom_title)[i]
    }

    /**
     * values is the one-element array created in setUpSheet, so the listener and the sheet share a
     * single mutable cell holding the current zoom string.
     */
    private class ZoomSeekListener(private val values: Array<String?>, private val label : TextView, private val sheet: NaviSettingsSheet, private val preferences : SharedPreferences) : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // The bar's range starts at 15, so progress 0 gives "15" and progress 4 gives "19",
            // matching the offset subtracted when the bar is initialised.
            values[0] = (progress + 15).toString()
            label.text = sheet.getZoomTitle(values[0])
            // fromUser is not checked, so programmatic progress changes are persisted as well as
            // drags.
            val editor = preferences.edit()
            editor.putString("global_zoom", values[0])
            editor.apply()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }


    @SuppressLint("RestrictedApi")
    private fun setUpSheet(dialog: DialogInterface){

        // A BottomSheetDialogFragment's dialog is a BottomSheetDialog, which this cast relies on
        // to reach findViewById and the sheet's behaviour.
        val d = dialog as BottomSheetDialog
        // The !! makes setup fail with a NullPointerException if the shown layout has no view with
        // this id.
        val bottomSheet = d.findViewById<View>(R.id.navi_bottom_sheet)
        val gMaps = bottomSheet!!.findViewById<CheckBox>(R.id.NaviSettings_google_maps)
        // Every option starts unchecked so that only the entries matching the stored preferences
        // end up checked below.
        gMaps.isChecked = false

        val waze = bottomSheet.findViewById<CheckBox>(R.id.NaviSettings_waze)
        waze.isChecked = false

        val uber = bottomSheet.findViewById<CheckBox>(R.id.NaviSettings_uber)
        uber.isChecked = false

        val driving = bottomSheet.findViewById<CheckBox>(R.id.NaviSettings_driving)
        driving.isChecked = false

        val bicycling = bottomSheet.findViewById<CheckBox>(R.id.NaviSettings_bicycling)
        bicycling.isChecked = false

        val public_transport = bottomSheet.findViewById<CheckBox>(R.id.NaviSettings_public_transport)
        public_transport.isChecked = false

        val walking = bottomSheet.findViewById<CheckBox>(R.id.NaviSettings_walking)
        walking.isChecked = false

        val typedValue = TypedValue()
        // With resolveRefs true, typedValue.data holds the resolved color integer used to tint
        // every checkbox.
        requireActivity().theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, true)
        val primaryColor: Int = typedValue.data

        CompoundButtonCompat.setButtonTintList(gMaps, ColorStateList.valueOf(primaryColor))
        CompoundButtonCompat.setButtonTintList(waze, ColorStateList.valueOf(primaryColor))
        CompoundButtonCompat.setButtonTintList(uber, ColorStateList.valueOf(primaryColor))
        CompoundButtonCompat.setButtonTintList(driving, ColorStateList.valueOf(primaryColor))
        CompoundButtonCompat.setButtonTintList(bicycling, ColorStateList.valueOf(primaryColor))
        CompoundButtonCompat.setButtonTintList(public_transport, ColorStateList.valueOf(primaryColor))
        CompoundButtonCompat.setButtonTintList(walking, ColorStateList.valueOf(primaryColor))


        // Setting the peek height to the full screen height and forcing the expanded state makes
        // the sheet open at full size instead of half-collapsed.
        val behaviour = BottomSheetBehavior.from(bottomSheet)
        val displayMetrics = Resources.getSystem().displayMetrics
        val height = displayMetrics.heightPixels
        behaviour.peekHeight = height
        behaviour.state = BottomSheetBehavior.STATE_EXPANDED

        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // The defaults "0" and "w" select the Google Maps and walking boxes when nothing is
        // stored; a stored value matching no branch below leaves that whole group unchecked.
        val navigation = preferences.getString("navigation", "0")
        val transport = preferences.getString("transport", "w")
        val colorAccent = preferences.getInt("colorAccent", ContextCompat.getColor(bottomSheet.context, R.color.colorAccent))

        // Only the selected entry gets the selected text color; the others keep whatever color the
        // layout gives them.
        when (navigation) {
            "0" -> {
                gMaps.isChecked = true
                gMaps.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
            }
            "1" -> {
                waze.isChecked = true
                waze.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
            }
            "2" -> {
                uber.isChecked = true
                uber.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
            }
        }

        when (transport) {
            "d" -> {
                driving.isChecked = true
                driving.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
            }
            "b" -> {
                bicycling.isChecked = true
                bicycling.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
            }
            "transit" -> {
                public_transport.isChecked = true
                public_transport.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
            }
            "w" -> {
                walking.isChecked = true
                walking.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
            }
        }

        val screenshot = preferences.getBoolean("auto_add_screenshot", false)
        val zoom = preferences.getBoolean("override_ingress_url_zoom_level", false)
        val current = preferences.getBoolean("auto_add_current_location", false)
        // Wrapped in a one-element array so ZoomSeekListener can replace the value that this
        // method also reads.
        val globalZoom = arrayOf(preferences.getString("global_zoom", "17"))
        val auto_add_screenshot = bottomSheet.findViewById<CheckBox>(R.id.NaviSettings_screenshot)

        CompoundButtonCompat.setButtonTintList(auto_add_screenshot, ColorStateList.valueOf(primaryColor))

        if (screenshot) {
            auto_add_screenshot.isChecked = true
            auto_add_screenshot.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
        }
        else {
            auto_add_screenshot.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.unselected_text))
        }
        val override_location_zoom = bottomSheet.findViewById<CheckBox>(R.id.NaviSettings_zoom)

        CompoundButtonCompat.setButtonTintList(override_location_zoom, ColorStateList.valueOf(primaryColor))
        if (zoom) {
            override_location_zoom.isChecked = true
            override_location_zoom.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
        }
        else {
            override_location_zoom.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.unselected_text))
        }

        val add_current_location = bottomSheet.findViewById<CheckBox>(R.id.NaviSettings_current)
        CompoundButtonCompat.setButtonTintList(add_current_location, ColorStateList.valueOf(primaryColor))
        if (current) {
            add_current_location.isChecked = true
            add_current_location.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.selected_text))
        }
        else {
            add_current_location.setTextColor(ContextCompat.getColor(bottomSheet.context, R.color.unselected_text))
        }

        val zoomTitle: TextView = bottomSheet.findViewById(R.id.zoom_level)
        val zoomLevel : TextView = bottomSheet.findViewById(R.id.global_zoom)
        zoomLevel.setTextColor(colorAccent)
        // The label reads as the zoom-level string followed by a colon.
        zoomTitle.text = String.format("%s:", getString(R.string.zoom_level))
        zoomLevel.text = getZoomTitle(globalZoom[0])
        val seek: SeekBar = bottomSheet.findViewById(R.id.sb)

        // The seek bar starts at zoom level 15
        seek.progress = globalZoom[0]!!.toInt() - 15
        // The listener is attached after the initial progress is set, so that assignment does not
        // trigger a write back to preferences.
        seek.setOnSeekBarChangeListener(ZoomSeekListener(globalZoom, zoomLevel, this, preferences))

        val prefs = bottomSheet.findViewById<View>(R.id.bottomsheet_icon) as ExtendedFloatingActionButton

        // typedValue is reused, so primaryColor was copied out above before this overwrites data
        // with the accent color.
        requireActivity().theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true)
        val accent: Int = typedValue.data

        prefs.setIconTint(ColorStateList.valueOf(accent))
        // Pulses the settings button once for 700 ms each time the sheet is set up.
        YoYo.with(Techniques.Pulse).duration(700).playOn(prefs)

        prefs.setOnClickListener { openSettings(preferences, d, it) }

    }

    /**
     * The flag is written before SettingsActivity starts; apply updates the in-memory preferences
     * at once and saves to disk in the background, so readers in the same process see it
     * immediately.
     */
    private fun openSettings(preferences: SharedPreferences, dialog: BottomSheetDialog, view: View) {
        val editor = preferences.edit()
        editor.putBoolean("more_settings_selected", true)
        editor.apply()
        startActivity(
            Intent(
                activity,
                SettingsActivity::class.java
            )
        )
        // Dismissing after starting the activity leads through onDestroyView, which notifies the
        // dismiss listener and MainActivity.
        dialog.dismiss()
    }

    /**
     * Throws right at attach time if the host does not implement DismissListener, instead of
     * failing later when the sheet is dismissed.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        dismissListener = if (context is DismissListener) {
            context
        } else {
            null
        }
        if (dismissListener == null) {
            throw ClassCastException("$context must implement OnBottomSheetDismissedListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // setUpSheet needs the dialog's content to be in place, so it runs from the show listener
        // rather than here, and it runs again each time the dialog is shown.
        dialog!!.setOnShowListener { dialog -> setUpSheet(dialog) }
        return inflater.inflate(R.layout.navi_bottom_sheet, container, false)
    }

    /**
     * Casts the host to MainActivity, so any other host throws here; it then clears the repository
     * of the SensorState from getThemeHelper and drops the shared sheet listener.
     */
    override fun onDestroy() {
        val handler : SensorState = (activity as MainActivity).getThemeHelper()!!
        handler.clearRepository()
        sheetListener = null
        super.onDestroy()
    }

    /**
     * Runs before onDestroy, so the dismiss callback and clearSettingsView happen while the
     * activity reference is still available.
     */
    override fun onDestroyView() {
        dismissListener?.onSheetDismissed()
        (activity as MainActivity).clearSettingsView()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A null shared listener raises a NullPointerException through !!, which is caught and
        // printed so the view still appears; a NullPointerException thrown inside getView is
        // swallowed the same way.
        try {
            sheetListener!!.getView(view)
        }
        catch (e : NullPointerException) {
            e.printStackTrace()
        }
    }

}
