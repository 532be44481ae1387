/*
 * Gives an activity one back dispatcher for its whole life, so every callback added through
 * backDispatcher() lands in the same stack.
 */
package activity

import android.app.Activity

open class BackPressActivity : Activity() {
    private val dispatcher = BackDispatcher(this)

    fun backDispatcher(): BackDispatcher = dispatcher
}

// Runs the most recently added back callback, or finishes the activity when none is added.
class BackDispatcher(private val activity: Activity) {
    private val callbacks = ArrayList<Runnable>()

    fun addCallback(callback: Runnable) {
        callbacks.add(callback)
    }

    fun onBackPressed() {
        // No callback is ever removed, so once one is added finish() is no longer reached from
        // here.
        callbacks.lastOrNull()?.run() ?: activity.finish()
    }
}
