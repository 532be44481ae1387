/*
 * Models document field paths, a database identity, and document contents held as nested map
 * values. DocumentData.set walks a path's segments through those maps, creating maps as it goes.
 * It then writes the value under the last segment.
 */
package model

import v5.MapValueProto
import v5.ValueProto

data class DocumentFieldPath(@JvmField val segments: List<String>) {
    fun isEmpty() = segments.isEmpty()

    fun child(name: String) = DocumentFieldPath(segments + name)

    /**
     * Compares whole segments, so a.b is a prefix of a.b.c but not of a.bc, and an empty path is a
     * prefix of every path.
     */
    fun isPrefixOf(other: DocumentFieldPath) =
        other.segments.size >= segments.size && other.segments.subList(0, segments.size) == segments

    fun canonical() = segments.joinToString(".")
}

// A document's fields, held as a map value.
class DocumentData(@JvmField val value: ValueProto) {
    constructor() : this(newMap())

    // Maps missing on the way (or holding another type) are replaced by new ones.
    fun set(path: DocumentFieldPath, value: ValueProto) {
        var fields = (this.value.value as MapValueProto).fields
        // Each inner map is written back into its parent so new maps stay linked; an empty path
        // makes last() throw NoSuchElementException.
        for (name in path.segments.dropLast(1)) {
            val inner = fields[name]?.takeIf { it.typeCode() == ValueProto.MAP } ?: newMap()
            fields[name] = inner
            fields = (inner.value as MapValueProto).fields
        }
        fields[path.segments.last()] = value
    }

    private companion object {
        fun newMap() = ValueProto.newBuilder().apply { setMapValue(MapValueProto()) }.build()
    }
}

data class DatabaseIdentity(@JvmField val projectId: String, @JvmField val databaseName: String)

object Values {
    // The "__type__" marker of a vector value.
    @JvmField
    val vectorType: ValueProto = ValueProto.newBuilder().apply { setString("__vector__") }.build()
}
