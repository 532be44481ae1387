/*
 * Serves the keyboard-state method call and decodes platform channel arguments into Android
 * values. Each decoder looks the given names up in a fixed list and works from their positions. A
 * list of names becomes a bit mask and a single name becomes its index. An unknown name throws
 * NoSuchFieldException.
 */
package flow

import android.content.pm.ActivityInfo

import app.platform.PlatformHandler

import channels.CallHandler
import channels.MethodInvocation

import io.flutter.plugin.platform.PlatformMessageHandler

import org.json.JSONArray
import org.json.JSONObject

import systemchannel.MethodResult
import systemchannel.SystemUiStyle

// The keyboard channel handler of its owner, and the platform channel's state and decoders.
class PlatformChannelSupport(@JvmField val owner: Any?) : CallHandler {
    @JvmField
    var handler: PlatformMessageHandler? = null

    // Replies with the pressed-key map held in the owner's target, empty while it holds none.
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
        // Any other method name, including misspelled ones, is answered as not implemented.
        if (call.method == "getKeyboardState") {
            // The owner must be a PlatformHandler, and a target that is not a Map makes the cast
            // throw ClassCastException.
            result.success((owner as PlatformHandler).target as Map<*, *>? ?: emptyMap<Any, Any>())
        } else {
            result.notImplemented()
        }
    }

    companion object {
        private val orientations = listOf(
            "DeviceOrientation.portraitUp", "DeviceOrientation.portraitDown",
            "DeviceOrientation.landscapeLeft", "DeviceOrientation.landscapeRight"
        )
        private val uiModes = listOf(
            "SystemUiMode.leanBack", "SystemUiMode.immersive",
            "SystemUiMode.immersiveSticky", "SystemUiMode.edgeToEdge"
        )
        private val overlays = listOf("SystemUiOverlay.top", "SystemUiOverlay.bottom")
        private val brightnesses = listOf("Brightness.light", "Brightness.dark")
        /**
         * Ordered like orientations, so an orientation's index in that list picks its fixed
         * Android constant here.
         */
        private val singleOrientations = intArrayOf(
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        )

        /**
         * The index is the name's position in the list, e.g. "DeviceOrientation.landscapeLeft" is
         * 2 and "SystemUiOverlay.bottom" is 1.
         */
        private fun indexOf(names: List<String>, name: String): Int =
            names.indexOf(name).also { if (it < 0) throw NoSuchFieldException(name) }

        // A bit for each name in the array, by its place in names.
        private fun maskOf(names: List<String>, array: JSONArray): Int {
            var mask = 0
            for (i in 0 until array.length()) {
                // Duplicate names set the same bit, so ["DeviceOrientation.portraitUp",
                // "DeviceOrientation.portraitUp"] still gives mask 1.
                mask = mask or (1 shl indexOf(names, array.getString(i)))
            }
            return mask
        }

        // Both portraits, both landscapes or all four let the user turn the screen among them;
        // any other choice takes the first orientation given.
        @JvmStatic
        fun decodeOrientations(support: PlatformChannelSupport, array: JSONArray): Int =
            when (maskOf(orientations, array)) {
                // Mask bits follow the orientations list: [landscapeLeft, portraitUp] sets bits 2
                // and 0 for 0b0101, which no case matches, so the first name given, landscapeLeft
                // at index 2, selects SCREEN_ORIENTATION_LANDSCAPE from singleOrientations; an
                // empty list gives 0.
                0 -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                0b0011 -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                0b1100 -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                0b1111 -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                else -> singleOrientations[indexOf(orientations, array.getString(0))]
            }

        // 0 lean back, 1 immersive, 2 immersive sticky, 3 edge to edge.
        @JvmStatic
        fun decodeUiMode(support: PlatformChannelSupport, name: String): Int =
            indexOf(uiModes, name)

        // A mask of the bars to show: 1 the top (status) bar, 2 the bottom (navigation) bar.
        @JvmStatic
        fun decodeOverlays(support: PlatformChannelSupport, array: JSONArray): Int =
            maskOf(overlays, array)

        /**
         * Builds the bar style from a JSON object in which any key may be absent.
         */
        @JvmStatic
        fun decodeOverlayStyle(support: PlatformChannelSupport, json: JSONObject): SystemUiStyle {
            // An absent or empty brightness leaves the icons as they are; "Brightness.dark", index
            // 1, sets darkStatusBarIcons to true and "Brightness.light" sets it to false.
            val brightness = json.optString("statusBarIconBrightness", "")
            // isNull is true for both a missing key and JSON null, so either gives a null colour;
            // a present colour must read as an int or getInt throws JSONException.
            return SystemUiStyle(
                if (json.isNull("statusBarColor")) null else json.getInt("statusBarColor"),
                if (brightness.isEmpty()) null
                else indexOf(brightnesses, brightness) == 1,
                if (json.isNull("systemNavigationBarColor")) null
                else json.getInt("systemNavigationBarColor")
            )
        }
    }
}
