/*
 * Declares a suspending value stream and the sink that its collect pushes values into.
 */
package flow

interface DataFlow {
    suspend fun collect(sink: FlowSink)
}

fun interface FlowSink {
    suspend fun emit(value: Any?)
}
