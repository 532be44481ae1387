// Stands in for the ad SDK's runtime and its error reporter.
package adsruntime

import android.util.Log

class AdsRuntime {
    @JvmField
    val errorReporter = ErrorReporter()

    companion object {
        @JvmField
        val instance = AdsRuntime()
    }
}

class ErrorReporter {
    fun zzh(error: Throwable, where: String) {
        Log.e("ErrorReporter", where, error)
    }
}
