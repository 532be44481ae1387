package com.google.android.gms.common.api.internal

import model.DocumentFieldPath
import transforms.FieldTransformEntry
import userdata.ParseScope

// The parse accumulator: b is the source (1 set, 2 merge set, 3 update, 4 argument, 5 array
// argument), c the masked paths and d the field transforms.
class a1_2(@JvmField val b: Int) {
    @JvmField
    val c = HashSet<DocumentFieldPath>()

    @JvmField
    val d = ArrayList<FieldTransformEntry>()

    fun d() = ParseScope(this, DocumentFieldPath(emptyList()), false)
}
