/*
 * Enforces two rules on emit: nothing may be emitted after releaseIntercepted(), and each emit
 * must run in a coroutine context equal to the one given at construction. Either breach throws
 * IllegalStateException before the value reaches downstream.
 */
package flowimpl

import flow.FlowSink

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

// Passes values on only while emitted in the context it was made for, and none once released.
class CheckedSink(
    private val downstream: FlowSink,
    private val context: CoroutineContext
) : FlowSink {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collection has ended; the value can't be emitted." }
        val emitContext = coroutineContext
        check(emitContext == context) {
            "Flow invariant is violated: emitted in $emitContext, but collected in $context."
        }
        downstream.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
