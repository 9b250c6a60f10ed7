/*
 * Reports whether the device should be treated as a television by combining package-manager
 * features and the current UI mode, where any one positive check is enough.
 */
package com.bratenex.utils

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object TvUtils {
    fun isTv(context: Context): Boolean {
        val pm = context.packageManager
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        
        val isLeanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // If the UiModeManager cast yields null, the masked uiMode bits from the resource
        // configuration still decide TV mode.
        val isTvMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || 
                       (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        // Any device lacking a touchscreen counts as a TV here, even without a leanback feature.
        val hasNoTouch = !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        val isTvDevice = pm.hasSystemFeature("android.hardware.type.television")
        
        return isLeanback || isTvMode || hasNoTouch || isTvDevice
    }
}
