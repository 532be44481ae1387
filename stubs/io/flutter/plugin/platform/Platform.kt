// Stand-in for the Flutter engine's platform plugin (the engine can't be had here): the window and
// clipboard work behind the platform channel, on the host activity.
@file:Suppress("DEPRECATION")

package io.flutter.plugin.platform

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View

import systemchannel.ClipboardFormat
import systemchannel.SystemUiStyle

// The host activity's side of the platform plugin.
class PlatformPlugin(
    @JvmField val activity: Activity,
    @JvmField val platformPluginDelegate: PlatformPluginDelegate?
) {
    /**
     * Declares only setFrameworkHandlesBack; Flutter's delegate also has popSystemNavigator.
     */
    interface PlatformPluginDelegate {
        fun setFrameworkHandlesBack(frameworkHandlesBack: Boolean)
    }

    // The system UI flags last requested by the framework.
    @JvmField
    var systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE

    fun updateSystemUiOverlays() {
        activity.window.decorView.systemUiVisibility = systemUiFlags
    }

    fun setSystemChromeSystemUIOverlayStyle(style: SystemUiStyle) {
        val window = activity.window
        style.statusBarColor?.let { window.statusBarColor = it }
        style.navigationBarColor?.let { window.navigationBarColor = it }
        style.darkStatusBarIcons?.let {
            val flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            systemUiFlags = if (it) systemUiFlags or flag else systemUiFlags and flag.inv()
            updateSystemUiOverlays()
        }
    }
}

class PlatformMessageHandler(@JvmField val plugin: PlatformPlugin) {
    /**
     * The format is ignored here, while Flutter's plugin returns null for any format other than
     * plain text.
     */
    fun getClipboardData(format: ClipboardFormat?): CharSequence? {
        val clipboard =
            plugin.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip?.getItemAt(0)?.coerceToText(plugin.activity)
    }

    /**
     * The int goes straight to performHapticFeedback, while Flutter's plugin maps each haptic type
     * to its own constant.
     */
    fun vibrateHapticFeedback(feedbackType: Int) {
        plugin.activity.window.decorView.performHapticFeedback(feedbackType)
    }

    // Modes as decoded: 0 lean back, 1 immersive, 2 immersive sticky, 3 edge to edge.
    fun showSystemUiMode(mode: Int) {
        val edgeToEdge = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val hidden =
            edgeToEdge or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        plugin.systemUiFlags = when (mode) {
            0 -> hidden
            1 -> hidden or View.SYSTEM_UI_FLAG_IMMERSIVE
            2 -> hidden or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            else -> edgeToEdge
        }
        plugin.updateSystemUiOverlays()
    }

    // Shows only the bars in the mask: 1 the status bar, 2 the navigation bar.
    fun showSystemOverlays(overlays: Int) {
        var flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (overlays and 1 == 0) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        if (overlays and 2 == 0) flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        plugin.systemUiFlags = flags
        plugin.updateSystemUiOverlays()
    }
}

// Re-applies the requested flags when the system changes the bars.
class SystemUiVisibilityListener(private val plugin: PlatformPlugin, private val view: View) :
    View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        if (visibility != plugin.systemUiFlags) view.post { plugin.updateSystemUiOverlays() }
    }
}
