/*
 * Checks how user data becomes Firestore write and query values: set, merge and update parsing,
 * the field masks and transforms they produce, and the messages for invalid data. plain() flattens
 * a parsed value into Kotlin maps, lists and tagged strings, so whole trees can be compared at
 * once. Every test parses against the p1/db1 database.
 */
package app.platform

import com.google.firebase.firestore.FirebaseFirestore
import com.google.protobuf.Timestamp as TimestampProto
import geo.LatLngProto
import java.sql.Timestamp
import model.*
import org.junit.Assert.*
import org.junit.Test
import transforms.*
import userdata.*
import userdata.ServerTimestampSentinel as Stamp
import v5.*

class Room(val name: String, val size: Int)

class FirestoreParsingTest {
    // Parsing is tied to this database, which is why a reference to another one fails in
    // invalidDataNamesTheField.
    private val handler = PlatformHandler(DatabaseIdentity("p1", "db1"), 0)

    // Splits on dots, so "a.b" means field b inside map a.
    private fun path(dotted: String) = DocumentFieldPath(dotted.split('.'))

    // A parsed value as plain Kotlin values, with a tag for the kinds that need one.
    private fun plain(v: Any?): Any? = when (val x = (v as ValueProto).value) {
        is MapValueProto -> x.fields.mapValues { plain(it.value) }
        is ArrayValueProto -> x.values.map { plain(it) }
        is TimestampProto -> "ts ${x.seconds} ${x.nanos}"
        is LatLngProto -> "geo ${x.latitude} ${x.longitude}"
        is ByteArray -> "bytes ${x.toList()}"
        else -> if (v.typeCode() == ValueProto.REFERENCE) "ref $x" else x
    }

    // Returns the message of the IllegalArgumentException the block must throw; the test fails if
    // the block throws nothing.
    private fun fails(block: () -> Unit) =
        assertThrows(IllegalArgumentException::class.java) { block() }.message

    @Test
    fun setDataParsesEveryValueType() {
        // Timestamp(5000) is 5 seconds. Its 123456789 nanos are cut to microseconds, giving
        // 123456000 in the parsed value.
        val date = Timestamp(5000L).apply { nanos = 123456789 }
        val firestore = FirebaseFirestore(DatabaseIdentity("p1", "db1"))
        val parsed = handler.parseSetData(
            mapOf(
                "s" to "x", "i" to 1, "d" to 2.5, "b" to true, "n" to null, "l" to listOf(1, "y"),
                "m" to mapOf("k" to 3), "date" to date, "geo" to GeoLocation(1.5, 2.5),
                "blob" to BinaryBlob(byteArrayOf(7)), "vec" to DoubleVector(doubleArrayOf(1.0)),
                "ref" to DocumentRef(firestore, "rooms/r1"), "t" to Stamp
            )
        )
        // Integers widen to Long, and the vector becomes a map tagged "__vector__". The reference
        // gains its full database path, and the server timestamp "t" is absent from the data.
        val expected = mapOf(
            "s" to "x", "i" to 1L, "d" to 2.5, "b" to true, "n" to null, "l" to listOf(1L, "y"),
            "m" to mapOf("k" to 3L), "date" to "ts 5 123456000", "geo" to "geo 1.5 2.5",
            "blob" to "bytes [7]",
            "vec" to mapOf("__type__" to "__vector__", "value" to listOf(1.0)),
            "ref" to "ref projects/p1/databases/db1/documents/rooms/r1"
        )
        assertEquals(expected, plain(parsed.data!!.value))
        // A set without merge carries no mask, and the server timestamp becomes a single field
        // transform.
        assertNull(parsed.mask)
        val transform = parsed.transforms.single() as FieldTransformEntry
        assertEquals(path("t"), transform.fieldPath)
        assertSame(ServerTimestampTransform.instance, transform.operation)

        // An object that is not a map is read through its properties, here name and size.
        assertEquals(
            mapOf("name" to "r", "size" to 2L),
            plain(handler.parseSetData(Room("r", 2)).data!!.value)
        )
        // A top-level array is refused, because set data must be an object.
        assertTrue(fails { handler.parseSetData(arrayOf(1)) }!!.endsWith("but it was an array"))
    }

    @Test
    fun mergeDataMasksWrittenFieldsOrChecksTheGivenMask() {
        val all = handler.parseMergeData(
            mapOf("a" to mapOf("b" to 1), "e" to emptyMap<String, Any>(), "t" to Stamp), null
        )
        // With no mask given, merge masks every written leaf: a.b, and also e, since an empty map
        // counts as a leaf. t is left out because it becomes a transform.
        assertEquals(setOf(path("a.b"), path("e")), all.mask!!.fields)
        assertEquals(1, all.transforms.size)

        val data = mapOf("a" to mapOf("b" to 1, "t" to Stamp), "u" to Stamp)
        // With a mask given, only transforms under masked paths are kept, so a.t stays and u is
        // dropped.
        val masked = handler.parseMergeData(data, FieldMaskSet(setOf(path("a"))))
        assertEquals(path("a.t"), (masked.transforms.single() as FieldTransformEntry).fieldPath)

        // Every field in the mask must appear in the data, or parsing fails naming that field.
        assertEquals(
            "Field 'c' is specified in your field mask but not in your input data.",
            fails { handler.parseMergeData(mapOf("a" to 1), FieldMaskSet(setOf(path("c")))) }
        )
    }

    @Test
    fun updateDataExpandsDottedKeysAndCollectsDeletesAndTransforms() {
        // Dotted update keys become nested maps. The delete sentinel adds its path to the mask
        // without writing any data.
        val parsed = handler.parseUpdateData(mapOf("a.b" to 1, "c" to DeleteSentinel))
        assertEquals(mapOf("a" to mapOf("b" to 1L)), plain(parsed.data!!.value))
        assertEquals(setOf(path("a.b"), path("c")), parsed.mask!!.fields)

        val ops = handler.parseUpdateData(
            mapOf("i" to IncrementSentinel(2), "u" to ArrayUnionSentinel(listOf(1)),
                "r" to ArrayRemoveSentinel(listOf("x")))
        ).transforms.map { (it as FieldTransformEntry).operation }
        // Operands and elements are parsed like any other value, so 2 becomes 2L; the transforms
        // come out in the map's order.
        assertEquals(2L, plain((ops[0] as IncrementTransform).operand))
        assertEquals(listOf(1L), (ops[1] as ArrayUnionTransform).elements.map(::plain))
        assertEquals(listOf("x"), (ops[2] as ArrayRemoveTransform).elements.map(::plain))
    }

    @Test
    fun queryValueAllowsNestedArraysOnlyWhenAskedAndNoSentinels() {
        // The flag decides whether an array may hold arrays, while sentinels are refused whatever
        // its value.
        assertEquals(listOf(listOf(1L)), plain(handler.parseQueryValue(listOf(listOf(1)), true)))
        assertEquals(
            "Invalid data. Nested arrays are not supported",
            fails { handler.parseQueryValue(listOf(listOf(1)), false) }
        )
        assertEquals(
            "Invalid data. FieldValue.serverTimestamp() can only be used with set() and update()",
            fails { handler.parseQueryValue(Stamp, false) }
        )
    }

    @Test
    fun invalidDataNamesTheField() {
        // This reference points at a second database, so it fails the database check.
        val other = FirebaseFirestore(DatabaseIdentity("p2", "db2"))
        val set = { data: Map<String, Any> -> handler.parseSetData(data) }
        val cases = mapOf(
            "Document reference is for database p2/db2 but should be for database p1/db1 " +
                "(found in field r)" to { set(mapOf("r" to DocumentRef(other, "a/b"))) },
            "Document fields cannot begin and end with \"__\" (found in field m.__x__)" to
                { set(mapOf("m" to mapOf("__x__" to 1))) },
            "Non-String Map key (1) is not allowed (found in field m)" to
                { set(mapOf("m" to mapOf(1 to "v"))) },
            "FieldValue.delete() can only be used with update() and set() with " +
                "SetOptions.merge() (found in field d)" to { set(mapOf("d" to DeleteSentinel)) },
            "FieldValue.delete() can only appear at the top level of your update data " +
                "(found in field a.b)" to
                { handler.parseUpdateData(mapOf("a" to mapOf("b" to DeleteSentinel))) },
            "Unsupported type: java.lang.Short (found in field x)" to
                { set(mapOf("x" to 1.toShort())) }
        )
        // Every message gets the "Invalid data. " prefix, and the path of the offending field is
        // named at the end.
        for ((message, call) in cases) {
            assertEquals("Invalid data. $message", fails { call() })
        }
    }
}
