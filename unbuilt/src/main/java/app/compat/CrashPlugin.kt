/*
 * Groups three callback implementations: choosing between a local and a remote module version,
 * collapsing repeated stack-trace frame runs, and answering every channel call with a null reply.
 * A static helper maps a type parameter to an erased entry according to flexibility and variance.
 */
package app.compat

import android.content.Context
import app.bridge.UpperBoundEraser
import attributes.TypeAttr
import builtins.BuiltInsLookup
import channel.ChannelCall
import channel.ChannelCallHandler
import channel.ChannelResult
import descriptors.TypeParam
import enums.MessageBuilder
import modules.ModuleChoice
import modules.ModuleChooser
import modules.VersionSource
import reply.ChannelReply
import traces.TraceTrimmer
import types.CacheEntry
import types.Cookie
import types.HandshakeStates
import types.Packet

class CrashPlugin :
    ModuleChooser,
    TraceTrimmer,
    ChannelCallHandler {
    /**
     * Both versions are fetched on every call. Selection is 0 when both are zero, -1 when local is
     * at least remote, and 1 otherwise; for example, local 3 and remote 5 give 1.
     */
    override fun choose(
        context: Context,
        name: String,
        lookup: VersionSource,
    ): ModuleChoice {
        val result = ModuleChoice()
        result.localVersion = lookup.getLocalVersion(context, name)
        result.remoteVersion = lookup.getRemoteVersion(context, name, true)
        if (result.localVersion == 0 && result.remoteVersion == 0) {
            result.selection = 0
        } else if (result.localVersion >= result.remoteVersion) {
            result.selection = -1
        } else {
            result.selection = 1
        }
        return result
    }

    /**
     * Ignores the call and replies null. The cast throws ClassCastException for a result that is
     * not a ChannelReply.
     */
    override fun onMethodCall(
        call: ChannelCall,
        result: ChannelResult,
    ) {
        (result as ChannelReply).send(null)
    }

    // Collapses repeated frame sequences, keeping at most ten consecutive repeats of a sequence.
    override fun trim(elements: Array<StackTraceElement>): Array<StackTraceElement> {
        // Holds the index where each frame was last seen; the distance back to it gives the length
        // of a candidate repeated run.
        val lastSeen = HashMap<StackTraceElement, Int>()
        val output = elements.copyOf()
        var outputLength = 0
        var repeatCount = 1
        var i = 0
        while (i < elements.size) {
            val element = elements[i]
            val previousIndex = lastSeen[element]
            if (previousIndex != null) {
                val patternLength = i - previousIndex
                if (i + patternLength <= elements.size) {
                    var patternMatches = true
                    for (j in 0 until patternLength) {
                        if (elements[previousIndex + j] != elements[i + j]) {
                            patternMatches = false
                            break
                        }
                    }
                    if (patternMatches) {
                        val repeatedLength = i - previousIndex
                        // repeatCount includes the first copy, so at most ten copies of a run are
                        // kept. For example, [a,b] repeated 12 times keeps 20 frames and drops 4.
                        if (repeatCount < 10) {
                            System.arraycopy(elements, i, output, outputLength, repeatedLength)
                            outputLength += repeatedLength
                            repeatCount++
                        }
                        lastSeen[element] = i
                        // Skips past the whole matched run, copied or not; lastSeen is updated
                        // only for the run's first frame.
                        i += repeatedLength - 1
                        i++
                        continue
                    }
                }
            }
            output[outputLength] = elements[i]
            outputLength++
            repeatCount = 1
            lastSeen[element] = i
            i++
        }
        val trimmed = output.copyOf(outputLength)
        // Each copied run consumes as many input frames, so output never outgrows the input. When
        // nothing was dropped, the original array is returned.
        if (outputLength < elements.size) {
            return trimmed
        }
        return elements
    }

    companion object {
        @JvmStatic
        fun resolveErasedType(
            typeParameter: TypeParam,
            typeAttr: TypeAttr,
            typeParameterUpperBoundEraser: UpperBoundEraser,
            erasedUpperBound: Packet,
        ): Cookie {
            // Non-raw attributes are rewritten with flexibility 1 before the ordinal is read; raw
            // ones keep theirs.
            val attr = if (typeAttr.isRaw) typeAttr else typeAttr.withFlexibility(1)
            // Ordinals 0 and 1 decide by variance: 1 or 3 selects the erased bound, 2 selects the
            // built-in default type, and any other variance throws. Ordinal 2 returns the bound
            // with tag 1 immediately.
            val useUpperBound: Boolean = when (MessageBuilder.ordinalOf(attr.flexibility)) {
                0, 1 -> when (typeParameter.variance()) {
                    1, 3 -> {
                        true
                    }

                    2 -> {
                        false
                    }

                    else -> throw NullPointerException()
                }

                2 -> {
                    return CacheEntry(1, erasedUpperBound)
                }

                else -> throw NoWhenBranchMatchedException()
            }
            // A bound whose type constructor has parameters gets tag 3; a parameterless one
            // becomes a star projection under the adjusted attribute.
            return if (useUpperBound) {
                val parameters = erasedUpperBound.typeConstructor().parameters
                if (parameters.isNotEmpty()) {
                    CacheEntry(3, erasedUpperBound)
                } else {
                    HandshakeStates.starProjection(typeParameter, attr)
                }
            } else {
                CacheEntry(1, BuiltInsLookup.forDescriptor(typeParameter).defaultType())
            }
        }
    }
}
