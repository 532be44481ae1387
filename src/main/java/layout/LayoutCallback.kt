/*
 * A single-method callback told of layout changes, with untyped change info.
 */
package layout

fun interface LayoutCallback {
    fun onLayoutChanged(info: Any)
}
