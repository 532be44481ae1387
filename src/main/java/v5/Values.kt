package v5

import com.google.protobuf.MessageBuilder
import com.google.protobuf.a2_2
import geo.LatLngProto

// A Firestore value: typeCode() tells what `value` holds (a Long, Double, String, ByteArray,
// reference name String, LatLngProto, a2_2, ArrayValueProto or MapValueProto).
class ValueProto {
    private var type = NULL

    @JvmField
    var value: Any? = null

    fun typeCode() = type

    private fun put(type: Int, value: Any?) {
        this.type = type
        this.value = value
    }

    class Builder : MessageBuilder<ValueProto>(ValueProto()) {
        fun setInteger(value: Long) = b.put(INTEGER, value)

        fun setDouble(value: Double) = b.put(DOUBLE, value)

        fun setString(value: String) = b.put(STRING, value)

        fun setMapValue(value: MapValueProto) = b.put(MAP, value)

        fun setMapBuilder(builder: MessageBuilder<MapValueProto>) = b.put(MAP, builder.b)

        fun setArrayBuilder(builder: MessageBuilder<ArrayValueProto>) = b.put(ARRAY, builder.b)

        fun setTimestampBuilder(builder: MessageBuilder<a2_2>) = b.put(TIMESTAMP, builder.b)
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

        @JvmStatic
        fun setReference(name: String, v: ValueProto) = v.put(REFERENCE, name)
    }
}

class MapValueProto {
    @JvmField
    val fields = LinkedHashMap<String, ValueProto?>()

    class Builder : MessageBuilder<MapValueProto>(MapValueProto()) {
        fun putField(key: String, value: ValueProto?) {
            b.fields[key] = value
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
