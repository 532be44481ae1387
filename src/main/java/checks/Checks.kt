/*
 * Throws AssertionError when a check fails; fail always throws, and builds its message with
 * String.format.
 */
package checks

object Checks {
    @JvmStatic
    fun hardAssert(message: String, condition: Boolean) {
        if (!condition) throw AssertionError(message)
    }

    @JvmStatic
    fun fail(format: String, vararg args: Any?) {
        throw AssertionError(String.format(format, *args))
    }
}
