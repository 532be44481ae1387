/*
 * Collects the paths and transforms that a parse of user data produces, shared by every ParseScope
 * made from it.
 */
package userdata

import model.DocumentFieldPath
import transforms.FieldTransformEntry

// What a parse collects: its data source (1 set, 2 merge set, 3 update, 4 argument, 5 array
// argument), the masked paths and the field transforms.
class ParseAccumulator(@JvmField val dataSource: Int) {
    @JvmField
    val fieldMask = HashSet<DocumentFieldPath>()

    @JvmField
    val fieldTransforms = ArrayList<FieldTransformEntry>()

    /**
     * The root scope has an empty path and is not an array element.
     */
    fun rootContext() = ParseScope(this, DocumentFieldPath(emptyList()), false)
}
