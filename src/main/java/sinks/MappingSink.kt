/*
 * Forwards every value to a downstream sink, with a mode number kept alongside.
 */
package sinks

import flow.FlowSink

// Passes each value on unchanged; no mode is given a transform by its callers.
class MappingSink(private val downstream: FlowSink, @JvmField val mode: Int) : FlowSink {
    override suspend fun emit(value: Any?) {
        downstream.emit(value)
    }
}
