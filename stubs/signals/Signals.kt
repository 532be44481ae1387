// Stands in for the ad SDK's signal collector and the webview it sets up.
package signals

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SignalCollector(@JvmField val context: Context) {
    @JvmField
    val retryCount = AtomicInteger()

    @JvmField
    val initialized = AtomicBoolean()

    // The SDK starts webview set-up here, ending in a zza/zzb callback; this only logs.
    fun initializeWebView() {
        Log.i("SignalCollector", "initializeWebView")
    }
}

class InitializedWebView
