/*
 * Converts arbitrary objects into plain maps, lists and leaf values before they are parsed. An
 * ErrorPath is carried along so that a failure names the field where it arose. Known leaf types
 * and arrays pass through untouched, maps and lists are converted element by element, and enums
 * become their names. Any other object becomes a map of its public getters and fields.
 */
package mapping

import java.lang.reflect.Modifier
import java.util.Date
import time.TimePoint
import userdata.BinaryBlob
import userdata.DocumentRef
import userdata.DoubleVector
import userdata.GeoLocation
import userdata.SentinelValue

// Where a value sits in the object being converted, e.g. "room.owner".
class ErrorPath private constructor(private val text: String) {
    /**
     * Because the root's text is empty, the first child gets no leading dot.
     */
    fun child(name: String) = ErrorPath(if (text.isEmpty()) name else "$text.$name")

    override fun toString() = text

    companion object {
        @JvmField
        val root = ErrorPath("")
    }
}

object ClassMapper {
    // Turns objects into the plain types parseData knows; non-String map keys are kept for it to
    // reject.
    @JvmStatic
    fun toPlainTypes(value: Any?, path: ErrorPath): Any? = when {
        value == null || value is String || value is Boolean || value is Number || value is Date ||
            value is TimePoint || value is SentinelValue || value is GeoLocation ||
            value is BinaryBlob || value is DocumentRef || value is DoubleVector ||
            value.javaClass.isArray -> value
        value is Map<*, *> ->
            value.entries.associate { (k, v) -> k to toPlainTypes(v, path.child(k.toString())) }
        // List indexes become path segments, so the second item of tags is reported as "tags.1".
        value is List<*> -> value.mapIndexed { i, v -> toPlainTypes(v, path.child(i.toString())) }
        value is Enum<*> -> value.name
        else -> properties(value, path)
    }

    // The public getters (getX, isX) and fields of an object, by property name.
    private fun properties(value: Any, path: ErrorPath): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        for (m in value.javaClass.methods) {
            val prefix = listOf("get", "is").firstOrNull { m.name.startsWith(it) } ?: continue
            // Skips a bare get() or is(), lowercase continuations such as getter(), methods with
            // parameters, statics, and getClass(), which Object declares.
            if (m.name.length == prefix.length || !m.name[prefix.length].isUpperCase() ||
                m.parameterCount != 0 || Modifier.isStatic(m.modifiers) ||
                m.declaringClass == Any::class.java
            ) continue
            // getFirstName becomes firstName and isActive becomes active.
            val name = m.name.substring(prefix.length).replaceFirstChar { it.lowercase() }
            result[name] = toPlainTypes(m.invoke(value), path.child(name))
        }
        // Public fields are read after getters, so a field with the same name as a getter's
        // property replaces that getter's value.
        for (f in value.javaClass.fields) {
            if (!Modifier.isStatic(f.modifiers)) {
                result[f.name] = toPlainTypes(f.get(value), path.child(f.name))
            }
        }
        // An object with nothing readable, such as one with only private fields, is rejected
        // rather than written as an empty map.
        if (result.isEmpty()) {
            val where = if (path.toString().isEmpty()) "" else " (found in field $path)"
            throw IllegalArgumentException(
                "No properties to serialize found on class ${value.javaClass.name}$where"
            )
        }
        return result
    }
}
