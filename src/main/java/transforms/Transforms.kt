/*
 * Field transform types: each FieldTransformEntry pairs a field path with an operation. An
 * operation is the one shared server-timestamp transform, an array union or removal with its
 * elements, or an increment by an operand. FieldMaskSet holds the masked fields.
 */
package transforms

import model.DocumentFieldPath
import v5.ValueProto

class FieldMaskSet(@JvmField val fields: Set<*>)

class FieldTransformEntry(@JvmField val fieldPath: DocumentFieldPath, @JvmField val operation: Any)

class ServerTimestampTransform private constructor() {
    companion object {
        @JvmField
        val instance = ServerTimestampTransform()
    }
}

class ArrayUnionTransform(@JvmField val elements: List<*>)

class ArrayRemoveTransform(@JvmField val elements: List<*>)

class IncrementTransform(@JvmField val operand: ValueProto?)
