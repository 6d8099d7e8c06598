/*
 * Turns order and driver-status JSON into Russian display text. rub, the JSONObject.str and dbl
 * readers, and the formatters for address, extras, payment and service feed screen text.
 * workAlerts reads the "docs", "priority" and "smz" sections of a status object and builds
 * WorkAlert cards with levels 0 to 2, sorted by level from highest down; workAlertsCount counts
 * the cards above 0. fitButtons walks a view tree and applies fitText's auto-sizing to fixed-size
 * buttons.
 */
package ru.syrelio.driver

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.text.NumberFormat
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

private val rubFormat = NumberFormat.getIntegerInstance(Locale("ru", "RU"))

/**
 * Null or non-numeric input gives "—". Numbers are truncated by toLong, so 99.9 becomes "99 ₽".
 * Strings must parse as whole numbers: "250" becomes "250 ₽", while "12.5" gives "—".
 */
fun rub(value: Any?): String {
    val n = when (value) {
        null -> return "—"
        is Number -> value.toLong()
        else -> value.toString().toLongOrNull() ?: return "—"
    }
    return (rubFormat.format(n) + " ₽")
}

/**
 * A JSON null, a missing key (optString returns "") and a blank value all come back as null, so
 * callers can chain with ?. and ?:.
 */
fun JSONObject.str(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }

/**
 * optDouble yields NaN for values that are not numbers, and that NaN is mapped to null.
 */
fun JSONObject.dbl(key: String): Double? =
    if (isNull(key) || !has(key)) null else optDouble(key).takeUnless { it.isNaN() }

internal fun String.withEntrance(entrance: String?): String =
    if (entrance.isNullOrBlank()) this else "$this, ${entranceText(entrance)}"

/**
 * The value "нет" means there is no entrance and is worded as "без подъезда"; any other value is
 * used as the entrance label.
 */
internal fun entranceText(e: String): String =
    when (e) {
        "нет" -> "без подъезда"
        else -> "подъезд $e"
    }

/**
 * Parts appear in a fixed order, joined by " · ". Zero or negative counts and amounts are skipped.
 * Null is returned when no part applies, so callers can hide the line.
 */
internal fun extrasLine(o: JSONObject): String? = listOfNotNull(
    o.optInt("debtAmount").takeIf { it > 0 }?.let { "⚠ в цене долг пассажира ${rub(it)}" },
    if (o.optBoolean("child")) "👶 С ребёнком" else null,
    if (o.optBoolean("pet")) "🐾 С животным" else null,
    if (o.optBoolean("luggage")) "🧳 С багажом" else null,
    o.optInt("changeFrom").takeIf { it > 0 }?.let { "сдача с $it ₽" },
    o.optInt("passengers").takeIf { it > 0 }?.let { "пассажиров: $it" },
).joinToString(" · ").ifEmpty { null }

/**
 * Any payment value other than "card" or "online", including a missing one, is shown as cash.
 */
internal fun payShort(o: JSONObject): String = when {
    o.optString("payment") == "card" -> "перевод СБП"
    o.optString("payment") == "online" ->
        if (o.optString("payStatus") == "paid") "✅ оплачено картой" else "картой в приложении"
    else -> "наличные"
}

/**
 * Hours from now until the ISO instant, corrected by Store.clockSkew. An instant 90 minutes ahead
 * with zero skew gives 1.5; past instants give negative values; empty or unparsable input gives
 * null.
 */
internal fun hoursUntil(iso: String?): Double? =
    try {
        if (iso.isNullOrEmpty()) null
        else (Instant.parse(iso).toEpochMilli() - System.currentTimeMillis() - Store.clockSkew) / 3600000.0
    } catch (_: Exception) { null }

/**
 * 1.5 gives "через 1 ч" because of truncation. 0.01 gives 0 minutes, which is raised to 1, and
 * negative hours also show as 1 minute.
 */
internal fun hoursText(h: Double): String =
    if (h >= 1) "через ${h.toInt()} ч"
    else "через ${(h * 60).toInt().coerceAtLeast(1)} мин"

/**
 * Each numbered section adds at most one card. An open request of a matching kind replaces that
 * section's deadline cards.
 */
internal fun workAlerts(s: JSONObject?): List<WorkAlert> {
    if (s == null) return emptyList()
    val d = s.optJSONObject("docs") ?: JSONObject()
    val pr = s.optJSONObject("priority") ?: JSONObject()
    val open = d.optJSONObject("open")
    val kind = open?.optString("kind")
    val out = mutableListOf<WorkAlert>()

    // Maps the open request's status to a card with a null fourth argument, where deadline cards
    // pass a section key. An unknown status returns null, so nothing is added.
    fun fromOpen(title: String): WorkAlert? {
        val o = open ?: return null
        val reason = o.str("reason")?.let { ": $it" } ?: ""
        return when (o.optString("status")) {
            "pending" -> WorkAlert(title, "Фото на проверке в службе поддержки.", 0, null, "Открыть")
            "fix" -> WorkAlert(title, "Нужно переснять фото$reason", 2, null, "Переснять")
            "draft" -> WorkAlert(title, "Фото начали, но не отправили — продолжите.", 1, null, "Продолжить")
            else -> null
        }
    }

    // 1) Фотоконтроль. Открытое обращение по фотоконтролю заменяет карточку,
    //    если срок близко или обращение уже не черновик.
    val photoH = hoursUntil(d.str("photoDueAt"))
    // The photo deadline is tight when the server flags it overdue or it is due within 24 hours.
    val photoTight = d.optBoolean("photoOverdue") || (photoH != null && photoH <= 24)
    // Only the first matching branch runs. If the open-request branch matches but fromOpen returns
    // null, no deadline card is added either. The second branch covers 0 to 24 hours left, and the
    // third covers overdue.
    when {
        kind == "photo_control" && (photoTight || open?.optString("status") != "draft") ->
            fromOpen("Фотоконтроль")?.let { out += it }
        (d.optInt("photoDays") > 0) && !d.optBoolean("photoOverdue") && photoH != null && photoH > 0 && photoH <= 24 ->
            out += WorkAlert("Фотоконтроль", "Срок ${hoursText(photoH)}. Пройдите сейчас, чтобы не остаться без заказов.", 1, "photo_control", "Пройти")
        (d.optInt("photoDays") > 0) && (d.optBoolean("photoOverdue") || (photoH != null && photoH <= 0)) ->
            out += WorkAlert("Фотоконтроль", "Просрочен — заказы не приходят. Сфотографируйте себя, машину и салон.", 2, "photo_control", "Пройти")
    }

    // 2) Водительское удостоверение
    if (kind == "license") {
        fromOpen("Водительское удостоверение")?.let { out += it }
    } else {
        // A null or missing value becomes null; otherwise optInt reads it.
        val left = if (d.isNull("licenseDaysLeft")) null else d.optInt("licenseDaysLeft")
        // The expired flag wins. A value of 30 days or fewer, including negatives, asks for early
        // upload. Having no days and no date asks for a photo of the licence.
        when {
            d.optBoolean("licenseExpired") ->
                out += WorkAlert("Водительское удостоверение", "Срок истёк — заказы не приходят. Загрузите новые права.", 2, "license", "Загрузить")
            left != null && left <= 30 ->
                out += WorkAlert("Водительское удостоверение", "Действуют до ${DocsActivity.ruDate(d.optString("licenseUntil"))}. Загрузите новые заранее.", 1, "license", "Загрузить")
            left == null && d.str("licenseUntil") == null ->
                out += WorkAlert("Водительское удостоверение", "Срок прав не указан. Загрузите фото прав.", 1, "license", "Загрузить")
        }
    }

    // 3) Проверка наклейки
    val stH = hoursUntil(pr.str("stickerDueAt"))
    // A false "sticker" flag counts as tight whatever the due time is.
    val stTight = !pr.optBoolean("sticker") || (stH != null && stH <= 24)
    when {
        kind == "sticker" && (stTight || open?.optString("status") != "draft") ->
            fromOpen("Проверка наклейки")?.let { out += it }
        // Without a due time no sticker card is shown. h is computed the same way as stH.
        !pr.isNull("stickerDueAt") -> {
            val h = hoursUntil(pr.str("stickerDueAt"))
            when {
                // A lost flag or a passed due time shows the "priority ended" card. Otherwise a
                // card is shown only within 24 hours.
                !pr.optBoolean("sticker") || (h != null && h <= 0) ->
                    out += WorkAlert("Проверка наклейки", "Приоритет закончился. Сфотографируйте наклейку на заднем стекле, чтобы вернуть его.", 1, "sticker", "Сфотографировать")
                h != null && h <= 24 ->
                    out += WorkAlert("Проверка наклейки", "Приоритет закончится ${hoursText(h)}. Сфотографируйте наклейку на заднем стекле, чтобы продлить.", 1, "sticker", "Сфотографировать")
            }
        }
    }

    // 4) Выплаты и самозанятость
    s.optJSONObject("smz")?.str("problem")?.let { msg ->
        val z = s.optJSONObject("smz")
        // Blocked outranks required; a problem message alone is shown at level 0.
        val level = when {
            z?.optBoolean("blocked") == true -> 2
            z?.optBoolean("required") == true -> 1
            else -> 0
        }
        val left = z?.optInt("daysLeft") ?: 0
        // Days left are appended only when the required flag is set.
        val tail = if (left > 0 && z?.optBoolean("required") == true) " Осталось $left дн." else ""
        out += WorkAlert("Выплаты и самозанятость", msg + tail, level, "smz", "Подключить")
    }

    // 5) Чеки «Мой налог»
    s.optJSONObject("smz")?.optJSONObject("fns")?.let { f ->
        val st = f.optString("state")
        val need = f.optInt("needReceipts")
        when {
            need > 0 && st == "ok" -> {
                // The noun agrees with the count's last digits: 1 and 21 give "поездку", 3 and 22
                // give "поездки", 7, 11 and 12 give "поездок".
                val trips = "$need " + SamActivity.plural(need, "поездку", "поездки", "поездок")
                out += WorkAlert(
                    "Чеки в «Мой налог»",
                    "За $trips наличными или переводом нужен чек. Нажмите — оформим сами.",
                    1, "sam", "Оформить",
                )
            }
            // The server's error text is preferred over the default hint. The card is level 1 only
            // while receipts are still needed.
            st == "none" || st == "failed" -> {
                val why = f.str("error")
                    ?: "Подключите «Леон» в «Мой налог» — чеки за поездки будут оформляться сами."
                out += WorkAlert(
                    "Чеки в «Мой налог»", why,
                    if (need > 0) 1 else 0,
                    "sam", "Подключить",
                )
            }
            else -> {}
        }
    }

    // прочее активное обращение
    if (open != null && kind !in listOf("photo_control", "license", "sticker")) {
        // The title comes from kindTitle, which is empty when that key is missing.
        fromOpen(open.optString("kindTitle"))?.let { out += it }
    }
    // sortedByDescending is stable, so cards of equal level keep their section order.
    return out.sortedByDescending { it.level }
}

/** Сколько предупреждений требуют внимания (уровень выше 0). */
internal fun workAlertsCount(s: JSONObject?): Int = workAlerts(s).count { it.level > 0 }

internal fun whatOf(svc: JSONObject): String {
    // Defaults to "Посылка". whatText replaces "Другое" outright and is otherwise appended:
    // "Документы" with "папка" gives "Документы: папка".
    var what = svc.optString("what", "Посылка")
    val t = if (svc.isNull("whatText")) "" else svc.optString("whatText")
    if (t.isNotEmpty()) what = if (what == "Другое") t else "$what: $t"
    return what
}

internal fun svcTag(o: JSONObject): String? = when (o.optString("service")) {
    "delivery" -> "📦 Доставка"
    "buy" -> "🛒 Купить и привезти"
    else -> null
}

/**
 * Forces a single line and lets the text shrink to 11sp. Failures from auto-sizing are ignored.
 */
internal fun fitText(b: TextView, maxSp: Float) {
    b.maxLines = 1
    b.isSingleLine = true
    val min = 11
    // The upper size is never below 12sp: maxSp 10.5 truncates to 10 and is raised to 12.
    val max = maxSp.toInt().coerceAtLeast(12)
    try {
        b.setAutoSizeTextTypeUniformWithConfiguration(min, max, 1, android.util.TypedValue.COMPLEX_UNIT_SP)
    } catch (_: Exception) {
        // автоподбор размера не удался — текст остаётся как есть
    }
}

/**
 * Recurses through all children. Only buttons with a width other than WRAP_CONTENT and a positive
 * pixel height are fitted.
 */
internal fun fitButtons(v: View) {
    if (v is Button) {
        val wrap = v.layoutParams?.width == ViewGroup.LayoutParams.WRAP_CONTENT
        if (!wrap && (v.layoutParams?.height ?: 0) > 0) {
            // The current size in pixels divided by scaledDensity gives the size in sp as the cap:
            // 48px at 3.0 gives 16sp.
            fitText(v, v.textSize / v.resources.displayMetrics.scaledDensity)
        }
    }
    if (v is ViewGroup) for (i in 0 until v.childCount) fitButtons(v.getChildAt(i))
}
