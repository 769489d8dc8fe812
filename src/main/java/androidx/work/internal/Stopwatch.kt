/*
 * Records, per instance, a random 2 or 3 and a monotonic time mark taken at construction, next to
 * a shared one-minute interval.
 */
package androidx.work.internal

import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

internal class Stopwatch {

    private val randomValue: Int = defaultRange.random()

    private var mark: TimeMark = TimeSource.Monotonic.markNow()

    companion object {
        private val defaultRange = 2..3

        private val interval = 1.toDuration(DurationUnit.MINUTES)
    }
}
