/*
 * Rebuilds document overlays from the pending mutations of the persistence its owner holds, on
 * whatever thread runs the task.
 */
package handlers

import app.platform.PlatformHandler

import local.LocalPersistence

// A task of its owner picked by index. 12, the only index in use, builds the overlay of each
// document with pending mutations in the owner's persistence: its mutations merged in order.
class IndexedTask(@JvmField val owner: Any, @JvmField val index: Int) : Runnable {
    override fun run() {
        val persistence = (owner as PlatformHandler).target as LocalPersistence
        for ((key, mutations) in persistence.pendingMutations) {
            val overlay = HashMap<String, Any?>()
            // Later mutations overwrite earlier ones field by field: [{a: 1, b: 2}, {b: 3}] gives
            // {a: 1, b: 3}, and each run replaces the key's old overlay.
            mutations.forEach { overlay.putAll(it) }
            persistence.overlays[key] = overlay
        }
    }
}
