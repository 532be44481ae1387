/*
 * Holds pending local mutations and the overlays built from them. Transactions run one at a time,
 * locked on the persistence object, and each label is logged at debug level first.
 */
package local

import android.util.Log

interface OverlayTask {
    fun run()
}

class LocalPersistence {
    // Each document key's pending mutations, as field maps in the order they were made.
    @JvmField
    val pendingMutations = LinkedHashMap<String, List<Map<String, Any?>>>()

    @JvmField
    val overlays = HashMap<String, Map<String, Any?>>()

    fun runTransaction(label: String, action: Runnable) {
        synchronized(this) {
            Log.d("LocalPersistence", "Starting transaction: $label")
            action.run()
        }
    }
}
