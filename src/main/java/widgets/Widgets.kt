/*
 * Lets an owner reach a controller that redraws its view by invalidating it.
 */
package widgets

import android.view.View

class ViewOwner(@JvmField val controller: ViewController)

class ViewController(@JvmField val view: View) {
    fun refresh() {
        view.invalidate()
    }
}
