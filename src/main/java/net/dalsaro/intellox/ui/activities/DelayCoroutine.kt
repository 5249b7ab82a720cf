/*
 * Suspends the caller for one second (1000 ms) without blocking a thread.
 */
package net.dalsaro.intellox.ui.activities

suspend fun delayCoroutine() {
    try {
        kotlinx.coroutines.delay(1000)
    } catch (e: InterruptedException) {
    }
}
