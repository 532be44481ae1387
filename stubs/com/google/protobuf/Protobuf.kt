// Stand-in for the protobuf runtime (not available here): a message builder base, the Timestamp
// message (a2_2) and the invalid-data helper (h2_2).
package com.google.protobuf

// Builds one message in place: d() readies it, b holds it and b() hands it out.
open class MessageBuilder<M>(@JvmField val b: M) {
    fun d() {}

    fun b(): M = b
}

class a2_2 {
    @JvmField
    var seconds = 0L

    @JvmField
    var nanos = 0

    class Builder : MessageBuilder<a2_2>(a2_2()) {
        fun g(seconds: Long) {
            b.seconds = seconds
        }
    }

    companion object {
        @JvmStatic
        fun z() = Builder()

        @JvmStatic
        fun v(message: a2_2, nanos: Int) {
            message.nanos = nanos
        }
    }
}

object h2_2 {
    @JvmStatic
    fun v(message: String) {
        throw IllegalArgumentException(message)
    }
}
