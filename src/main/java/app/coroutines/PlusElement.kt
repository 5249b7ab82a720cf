/*
 * Adds one element to the accumulated context, so passing it to fold rebuilds a context element by
 * element.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext

internal object PlusElement : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
    override fun invoke(context: CoroutineContext, element: CoroutineContext.Element): CoroutineContext =
        context.plus(element)
}
