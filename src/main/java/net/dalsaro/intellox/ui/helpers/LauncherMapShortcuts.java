/*
 * Serves two kinds of launch. When the launcher asks to create a shortcut
 * (ACTION_CREATE_SHORTCUT), it returns a result describing one; otherwise it forwards to
 * MapShortcut. The shortcut it describes points back at this same class with ACTION_MAIN, so
 * tapping it takes the second path. Either way the activity finishes at once.
 */
package net.dalsaro.intellox.ui.helpers;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.os.Bundle;

import net.dalsaro.intellox.R;

public final class LauncherMapShortcuts extends Activity {
    public final static Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    private final void createShortcut() {
        final Intent launchSplash = new Intent(Intent.ACTION_MAIN);
        // Built from getClass(), so the shortcut targets the class this code runs as.
        launchSplash.setClassName(this, this.getClass().getName());
        launchSplash.putExtra(
                "net.dalsaro.net.intellox.LauncherMapShortcuts",
                getString(R.string.cardmenu_map));
        final Intent intent = new Intent();
        final ShortcutIconResource iconResource = ShortcutIconResource.fromContext(
                this,
                R.mipmap.intellox_map);

        // The legacy shortcut extras (the intent to fire, the label and the icon) are read by the
        // launcher from this result.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchSplash);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.cardmenu_map));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Set before finish() in onCreate so the result reaches the launcher that asked for it.
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent()
                .getAction())) {
            createShortcut();
        } else {
            final Intent mapIntent = new Intent(this,
                MapShortcut.class);
            startActivity(mapIntent, ActivityOptions
                .makeSceneTransitionAnimation(this).toBundle());
        }
        finish();
    }
}
