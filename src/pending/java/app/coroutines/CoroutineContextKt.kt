package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Combines [originalContext] with [appendContext]. When either has copyable elements, both are rebuilt
 * element by element before they are joined. [fromConstructor] does not change the result.
 */
private fun combineContexts(
    originalContext: CoroutineContext,
    appendContext: CoroutineContext,
    fromConstructor: Boolean
): CoroutineContext {
    // Neither side has copyable elements, so a plain plus is enough; keys in appendContext replace
    // equal keys from originalContext.
    val hasElementsLeft = originalContext.hasCopyableElements()
    val hasElementsRight = appendContext.hasCopyableElements()
    if (!hasElementsLeft && !hasElementsRight) return originalContext.plus(appendContext)
    // slow path -- copy and combine
    val folded = originalContext.fold<CoroutineContext>(EmptyCoroutineContext) { result, element ->
        result.plus(element)
    }
    // appendContext is refolded only when it has copyable elements itself; otherwise it is joined
    // unchanged.
    var leftoverContext = appendContext
    if (hasElementsRight) {
        leftoverContext = leftoverContext.fold<CoroutineContext>(EmptyCoroutineContext, PlusElement)
    }
    // Joined with plus, so on a key clash the element from appendContext wins.
    return folded.plus(leftoverContext)
}

/**
 * Returns null for every context.
 */
internal fun CoroutineContext.debugString(): String? =
    null

/**
 * Starts from false and CopyableCheck hands the flag back unchanged, so this yields false for
 * every context, the empty one included.
 */
private fun CoroutineContext.hasCopyableElements(): Boolean = fold(false, CopyableCheck)

internal fun CoroutineScope.newCoroutineContext(context: CoroutineContext): CoroutineContext {
    val combined = combineContexts(coroutineContext, context, true)
    // The identity check skips the lookup when the result already is Dispatchers.Default.
    // Otherwise Default is added only when no ContinuationInterceptor is present; for example Job
    // + name becomes Job + name + Default.
    return if (combined !== Dispatchers.Default && combined[ContinuationInterceptor] == null)
        combined + Dispatchers.Default
    else combined
}

/**
 * Adds [context] to this context, combining them element by element when [context] has copyable elements.
 */
internal fun CoroutineContext.newChildContext(context: CoroutineContext): CoroutineContext {
    return if (!context.hasCopyableElements()) plus(context) // plus do not copy from new
    else combineContexts(this, context, false)
}

/**
 * Walks callerFrame links upward to the nearest UndispatchedCoroutine. It stops with null at a
 * NoCallerFrame or at a frame with no caller; tailrec keeps long chains from growing the stack.
 */
internal tailrec fun CoroutineStackFrame.findCallerContinuation(): UndispatchedCoroutine<*>? {
    if (this is NoCallerFrame) return null
    val frame = callerFrame ?: return null
    if (frame is UndispatchedCoroutine<*>) return frame
    return frame.findCallerContinuation()
}

/**
 * Returns null unless this is a stack frame and context carries UndispatchedMarker. Otherwise
 * context and oldValue are saved into the nearest UndispatchedCoroutine up the caller chain, which
 * is returned, or null when none exists.
 */
internal fun Continuation<*>.updateThreadContextOnResume(context: CoroutineContext, oldValue: Any?): UndispatchedCoroutine<*>? {
    if (this !is CoroutineStackFrame) return null
    if (context[UndispatchedMarker] == null) return null
    val completion = findCallerContinuation()
    completion?.saveThreadContext(context, oldValue)
    return completion
}
