/*
 * Checks that coroutines run by blocking on a one-microsecond timeout around a select, then
 * counting that timeout as success.
 */
package androidx.work.internal

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class RunBlockingTimeout {

    fun probe(): Result<Unit> {
        val result = runCatching {
            runBlocking {
                // The one-microsecond limit makes the timeout the expected way out of this block.
                withTimeout(timeout) {
                    select<Unit> {
                        // launch resolves to the runBlocking scope, since the select builder has
                        // no launch of its own.
                        launch { }.start()
                    }
                }
            }
        }
        // A block that completes without throwing is returned unchanged; only thrown errors reach
        // the timeout check.
        val error = result.exceptionOrNull() ?: return result
        // Reaching the timeout shows that the coroutines library works
        return if (error is TimeoutCancellationException) Result.success(Unit) else Result.failure(error)
    }

    private companion object {
        val timeout: Duration = 1.toDuration(DurationUnit.MICROSECONDS)
    }
}
