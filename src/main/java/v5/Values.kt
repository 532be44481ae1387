/*
 * Minimal Firestore value messages. ValueProto pairs a type code with an untyped value, and
 * MapValueProto and ArrayValueProto hold their children in mutable collections. MessageBuilder
 * wraps one instance, and build() returns that same object every time. Setters write straight into
 * that instance, so there is nothing for copyOnWrite() to do.
 */
package v5

import com.google.protobuf.Timestamp
import geo.LatLngProto

// Builds one message in place: copyOnWrite() readies it, instance holds it and build() hands it
// out.
open class MessageBuilder<M>(@JvmField val instance: M) {
    fun copyOnWrite() {}

    fun build(): M = instance
}

// A Firestore value: typeCode() tells what `value` holds (a Long, Double, String, ByteArray,
// reference name String, LatLngProto, Timestamp, ArrayValueProto or MapValueProto).
class ValueProto {
    /**
     * Starts as NULL with a null value until a setter runs.
     */
    private var type = NULL

    @JvmField
    var value: Any? = null

    fun typeCode() = type

    /**
     * Every setter goes through here, so the type code and value always change together and a
     * later setter replaces the earlier kind.
     */
    private fun put(type: Int, value: Any?) {
        this.type = type
        this.value = value
    }

    /**
     * Each Builder creates its own new ValueProto.
     */
    class Builder : MessageBuilder<ValueProto>(ValueProto()) {
        fun setInteger(value: Long) = instance.put(INTEGER, value)

        fun setDouble(value: Double) = instance.put(DOUBLE, value)

        fun setString(value: String) = instance.put(STRING, value)

        fun setMapValue(value: MapValueProto) = instance.put(MAP, value)

        /**
         * Stores the builder's instance itself, so fields put into that builder later still show
         * in this value.
         */
        fun setMapBuilder(builder: MessageBuilder<MapValueProto>) =
            instance.put(MAP, builder.instance)

        fun setArrayBuilder(builder: MessageBuilder<ArrayValueProto>) =
            instance.put(ARRAY, builder.instance)

        /**
         * Unlike the map and array setters, this builds the protobuf Timestamp right away and
         * stores the result.
         */
        fun setTimestampBuilder(builder: Timestamp.Builder) =
            instance.put(TIMESTAMP, builder.build())
    }

    companion object {
        const val NULL = 0
        const val BOOLEAN = 1
        const val INTEGER = 2
        const val DOUBLE = 3
        const val TIMESTAMP = 4
        const val STRING = 5
        const val BYTES = 6
        const val REFERENCE = 7
        const val GEO_POINT = 8
        const val ARRAY = 9
        const val MAP = 11

        @JvmStatic
        fun newBuilder() = Builder()

        @JvmStatic
        fun setNull(v: ValueProto) = v.put(NULL, null)

        @JvmStatic
        fun setBoolean(v: ValueProto, value: Boolean) = v.put(BOOLEAN, value)

        @JvmStatic
        fun setGeoPoint(v: ValueProto, value: LatLngProto) = v.put(GEO_POINT, value)

        @JvmStatic
        fun setBytes(v: ValueProto, value: ByteArray) = v.put(BYTES, value)

        /**
         * The reference name comes before the value here, unlike in the other static setters.
         */
        @JvmStatic
        fun setReference(name: String, v: ValueProto) = v.put(REFERENCE, name)
    }
}

class MapValueProto {
    /**
     * Insertion-ordered, so fields keep the order they were put in; a key may map to null.
     */
    @JvmField
    val fields = LinkedHashMap<String, ValueProto?>()

    class Builder : MessageBuilder<MapValueProto>(MapValueProto()) {
        fun putField(key: String, value: ValueProto?) {
            // Putting an existing key replaces its value but keeps its place in the order.
            instance.fields[key] = value
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        // A fresh empty map each time, since DocumentData.set may fill it.
        @JvmStatic
        fun defaultInstance() = MapValueProto()
    }
}

class ArrayValueProto {
    @JvmField
    val values = ArrayList<ValueProto>()

    companion object {
        @JvmStatic
        fun newBuilder() = MessageBuilder(ArrayValueProto())

        @JvmStatic
        fun addValue(array: ArrayValueProto, value: ValueProto) {
            array.values.add(value)
        }
    }
}
