/*
 * Starts one activity chosen by system properties, lets its loopers run, can type into its first
 * text box, then prints the visible texts, the latest dialog, the suggestions, the last toast and
 * the next started activity, and saves a PNG of the window. The intent is built entirely from the
 * start.* properties before setup. Typing and printing happen only after the first 3 s of looper
 * time. find and dump both walk the window's view tree depth-first.
 */
package net.dalsaro.intellox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start command (README): runs one activity under Robolectric, lets its loopers run, prints what the screen
 * shows and writes a PNG of the window to target/screens/. Left out of the normal test run (surefire excludes).
 * -Dstart.activity=Name (default MainActivity; a bare name is taken from net.dalsaro.intellox.ui.activities),
 * -Dstart.action=..., -Dstart.data=uri, -Dstart.extras=key=value,key2=value2,
 * -Dstart.type=text (typed a letter at a time into the first text box; its suggestions are printed)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Started before the activity, so the activity's first requests already reach it.
        stubs.server.ReplacementServer.start()
        val name = System.getProperty("start.activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(if (name.contains('.')) name else "net.dalsaro.intellox.ui.activities.$name") as Class<Activity>
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        System.getProperty("start.action")?.takeIf { it.isNotBlank() }?.let { intent.action = it }
        System.getProperty("start.data")?.takeIf { it.isNotBlank() }?.let { intent.data = Uri.parse(it) }
        // Split on commas and parts without '=' dropped; limit 2 keeps later '=' in the value, so
        // "q=a=b" gives key q and value "a=b". Every extra is put as a String.
        System.getProperty("start.extras")?.split(',')?.filter { it.contains('=') }?.forEach {
            val (k, v) = it.split('=', limit = 2)
            intent.putExtra(k, v)
        }
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Six rounds of 500 ms: 3 s of main-looper time before anything is read.
        repeat(6) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        val typed = System.getProperty("start.type")?.takeIf { it.isNotEmpty() }
        val box = typed?.let { find(activity.window.decorView) as EditText? }
        // Sets each prefix in turn, "abc" giving "a", "ab", "abc", so text watchers and filtering
        // run once per letter as when typing.
        for (n in 1..(typed?.length ?: 0)) {
            box!!.setText(typed!!.take(n))
            // Per letter, 500 ms of real sleep and 1 s of looper time, so background filtering can
            // post its results.
            repeat(2) { Thread.sleep(250); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        }

        println("== screen of ${cls.name}" + if (activity.isFinishing) " (finishing)" else "")
        dump(activity.window.decorView, 1)
        // Only a dialog that is still showing is printed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            println("== dialog")
            d.window?.decorView?.let { dump(it, 1) }
        }
        (box as? AutoCompleteTextView)?.adapter?.let { a -> println("== suggestions"); for (i in 0 until a.count) println("  " + a.getItem(i)) }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        // Prints the target class, or the action when there is no component, then the data and the
        // extra keys.
        shadowOf(activity).nextStartedActivity?.let { println("== started: ${it.component?.className ?: it.action} ${it.dataString ?: ""} ${it.extras?.keySet() ?: ""}") }

        val root = activity.window.decorView
        // A window that was never laid out has zero size, and then no PNG is written.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The folder defaults to target/screens and can be changed with -Dstart.screens.
            val out = File(System.getProperty("start.screens", "target/screens"), "${cls.simpleName}.png")
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== png: ${out.absolutePath}")
        }
    }

    /**
     * The first shown EditText, checking a view before its children and children in index order;
     * null if there is none.
     */
    private fun find(v: View): View? = if (v is EditText && v.isShown) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun dump(v: View, depth: Int) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.visibility != View.VISIBLE) return
        // getResourceEntryName throws for an id that is not in the resources, so runCatching
        // yields null and the class name is printed instead.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        if (v is TextView && !v.text.isNullOrBlank()) println("  ".repeat(depth) + (id ?: v.javaClass.simpleName) + ": " + v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
