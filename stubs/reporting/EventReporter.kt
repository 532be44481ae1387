// Stands in for the ad SDK's event reporting; logs e.g. "sgf sgf_reason=boom ad_format=BANNER".
package reporting

import android.content.Context
import android.util.Log
import android.util.Pair

object EventReporter {
    @JvmStatic
    fun report(context: Context, event: String, vararg params: Pair<String, String?>) {
        Log.i("EventReporter", params.joinToString(" ", "$event ") { "${it.first}=${it.second}" })
    }
}
