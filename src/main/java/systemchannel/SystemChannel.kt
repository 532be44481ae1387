/*
 * Defines the three ways a method call can be answered, the clipboard formats known by their MIME
 * string, and the system UI style decoded from the platform channel. ClipboardFormat.fromValue
 * throws NoSuchFieldException for any string but "text/plain".
 */
package systemchannel

interface MethodResult {
    fun success(result: Any?)

    fun error(errorDetails: Any?, errorCode: String?, errorMessage: String?)

    fun notImplemented()
}

enum class ClipboardFormat(@JvmField val value: String) {
    PLAIN_TEXT("text/plain");

    companion object {
        @JvmStatic
        fun fromValue(value: String): ClipboardFormat =
            values().firstOrNull { it.value == value } ?: throw NoSuchFieldException(value)
    }
}

// Bar colours and status bar icon brightness; null leaves that part as it is.
class SystemUiStyle(
    @JvmField val statusBarColor: Int?,
    @JvmField val darkStatusBarIcons: Boolean?,
    @JvmField val navigationBarColor: Int?
)
