/*
 * Joins values into a StringBuilder by appending each one in turn; a null part appends "null".
 */
package text

object Strings {
    @JvmStatic
    fun builderOf(vararg parts: Any?): StringBuilder {
        val builder = StringBuilder()
        for (part in parts) builder.append(part)
        return builder
    }
}
