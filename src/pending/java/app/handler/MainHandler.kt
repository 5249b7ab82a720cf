/*
 * Creates a main-thread HandlerDispatcher at load time from a handler built by createHandler. For
 * async handlers, createHandler calls Handler.createAsync by reflection on API 28 and later,
 * otherwise the hidden three-argument constructor, and falls back to a plain Handler when that
 * constructor is missing.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Any failure while building the handler leaves this null.
 */
@JvmField
val mainHandler: HandlerDispatcher? = try {
    HandlerContext(createHandler(Looper.getMainLooper(), true))
} catch (e: Throwable) {
    null
}

@Volatile
private var choreographer: Choreographer? = null

fun createHandler(looper: Looper, async: Boolean): Handler {
    if (async) {
        if (Build.VERSION.SDK_INT >= 28) {
            val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            return method.invoke(null, looper) as Handler
        }
        try {
            val constructor =
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    java.lang.Boolean.TYPE
                )
            return constructor.newInstance(looper, null, true)
        } catch (ignored: NoSuchMethodException) {
            // Hidden constructor absent: fall back to a plain handler.
            return Handler(looper)
        }
    } else {
        return Handler(looper)
    }
}
