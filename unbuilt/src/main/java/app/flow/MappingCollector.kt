package app.flow

import N.E0_2
import N.F0_2
import N.d0_2
import N.e_2
import N.r0_2
import N.s0_2

import app.data.Envelope

import app.net2.CommandEvent
import app.net2.ConnectionEvent
import app.net2.ControlMessage
import app.net2.DataMessage
import app.net2.EnabledState
import app.net2.ErrorEvent
import app.net2.Message
import app.net2.SessionEvent
import app.net2.StatusMessage

import id.flutter.sdk.model.Settings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that maps or filters each value according to [kind]
 * and forwards the result to [downstream].
 */
class MappingCollector(
    val downstream: FlowCollector<Any?>,
    val kind: Int
) : FlowCollector<Any?> {

    /**
     * Each branch runs once per upstream value, and kind is fixed for the life of the collector. A
     * value of the wrong type makes the cast throw ClassCastException, which fails the collecting
     * flow instead of dropping the value.
     */
    override suspend fun emit(value: Any?) {
        // kind is read on every value but never changes, so a collector keeps the same mapping for
        // its whole life.
        when (kind) {

            // Map keys (R.a_2 -> Set)
            0 -> {
                val typed = value as R.a_2
                // Only the key set is forwarded; the map's values never reach downstream.
                downstream.emit(typed.a().keys)
            }

            // Unwrap a DataStore state (E0_2 -> Any?)
            1 -> {
                val typed = value as E0_2

                // Only e_2 reaches downstream. s0_2 rethrows its stored b, so the error surfaces
                // in the collector's coroutine. The other three states are treated as impossible
                // and fail loudly.
                val result = when (typed) {
                    is s0_2 -> throw typed.b // means: exception case
                    is e_2 -> typed.b       // means: success case
                    is d0_2, is F0_2, is r0_2 -> throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")

                    else -> throw NoWhenBranchMatchedException()
                }

                // Reached only for e_2. Its b is forwarded as is, null included.
                downstream.emit(result)
            }

            // Extract the payload of an envelope (Envelope -> Any?)
            2 -> {
                val envelope = value as Envelope
                // Envelopes are unwrapped one level only; a payload that is itself an Envelope is
                // forwarded unchanged.
                downstream.emit(envelope.payload)
            }

            // Cast a message to StatusMessage (Message? -> StatusMessage)
            3 -> {
                // A null value passes this nullable cast, but the non-null StatusMessage cast
                // after it then throws. So null is never forwarded here.
                val typed = value as Message?

                downstream.emit(typed as StatusMessage)
            }

            // Forward only SessionEvent values
            4 -> {
                // Filters like this one use a plain is-check with no cast, so any non-matching
                // value, including null, is dropped without error.
                if (value is SessionEvent) {
                    downstream.emit(value)
                }
            }

            // Extract the flag (EnabledState -> Boolean)
            5 -> {
                val typed = value as EnabledState

                // The Boolean is boxed because downstream takes Any?.
                downstream.emit(typed.enabled)
            }

            // Forward only ConnectionEvent values
            6 -> {
                if(value is ConnectionEvent) {
                    downstream.emit(value)
                }
            }

            // Always emit false (EnabledState -> Boolean)
            7 -> {
                // The cast is still done so that a value of the wrong type fails the flow. Every
                // EnabledState becomes false whatever its flag.
                val typed = value as EnabledState
                downstream.emit(false)
            }

            // Forward only ErrorEvent values
            8 -> {
                if (value is ErrorEvent) {
                    downstream.emit(value)
                }
            }

            // Forward only ControlMessage values
            9 -> {
                // Because of this cast, a non-Message value throws instead of being filtered out.
                // A null passes the cast and fails the is-check, so it is dropped.
                val typed = value as Message?
                if (typed is ControlMessage) {
                    // The original value is forwarded. It is the same object as typed, already
                    // known to be a ControlMessage.
                    downstream.emit(value)
                }
            }

            // Cast a message to ControlMessage (Message? -> ControlMessage)
            10 -> {
                val typed = value as Message?

                downstream.emit(typed as ControlMessage)
            }

            // Forward only CommandEvent values
            11 -> {
                if (value is CommandEvent) {
                    downstream.emit(value)
                }
            }

            // Forward only DataMessage values
            12 -> {
                // As with kind 9, a non-Message value throws, and null is dropped silently.
                val typed = value as Message?

                if (typed is DataMessage) {
                    downstream.emit(value)
                }
            }

            // Forward only StatusMessage values
            13 -> {
                // As with kind 9, a non-Message value throws, and null is dropped silently.
                val typed = value as Message?

                if (typed is StatusMessage) {
                    downstream.emit(value)
                }
            }

            // Cast a message to DataMessage (Message? -> DataMessage)
            14 -> {
                val typed = value as Message?

                downstream.emit(typed as DataMessage)
            }

            // Extract trafficUsed (Settings -> Long)
            15 -> {
                val settings = value as Settings
                // trafficUsed is forwarded as read, boxed to Long, with no conversion of units.
                downstream.emit(settings.trafficUsed)
            }

            // Default: forward non-null values unchanged
            else -> {
                // This is the only branch that drops null and keeps every other value. Any kind
                // outside 0 to 15 lands here.
                if (value != null) {
                    downstream.emit(value)
                }
            }
        }
    }
}
