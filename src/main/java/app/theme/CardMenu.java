/*
 * Builds and shows the overflow popup for a card, anchored to the given view. It inflates one menu
 * resource and then, depending on isPlace, shows either a place-action subset or the
 * search-settings subset. It attaches a CardMenuClickListener that holds the fragment and screen
 * state, tints every item's icon and title with a colour read from default shared preferences, and
 * forces icons on by reflection. The popup is shown only after all of this is done.
 */
package app.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import androidx.appcompat.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.kml.SearchScreenState;

import kotlin.jvm.internal.Intrinsics;

/**
 * Has no instance members; its single static method is called through the class.
 */
public abstract class CardMenu {
    /**
     * The view only anchors the popup. The fragment supplies the context and preferences, and it
     * goes to the click listener along with primaryDataHandler.
     */
    public static void showCardMenu(
            final View view,
            final boolean isPlace,
            final Fragment fragment,
            final SearchScreenState primaryDataHandler
    ) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(primaryDataHandler, "primaryDataHandler");

        // Construct a popup menu and inflate it with the corresponding menu resource
        final Context context = fragment.requireView().getContext();
        // The appcompat attribute is passed as the default style attribute and popupWindow as the
        // default style resource.
        final int overflowMenuStyle = R.attr.actionOverflowMenuStyle;
        final PopupMenu popup = new PopupMenu(context, view, Gravity.NO_GRAVITY, overflowMenuStyle,
                net.dalsaro.intellox.R.style.popupWindow);
        // Every later findItem call relies on these ids being present in this resource.
        // Menu.findItem returns null for an absent id, and calling setVisible on that null would
        // throw.
        popup.getMenuInflater().inflate(net.dalsaro.intellox.R.menu.cardmenu_overflow, popup.getMenu());

        final Menu menu = popup.getMenu();
        // show or hide menu items based on the type of card clicked
        if (isPlace) {
            // For places, only earth is made visible here. Navigate, compass and streetview keep
            // whatever visibility the resource gives them.
            menu.findItem(net.dalsaro.intellox.R.id.card_action_earth).setVisible(true);

            // The card actions (share, favorite, duplicate, delete) are hidden in both branches.
            menu.findItem(net.dalsaro.intellox.R.id.card_action_share).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.card_action_favorite).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.card_action_duplicate).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.card_action_delete).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.search_radius).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.search_types).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.menu_speech_settings).setVisible(false);
        } else {
            // For non-place cards, every place action is hidden and only the three search settings
            // are shown.
            menu.findItem(net.dalsaro.intellox.R.id.card_action_navigate).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.card_action_compass).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.card_action_streetview).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.card_action_earth).setVisible(false);

            menu.findItem(net.dalsaro.intellox.R.id.card_action_share).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.card_action_favorite).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.card_action_duplicate).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.card_action_delete).setVisible(false);
            menu.findItem(net.dalsaro.intellox.R.id.search_radius).setVisible(true);
            menu.findItem(net.dalsaro.intellox.R.id.search_types).setVisible(true);
            menu.findItem(net.dalsaro.intellox.R.id.menu_speech_settings).setVisible(true);
        }

        // pass a click listener in which the corresponding action is executed
        popup.setOnMenuItemClickListener(new CardMenuClickListener(fragment, primaryDataHandler));

        // change the colors of menu items based on color preferences or theme
        final int accentColor = PreferenceManager.getDefaultSharedPreferences(fragment.requireActivity()).getInt(
            "colorPrimaryLight",
            net.dalsaro.intellox.R.color.white
        );

        // tint each item's icon and title with the accent color
        final int size = menu.size();
        // Walks every item by index, hidden ones included, so items whose visibility changes later
        // are already tinted.
        for (int index = 0; index < size; ++index) {
            // menuItem and menu.getItem(index) are the same item.
            final MenuItem menuItem = menu.getItem(index);
            final Drawable drawable = menu.getItem(index).getIcon();
            // Items without an icon get no colour filter, but their title is still styled.
            if (drawable != null) {
                // mutate the drawable so the tint does not affect other users of it
                drawable.mutate();
                // SRC_ATOP paints the colour only where the icon has pixels, so the icon's shape
                // and transparency stay intact.
                drawable.setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(
                            fragment.requireContext(),
                            accentColor
                        ),
                        BlendModeCompat.SRC_ATOP
                    )
                );
            }

            if (menu.getItem(index).getTitle() != null) {
                // The span covers the whole title, from 0 to its length, with no span flags.
                final SpannableString title = new SpannableString(String.valueOf(menu.getItem(index).getTitle()));
                title.setSpan(
                        new ForegroundColorSpan(
                                ContextCompat.getColor(
                                        fragment.requireActivity(),
                                        accentColor
                                )
                        ),
                        0,
                        title.length(),
                        0
                );
                // Only the title text changes; the item id stays the same, so the click listener
                // still matches it.
                menuItem.setTitle(title);
            }
        }

        // PopupMenu hides icons by default,
        // so use reflection to force them on through its private popup helper
        try {
            // The popup was created as a plain PopupMenu, so this lists that class's own fields,
            // private ones included.
            final Field[] fields = popup.getClass().getDeclaredFields();
            Intrinsics.checkNotNullExpressionValue(fields, "fields");

            for (final Field field : fields) {
                // The field is matched by name alone.
                if (Intrinsics.areEqual("mPopup", field.getName())) {
                    field.setAccessible(true);
                    final Object menuPopupHelper = field.get(popup);
                    Intrinsics.checkNotNull(menuPopupHelper);
                    // Resolves the helper's runtime class. getMethod then finds setForceShowIcon
                    // only if it is public there or inherited as public.
                    final Class clazz = Class.forName(menuPopupHelper.getClass().getName());
                    final Method setForceIcons = clazz.getMethod("setForceShowIcon", Boolean.TYPE);
                    setForceIcons.invoke(menuPopupHelper, Boolean.TRUE);
                    // Stops after the first field named mPopup.
                    break;
                }
            }
        } catch (final Exception e) {
            // Any failure here, such as a missing field, a missing method or denied access, is
            // only printed. The popup still opens, just without forced icons.
            e.printStackTrace();
        }

        // Shown last so that visibility, listener, tints and the icon flag all take effect on
        // first display.
        popup.show();
    }
}
