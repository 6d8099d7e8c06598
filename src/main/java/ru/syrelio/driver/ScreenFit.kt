/*
 * Keeps the layout usable on small or zoomed screens: caps the font scale and, below 360dp of
 * width, lowers the density so the screens get 360dp. Changes the given configuration in place.
 */
package ru.syrelio.driver

import android.content.Context
import android.content.res.Configuration

object ScreenFit {
    fun apply(ctx: Context, config: Configuration) {
        if (config.fontScale > 1.15f) config.fontScale = 1.15f
        val sw = config.smallestScreenWidthDp
        if (sw in 1 until 360 && config.densityDpi > 0) {
            val k = sw / 360f
            config.densityDpi = (config.densityDpi * k).toInt()
            config.screenWidthDp = (config.screenWidthDp / k).toInt()
            config.screenHeightDp = (config.screenHeightDp / k).toInt()
            config.smallestScreenWidthDp = 360
        }
    }
}
