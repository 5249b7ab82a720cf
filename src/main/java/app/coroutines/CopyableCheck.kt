package app.coroutines

import kotlin.coroutines.CoroutineContext

// Keeps the folded flag as it is, so no element counts as copyable.
internal object CopyableCheck : (Boolean, CoroutineContext.Element) -> Boolean {
    /**
     * The element is ignored; the result depends only on the fold's starting value.
     */
    override fun invoke(copyable: Boolean, element: CoroutineContext.Element): Boolean =
        copyable
}
