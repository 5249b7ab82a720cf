/*
 * Clicks each quick-settings tile service and reads the activity it started from the application's
 * shadow queue. Both tiles open NotificationActivity; only the map tile adds a bundle with
 * map_shortcut set to true. ShadowUnsecuredTileService answers for every TileService in this
 * class, so the clicks run as on a phone without a secure lock screen.
 */
package net.dalsaro.intellox.services

import android.service.quicksettings.TileService
import net.dalsaro.intellox.ui.activities.NotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

/** The quick-settings host of a phone without a secure lock screen (Robolectric binds no host to the tile). */
@Implements(TileService::class)
class ShadowUnsecuredTileService : ShadowTileService() {
    /**
     * Always false, so the tile sees no secure lock screen.
     */
    @Implementation
    protected fun isSecure() = false
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUnsecuredTileService::class])
class XtileServiceTest {
    @Test
    fun tilesOpenTheHubAndTheMapTileAsksForTheMap() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        Robolectric.buildService(XtileService::class.java).create().get().onClick()
        // nextStartedActivity takes the intent off the queue, so the second read sees only the map
        // tile's intent.
        val hub = app.nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, hub.component!!.className)
        assertNull(hub.getBundleExtra("bundle"))

        Robolectric.buildService(XtileServiceMap::class.java).create().get().onClick()
        val map = app.nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, map.component!!.className)
        assertTrue(map.getBundleExtra("bundle")!!.getBoolean("map_shortcut"))
    }
}
