// Stand-in for the Flutter engine's platform plugin (the engine can't be had here): the window and
// clipboard work behind the platform channel, on the host activity.
@file:Suppress("DEPRECATION", "ClassName")

package io.flutter.plugin.platform

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View

import systemchannel.ClipboardFormat
import systemchannel.SystemUiStyle

// The host activity's side of the platform plugin.
class f_2(@JvmField val a: Activity, @JvmField val c: Delegate?) {
    interface Delegate {
        fun setFrameworkHandlesBack(frameworkHandlesBack: Boolean)
    }

    // The system UI flags last requested by the framework.
    @JvmField
    var d = View.SYSTEM_UI_FLAG_LAYOUT_STABLE

    fun b() {
        a.window.decorView.systemUiVisibility = d
    }

    fun a(style: SystemUiStyle) {
        val window = a.window
        style.statusBarColor?.let { window.statusBarColor = it }
        style.navigationBarColor?.let { window.navigationBarColor = it }
        style.darkStatusBarIcons?.let {
            val flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            d = if (it) d or flag else d and flag.inv()
            b()
        }
    }
}

class n_2(@JvmField val b: f_2) {
    fun e(format: ClipboardFormat?): CharSequence? {
        val clipboard = b.a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip?.getItemAt(0)?.coerceToText(b.a)
    }

    fun j(feedbackType: Int) {
        b.a.window.decorView.performHapticFeedback(feedbackType)
    }

    // Modes as decoded: 0 lean back, 1 immersive, 2 immersive sticky, 3 edge to edge.
    fun g(mode: Int) {
        val edgeToEdge = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val hidden =
            edgeToEdge or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        b.d = when (mode) {
            0 -> hidden
            1 -> hidden or View.SYSTEM_UI_FLAG_IMMERSIVE
            2 -> hidden or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            else -> edgeToEdge
        }
        b.b()
    }

    // Shows only the bars in the mask: 1 the status bar, 2 the navigation bar.
    fun f(overlays: Int) {
        var flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (overlays and 1 == 0) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        if (overlays and 2 == 0) flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        b.d = flags
        b.b()
    }
}

// Re-applies the requested flags when the system changes the bars.
class e_2(private val manager: f_2, private val view: View) :
    View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        if (visibility != manager.d) view.post { manager.b() }
    }
}
