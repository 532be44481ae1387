/*
 * Holds one parse result: the document data, its field mask and its field transforms.
 */
package core

import model.DocumentData
import transforms.FieldMaskSet

class ParsedData(
    @JvmField val data: DocumentData?,
    @JvmField val mask: FieldMaskSet?,
    @JvmField val transforms: List<*>
)
