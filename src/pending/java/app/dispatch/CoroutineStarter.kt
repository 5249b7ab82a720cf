package app.dispatch

import app.coroutines.COMPLETING_WAITING_CHILDREN
import app.coroutines.CompletedExceptionally
import app.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Runs [this] with [receiver] in the current thread until its first suspension point and resumes
 * the probed [completion] with its result or its failure.
 */
internal fun <R, T> (suspend (R) -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    // The probed continuation is used for the call and for every resume below, so probes see one
    // continuation.
    val probedCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // Thread context is installed only for the synchronous part and restored in finally, even
        // when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, probedCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        probedCompletion.resumeWith(Result.failure(e))
        return
    }
    // Once suspended, the block resumes completion itself, so nothing more is done here.
    if (value === COROUTINE_SUSPENDED) return
    @Suppress("UNCHECKED_CAST")
    probedCompletion.resumeWith(Result.success(value as T))
}

/**
 * Runs [block] with [receiver] in this coroutine and returns its unboxed final state,
 * or [COROUTINE_SUSPENDED] when the block suspends or completion still waits.
 */
internal fun <R, T> ScopeCoroutine<T>.startUndispatchedOrReturn(
    receiver: R,
    block: suspend (R) -> T
): Any? {
    // A throw becomes a CompletedExceptionally state and goes through the same completion path as
    // a value.
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // Children are still running, so the caller suspends instead of getting a value.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // A failed final state is rethrown directly to the caller.
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}
