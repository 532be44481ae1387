/*
 * Supports parsing user data into document values. A ParseScope carries the shared accumulator and
 * the current field path, checks field names and builds errors that name the field. The file also
 * declares the user-facing value types: the FieldValue sentinels known by their method names, geo
 * points, blobs, vectors, document references and dotted field paths.
 */
package userdata

import com.google.firebase.firestore.FirebaseFirestore
import model.DocumentFieldPath
import transforms.FieldTransformEntry

// Where a value is parsed; a null path means inside an array.
class ParseScope(
    @JvmField val accumulator: ParseAccumulator,
    @JvmField val path: DocumentFieldPath?,
    @JvmField val arrayElement: Boolean
) {
    /**
     * Sources 1 to 3 (set, merge set, update) are writes; the argument sources are not.
     */
    fun isWrite() = accumulator.dataSource in 1..3

    fun addToMask(path: DocumentFieldPath) {
        accumulator.fieldMask.add(path)
    }

    fun addTransform(path: DocumentFieldPath, operation: Any) {
        accumulator.fieldTransforms.add(FieldTransformEntry(path, operation))
    }

    /**
     * A child is never an array element, and while the path is null the child's path stays null
     * too.
     */
    fun child(sub: DocumentFieldPath) =
        ParseScope(accumulator, path?.let { DocumentFieldPath(it.segments + sub.segments) }, false)

    fun validateSegment(key: String) {
        // Field name rules apply only to writes, so argument data may use any key.
        if (!isWrite()) return
        if (key.isEmpty()) throw error("Document fields must not be empty")
        // "__name__" is rejected but "__a" and "a__" are not; "__" alone is rejected too, since it
        // starts and ends with the same two characters.
        if (key.startsWith("__") && key.endsWith("__")) {
            throw error("Document fields cannot begin and end with \"__\"")
        }
    }

    fun error(reason: String): IllegalArgumentException {
        // A null or empty path adds no location, so errors at the root read just "Invalid data.
        // <reason>".
        val field = path?.takeIf { !it.isEmpty() }?.canonical()
        val where = if (field == null) "" else " (found in field $field)"
        return IllegalArgumentException("Invalid data. $reason$where")
    }
}

abstract class SentinelValue(private val name: String) {
    fun methodName() = name
}

object DeleteSentinel : SentinelValue("FieldValue.delete")

object ServerTimestampSentinel : SentinelValue("FieldValue.serverTimestamp")

class ArrayUnionSentinel(@JvmField val elements: List<*>) : SentinelValue("FieldValue.arrayUnion")

class ArrayRemoveSentinel(@JvmField val elements: List<*>) : SentinelValue("FieldValue.arrayRemove")

class IncrementSentinel(@JvmField val operand: Number) : SentinelValue("FieldValue.increment")

class GeoLocation(@JvmField val latitude: Double, @JvmField val longitude: Double)

class BinaryBlob(@JvmField val bytes: ByteArray)

class DoubleVector(@JvmField val values: DoubleArray)

// A document at path (e.g. "rooms/r1"); a null firestore skips the database check.
class DocumentRef(@JvmField val firestore: FirebaseFirestore?, private val path: String) {
    fun path() = path
}

class FieldPathSpec private constructor(@JvmField val internalPath: DocumentFieldPath) {
    companion object {
        @JvmStatic
        fun fromDotted(dotted: String): FieldPathSpec {
            // "a.b" gives segments [a, b]; "a..b" and ".a" hold an empty segment and are rejected
            // with IllegalArgumentException.
            val segments = dotted.split('.')
            require(segments.none { it.isEmpty() }) { "Invalid field path ($dotted)" }
            return FieldPathSpec(DocumentFieldPath(segments))
        }
    }
}
