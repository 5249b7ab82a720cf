/*
 * Trampoline activity that opens NotificationActivity with no extras, unlike the compass, map and
 * street view shortcuts, and then finishes itself.
 */
package net.dalsaro.intellox.ui.helpers;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import net.dalsaro.intellox.ui.activities.NotificationActivity;

public final class IntelShortcut extends FragmentActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent IntelIntent = new Intent(this,
                NotificationActivity.class);

        // Uses the same NEW_TASK and CLEAR_TOP flags as the other shortcuts; finish() below keeps
        // this activity out of the back stack.
        IntelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(IntelIntent, ActivityOptions
                .makeSceneTransitionAnimation(this).toBundle());
        finish();
    }
}
