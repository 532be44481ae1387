/*
 * Maps Dart sound and haptic feedback names to integer codes, the haptic ones to Android
 * HapticFeedbackConstants values. Any name not listed throws NoSuchFieldException.
 */
package platformtypes

import android.view.HapticFeedbackConstants

object SystemEnums {
    @JvmStatic
    fun soundType(name: String): Int = when (name) {
        "SystemSoundType.click" -> 1
        "SystemSoundType.alert" -> 2
        else -> throw NoSuchFieldException(name)
    }

    @JvmStatic
    fun hapticType(name: String): Int = when (name) {
        "HapticFeedbackType.lightImpact" -> HapticFeedbackConstants.VIRTUAL_KEY
        "HapticFeedbackType.mediumImpact" -> HapticFeedbackConstants.KEYBOARD_TAP
        "HapticFeedbackType.heavyImpact" -> HapticFeedbackConstants.CONTEXT_CLICK
        "HapticFeedbackType.selectionClick" -> HapticFeedbackConstants.CLOCK_TICK
        else -> throw NoSuchFieldException(name)
    }
}
