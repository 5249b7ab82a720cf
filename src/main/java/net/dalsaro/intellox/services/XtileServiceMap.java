/*
 * Quick Settings tile that opens NotificationActivity with a Bundle whose map_shortcut flag is
 * true, sent under the "bundle" extra, and collapses the panel. The Bundle is built before the
 * lock check, so the immediate launch and the launch deferred by unlockAndRun until unlock carry
 * the same arguments.
 */
package net.dalsaro.intellox.services;

import android.content.Intent;
import android.os.Bundle;
import android.service.quicksettings.TileService;

import net.dalsaro.intellox.ui.activities.NotificationActivity;

import kotlin.jvm.internal.Intrinsics;

public final class XtileServiceMap extends TileService
{
    @Override
    public void onStartListening() { }

    @Override
    public void onTileAdded() { }

    @Override
    public void onClick()
    {
        // Built once per tap and shared by both branches below.
        Bundle args = new Bundle();
        args.putBoolean("map_shortcut", true);

        if(!isSecure())
        {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("bundle", args);
            intent.setFlags(335544320);

            startActivityAndCollapse(intent);
        }
        else
        {
            XtileServiceMap service = this;
            // args is captured by the lambda, so the same Bundle is sent once the user unlocks.
            service.unlockAndRun(() ->
            {
                XtileServiceMap.openNotificationActivity(service, args);
            });
        }
    }

    private static final void openNotificationActivity(XtileServiceMap service, Bundle args)
    {
        Intrinsics.checkNotNullParameter(service, "this$0");
        Intrinsics.checkNotNullParameter(args, "$args");

        // Builds the same intent as the unlocked branch of onClick, so both paths reach the
        // activity with identical extras and flags.
        Intent intent = new Intent(service, NotificationActivity.class);
        intent.putExtra("bundle", args);
        intent.setFlags(335544320);
        service.startActivityAndCollapse(intent);
    }
}
