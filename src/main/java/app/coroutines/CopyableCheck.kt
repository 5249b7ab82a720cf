package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CopyableThreadContextElement

// Turns the folded flag true once an element is copyable, and keeps it true from then on.
internal object CopyableCheck : (Boolean, CoroutineContext.Element) -> Boolean {
    /**
     * True when the flag is already set or this element is a CopyableThreadContextElement.
     */
    override fun invoke(copyable: Boolean, element: CoroutineContext.Element): Boolean =
        copyable || element is CopyableThreadContextElement<*>
}
