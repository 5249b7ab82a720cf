/*
 * A ServiceConnection whose connect and disconnect callbacks both do nothing, so the binder passed
 * to them is dropped.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class NoOpServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, service: IBinder) { /* No action needed */ }
    override fun onServiceDisconnected(name: ComponentName) { /* No action needed */ }
}
