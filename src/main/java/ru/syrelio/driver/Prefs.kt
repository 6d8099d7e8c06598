/*
 * Keeps the app's settings and small per-device state in one private SharedPreferences file named
 * "taxi", reached through the application context so any Context gives the same store. Each value
 * has a getter that supplies a default when the key is absent and a setter that writes
 * asynchronously with apply(), so a read right after a write already sees the new value in memory.
 * The object holds no state of its own; every call goes back to the preferences file.
 * normalizeServer is a pure string helper that touches no stored data.
 */
package ru.syrelio.driver

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object Prefs {

    /** Адрес сервера. */
    const val DEFAULT_SERVER = "https://app.driver-service.example"

    /**
     * Using applicationContext keeps the store from holding on to an Activity passed in as ctx.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("taxi", Context.MODE_PRIVATE)

    /** Сохранённый адрес сервера ("server"), приведённый normalizeServer; если пусто — DEFAULT_SERVER. */
    fun server(ctx: Context): String =
        normalizeServer(sp(ctx).getString("server", null) ?: "").ifEmpty { DEFAULT_SERVER }

    /**
     * Returns a stable random identifier: the first call creates a UUID and stores it, and every
     * later call reads the same value back.
     */
    fun installId(ctx: Context): String {
        val p = sp(ctx)
        // The new value is saved inside also(), so the caller receives exactly the string that was
        // written.
        return p.getString("installId", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("installId", it).apply()
        }
    }

    /**
     * Заголовок и текст уведомления резервного канала; если не сохранены — текст по умолчанию.
     */
    fun reserve(ctx: Context): Pair<String, String> {
        val p = sp(ctx)
        // Each field falls back to its default on its own, so a saved title can be shown together
        // with the default text.
        return Pair(
            p.getString("reserveTitle", null) ?: "Режим беспилотной опасности",
            p.getString("reserveText", null)
                ?: "Мобильный интернет ограничен. «Маяк» работает через резервный канал — заказы могут приходить с задержкой. Будьте внимательны на дороге и берегите себя!"
        )
    }

    /** Сохранить заголовок и текст; если они не изменились, ничего не пишем. */
    fun setReserve(ctx: Context, title: String, text: String) {
        val p = sp(ctx)
        // Both stored values must match for the write to be skipped; a change in either one
        // rewrites both keys.
        if (p.getString("reserveTitle", null) == title && p.getString("reserveText", null) == text) return
        p.edit().putString("reserveTitle", title).putString("reserveText", text).apply()
    }

    fun token(ctx: Context): String? = sp(ctx).getString("token", null)

    fun setToken(ctx: Context, value: String?) {
        val editor = sp(ctx).edit()
        // A null value removes the key, so token() then returns null rather than an empty string.
        if (value == null) editor.remove("token") else editor.putString("token", value)
        editor.apply()
    }

    /** Тема приложения, по умолчанию "dark". */
    fun theme(ctx: Context): String = sp(ctx).getString("theme", "dark") ?: "dark"

    fun setTheme(ctx: Context, v: String) {
        sp(ctx).edit().putString("theme", v).apply()
    }

    /** День рождения: отметка о показанном поздравлении. */
    fun birthdayGreeted(ctx: Context): String = sp(ctx).getString("birthdayGreeted", "") ?: ""
    /**
     * Stores whatever marker string the caller passes; an empty string means nothing has been
     * recorded yet.
     */
    fun setBirthdayGreeted(ctx: Context, v: String) { sp(ctx).edit().putString("birthdayGreeted", v).apply() }

    /** Последняя новость, о которой уже показан тост (чтобы не повторять). */
    fun newsToasted(ctx: Context): Long = sp(ctx).getLong("newsToasted", 0L)
    /**
     * 0 is returned until a value is first saved.
     */
    fun setNewsToasted(ctx: Context, v: Long) { sp(ctx).edit().putLong("newsToasted", v).apply() }

    /** Последняя новость, по которой уже показано уведомление (не повторять). */
    fun newsNotified(ctx: Context): Long = sp(ctx).getLong("newsNotified", 0L)
    fun setNewsNotified(ctx: Context, v: Long) { sp(ctx).edit().putLong("newsNotified", v).apply() }

    /** Режим зон, по умолчанию "zones". */
    fun zonesMode(ctx: Context): String = sp(ctx).getString("zonesMode", "zones") ?: "zones"
    fun setZonesMode(ctx: Context, v: String) { sp(ctx).edit().putString("zonesMode", v).apply() }

    /** Телефон водителя. Сохраняется на девайсе. */
    fun phone(ctx: Context): String = sp(ctx).getString("phone", "") ?: ""
    fun setPhone(ctx: Context, value: String) { sp(ctx).edit().putString("phone", value).apply() }

    /** Звук «новый заказ»: URI выбранного в телефоне звука. null = стандартный. */
    fun soundUri(ctx: Context): String? {
        val p = sp(ctx)
        // Один раз на установку сбрасываем ранее выбранный звук.
        if (!p.getBoolean("leonSound1", false)) {
            // The "leonSound1" flag is written in the same edit as the removal, so the reset runs
            // only once per install and later choices survive.
            p.edit().remove("soundUri").putBoolean("leonSound1", true).apply()
        }
        return p.getString("soundUri", null)
    }
    /**
     * Passing null to putString makes SharedPreferences drop the key, so soundUri() returns null
     * and the default sound is used.
     */
    fun setSoundUri(ctx: Context, v: String?) { sp(ctx).edit().putString("soundUri", v).apply() }

    /** Громкость звука, по умолчанию 90. */
    fun soundVolume(ctx: Context): Int = sp(ctx).getInt("soundVolume", 90)
    fun setSoundVolume(ctx: Context, v: Int) { sp(ctx).edit().putInt("soundVolume", v).apply() }

    /** Показывать плавающий пузырь. По умолчанию ВКЛ. */
    fun bubbleOn(ctx: Context): Boolean = sp(ctx).getBoolean("bubbleOn", true)
    fun setBubbleOn(ctx: Context, v: Boolean) { sp(ctx).edit().putBoolean("bubbleOn", v).apply() }

    /** Погрузочный лист: id купленных позиций по orderId (через запятую). */
    fun boughtItems(ctx: Context, orderId: Long): Set<Int> {
        val s = sp(ctx).getString("bought_$orderId", "") ?: ""
        // Parts that are not numbers are dropped: "3,7,x" gives {3, 7}, and an empty string gives
        // an empty set.
        return s.split(",").mapNotNull { it.toIntOrNull() }.toSet()
    }
    fun setBoughtItems(ctx: Context, orderId: Long, v: Set<Int>) {
        // Each order gets its own key, "bought_<orderId>"; an empty set is saved as "", which
        // reads back as an empty set.
        sp(ctx).edit().putString("bought_$orderId", v.joinToString(",")).apply()
    }
    fun receiptSum(ctx: Context): Int = sp(ctx).getInt("receiptSum", 0)
    fun setReceiptSum(ctx: Context, v: Int) { sp(ctx).edit().putInt("receiptSum", v).apply() }

    /** Приложение навигации, по умолчанию "auto". */
    fun navApp(ctx: Context): String = sp(ctx).getString("navApp", "auto") ?: "auto"
    fun setNavApp(ctx: Context, v: String) { sp(ctx).edit().putString("navApp", v).apply() }

    /** Автозапуск навигатора. По умолчанию ВЫКЛ. */
    fun autoNav(ctx: Context): Boolean = sp(ctx).getBoolean("autoNav", false)
    fun setAutoNav(ctx: Context, v: Boolean) { sp(ctx).edit().putBoolean("autoNav", v).apply() }

    /** По каким заказам автозапуск уже сделан, чтобы не дёргать повторно. */
    fun autoNavDone(ctx: Context): String = sp(ctx).getString("autoNavDone", "") ?: ""
    fun setAutoNavDone(ctx: Context, v: String) { sp(ctx).edit().putString("autoNavDone", v).apply() }

    /** Токен заявки; null удаляет его. */
    fun applyToken(ctx: Context): String? = sp(ctx).getString("applyToken", null)
    fun setApplyToken(ctx: Context, v: String?) {
        // A null value removes the key, the same way setToken does.
        val e = sp(ctx).edit(); if (v == null) e.remove("applyToken") else e.putString("applyToken", v); e.apply()
    }

    /** Отложенный слот анкеты. */
    fun pendingSlot(ctx: Context): String? = sp(ctx).getString("pendingSlot", null)
    /**
     * A null value clears the stored slot.
     */
    fun setPendingSlot(ctx: Context, v: String?) { sp(ctx).edit().putString("pendingSlot", v).apply() }

    /** Отметка о показанном напоминании про фото. */
    fun photoReminded(ctx: Context): String = sp(ctx).getString("photoReminded", "") ?: ""
    fun setPhotoReminded(ctx: Context, v: String) { sp(ctx).edit().putString("photoReminded", v).apply() }
    /** Батарея (Doze): показать экран разрешения — только один раз. */
    fun batteryAsked(ctx: Context): Boolean = sp(ctx).getBoolean("batteryAsked", false)
    /**
     * There is no parameter, so the flag can only be set to true here.
     */
    fun setBatteryAsked(ctx: Context) { sp(ctx).edit().putBoolean("batteryAsked", true).apply() }

    /** Обрезает пробелы и завершающие '/', при отсутствии схемы добавляет "http://". */
    fun normalizeServer(raw: String): String {
        // Trimming comes before trimEnd, so "  host/ " becomes "host", not "host/".
        var s = raw.trim().trimEnd('/')
        if (s.isNotEmpty() && !s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
        return s
    }
}
