/*
 * Answers an ACTION_CREATE_SHORTCUT request with a result describing a street view shortcut, and
 * forwards any other start to StreetViewShortcut. The described shortcut relaunches this same
 * class with ACTION_MAIN, so tapping it takes the forwarding path. The activity finishes
 * immediately in both cases.
 */
package net.dalsaro.intellox.ui.helpers;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.os.Bundle;

import net.dalsaro.intellox.R;

public final class LauncherStreetViewShortcuts extends Activity {
    public final static Companion Companion = new Companion();


    public static final class Companion {
        private Companion() {
        }
    }

    private final void createShortcut() {
        final Intent launchSplash = new Intent(Intent.ACTION_MAIN);
        // Uses getClass(), so the shortcut targets the class this code runs as.
        launchSplash.setClassName(this, this.getClass().getName());
        launchSplash.putExtra(
                "net.dalsaro.net.intellox.LauncherStreetViewShortcuts",
                getString(R.string.streetview));
        final Intent intent = new Intent();
        final ShortcutIconResource iconResource = ShortcutIconResource.fromContext(
                this,
                R.mipmap.intellox_streetview);

        // The launcher takes the shortcut's intent, label and icon from these legacy extras in the
        // returned result.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchSplash);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.streetview));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Placed before finish() in onCreate so the launcher that made the request receives the
        // result.
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent()
                .getAction())) {
            createShortcut();
        } else {
            final Intent streetViewIntent = new Intent(this,
                    StreetViewShortcut.class);
            startActivity(streetViewIntent, ActivityOptions
                    .makeSceneTransitionAnimation(this).toBundle());
        }
        finish();
    }
}
