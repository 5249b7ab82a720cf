/*
 * Trampoline activity that opens NotificationActivity with a "bundle" extra whose compass_shortcut
 * flag is true, then finishes so it does not remain in the back stack.
 */
package net.dalsaro.intellox.ui.helpers;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import net.dalsaro.intellox.ui.activities.NotificationActivity;

public final class CompassShortcut extends FragmentActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = new Bundle();
        bundle.putBoolean("compass_shortcut", true);

        final Intent notificationIntent = new Intent(this,
                NotificationActivity.class);
        notificationIntent.putExtra("bundle", bundle);
        // CLEAR_TOP removes any activities above an existing NotificationActivity in the task
        // before the intent is delivered; NEW_TASK allows the start outside an existing task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(notificationIntent, ActivityOptions
                .makeSceneTransitionAnimation(this).toBundle());
        finish();
    }
}
