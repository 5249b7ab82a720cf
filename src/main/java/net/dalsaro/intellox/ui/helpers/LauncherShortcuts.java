/*
 * Handles two kinds of launch. An ACTION_CREATE_SHORTCUT request gets a result describing an Intel
 * shortcut; any other start forwards to IntelShortcut. The described shortcut relaunches this same
 * class with ACTION_MAIN, so tapping it reaches the forwarding path. The activity finishes right
 * after either path.
 */
package net.dalsaro.intellox.ui.helpers;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.os.Bundle;

import net.dalsaro.intellox.R;

public final class LauncherShortcuts extends Activity {
    public final static Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    private final void createShortcut() {
        final Intent launchSplash = new Intent(Intent.ACTION_MAIN);
        // getClass() makes the shortcut target the class this code runs as.
        launchSplash.setClassName(this, this.getClass().getName());
        launchSplash.putExtra(
                "net.dalsaro.net.intellox.LauncherShortcuts",
                getString(R.string.intel));
        final Intent intent = new Intent();
        final ShortcutIconResource iconResource = ShortcutIconResource.fromContext(
                this,
                R.mipmap.intelloxs);

        // The launcher reads the shortcut's intent, label and icon from these legacy extras in the
        // returned result.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchSplash);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.intel));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Must be set before finish() below so the requesting launcher receives it.
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent()
                .getAction())) {
            createShortcut();
        } else {
            final Intent IntelIntent = new Intent(this,
                    IntelShortcut.class);
                startActivity(IntelIntent, ActivityOptions
                    .makeSceneTransitionAnimation(this).toBundle());
        }
        finish();
    }
}
