/*
 * Quick Settings tile that opens NotificationActivity and collapses the panel when tapped. On a
 * secure locked device, the launch is deferred through unlockAndRun and happens in
 * openNotificationActivity after unlock; otherwise the activity starts at once with the same
 * intent flags.
 */
package net.dalsaro.intellox.services;

import android.content.Intent;
import android.service.quicksettings.TileService;

import net.dalsaro.intellox.ui.activities.NotificationActivity;

import kotlin.jvm.internal.Intrinsics;

public final class XtileService extends TileService
{
    @Override
    public void onStartListening() { }

    @Override
    public void onTileAdded() { }

    @Override
    public void onClick()
    {
        // isSecure reports a securely locked state, in which the activity is started only after
        // the user unlocks.
        if(!isSecure())
        {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.setFlags(335544320);

            startActivityAndCollapse(intent);
        }
        else
        {
            XtileService service = this;
            // The lambda runs only after a successful unlock.
            service.unlockAndRun(() ->
            {
                XtileService.openNotificationActivity(service);
            });
        }
    }

    private static final void openNotificationActivity(XtileService service)
    {
        Intrinsics.checkNotNullParameter(service, "this$0");

        Intent intent = new Intent(service, NotificationActivity.class);
        intent.setFlags(335544320);

        service.startActivityAndCollapse(intent);
    }
}
