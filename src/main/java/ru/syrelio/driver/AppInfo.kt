/*
 * Reports the app version name and code from the package manager, plus a short device description.
 * The version code is stored in a field after the first read.
 */
package ru.syrelio.driver

import android.content.Context
import android.os.Build

/**
 * Сведения о версии приложения и устройстве.
 */
object AppInfo {

    /** Человеческий номер версии (versionName). */
    fun name(ctx: Context): String =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }
        catch (e: Exception) { "" }

    /** Машинный код версии (versionCode); кэшируется после первого чтения. */
    private var cached = -1L
    /**
     * -1 marks "not read yet". A failed read stores 0, which passes the >= 0 check, so it is never
     * retried.
     */
    fun code(ctx: Context): Long {
        if (cached >= 0) return cached
        cached = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // From Android P on, the full long code is used; older versions widen the int code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (e: Exception) { 0L }
        return cached
    }

    /**
     * Строка об устройстве без символов вне печатного ASCII, не длиннее 80 символов.
     */
    fun device(): String {
        fun cap(s: String) =
            if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s
        val man = cap(Build.MANUFACTURER ?: "")
        // The prefix match is case-sensitive. Manufacturer "acme" with model "acme X1" gives "X1",
        // but model "Acme X1" stays whole.
        val model = (Build.MODEL ?: "").removePrefix(Build.MANUFACTURER ?: "").trim()
        // Characters outside 0x20–0x7E are dropped before the cut to 80, e.g. "Android 14; Acme
        // X1".
        return "Android ${Build.VERSION.RELEASE}; $man $model".replace(Regex("[^\\x20-\\x7E]"), "").take(80)
    }
}
