/*
 * Builds a context whose night mode follows the saved theme preference, and reports whether the
 * current configuration is light along with the theme's display label.
 */
package ru.syrelio.driver

import android.content.Context
import android.content.res.Configuration

/**
 * Driver app theme control: applies the saved theme by overriding the configuration's night mode.
 */
object ThemeMode {

    fun wrap(ctx: Context): Context {
        val mode = Prefs.theme(ctx)
        val config = Configuration(ctx.resources.configuration)
        if (mode != "system") {
            // Clears the night bits, then sets YES for "dark" and NO for any other value; "system"
            // keeps the device's own bits.
            config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                if (mode == "dark") Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        }
        ScreenFit.apply(ctx, config)
        return ctx.createConfigurationContext(config)
    }

    fun isLight(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES

    fun title(ctx: Context): String = when (Prefs.theme(ctx)) {
        "light" -> "Светлая"
        "system" -> "Как в телефоне"
        else -> "Тёмная"
    }
}
