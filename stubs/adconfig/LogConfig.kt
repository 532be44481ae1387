// Stands in for the ad SDK's log settings.
package adconfig

import android.util.Log

object LogConfig {
    @JvmField
    var level = Log.INFO
}
