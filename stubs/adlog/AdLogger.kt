// Stands in for the ad SDK's logger.
package adlog

import android.util.Log

object AdLogger {
    @JvmStatic
    fun error(message: String, error: Throwable) {
        Log.e("Ads", message, error)
    }

    @JvmStatic
    fun info(message: String) {
        Log.i("Ads", message)
    }
}
