/*
 * Adapts a Firebase token Task to a coroutine Continuation: the callback resumes it exactly once,
 * with the token on success, or on failure with the task's exception or a generic one when the
 * task has none.
 */
package net.dalsaro.intellox.ui.activities

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import kotlin.coroutines.Continuation

internal class FcmTokenCallback(
    private val continuation: Continuation<String?>
) : OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        val result: Result<String?> = if (task.isSuccessful) {
            Result.success(task.result)
        } else {
            val exception = task.exception ?: Exception("Fetching FCM registration token failed")
            Result.failure(exception)
        }
        continuation.resumeWith(result)
    }
}
