/*
 * Builds the Android view card for one taxi preorder from server JSON. An available order gets a
 * take button, and the driver's own order gets the passenger, a reminder timeline and go or
 * release buttons. The time helpers parse ISO-8601 instants and format them in the device time
 * zone with Russian month and weekday names. build stacks a header strip, then time and price,
 * chips, route rows and the comment, and then branches on mine; every click is handed to the
 * caller's Actions. take() posts to the server and stores the response in Store.state, which
 * zonePill later reads for zone colours.
 */
package ru.syrelio.driver

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Карточка предзаказа: доступный (кнопка «Взять») или свой
 * (пассажир со звонком, лог брони, выезд/возврат в эфир).
 */
object PreCard {
    /**
     * Used for weekday and month names and for the distance chip, where "%.1f км" with this locale
     * prints 3.5 as "3,5 км".
     */
    private val ruLocale = Locale("ru")

    /**
     * Callbacks fired by the card's clicks; the card makes no network call itself. take is wired
     * only on available cards without a conflict, go only when canGo is true, release on every own
     * card, and call only when a phone is present.
     */
    interface Actions {
        fun take(o: JSONObject)                  // «Взять предзаказ»
        fun go(o: JSONObject)                    // «Выехал к пассажиру» (только «можно выезжать»)
        fun release(o: JSONObject, late: Boolean) // «Не смогу — вернуть в эфир»; late — срыв
        fun call(phone: String)                  // звонок пассажиру (📞)
    }

    /**
     * Returns 0 for null or unparsable input, and callers rely on that: 0 never passes late > now
     * or late in 1..now, and leftText turns it into "сейчас".
     */
    fun ms(iso: String?): Long = try { Instant.parse(iso).toEpochMilli() } catch (e: Exception) { 0L }
    /**
     * Renders the instant in the device zone; null or a string Instant.parse rejects gives an
     * empty string.
     */
    fun hm(iso: String?): String = try {
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(iso))
    } catch (e: Exception) { "" }

    /** Время HH:mm из миллисекунд, по локальному часовому поясу. */
    private fun hmMs(t: Long): String =
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(t))

    /** Заголовок дня в полосе напоминания: «Сегодня, Вс, 5 июл» / «Завтра, …», иначе «Вс, 12 июл». */
    fun dayTitle(iso: String?): String {
        // The return inside catch makes an unparsable or null time produce an empty title.
        val d = try { Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate() } catch (e: Exception) { return "" }
        // LocalDate.now() also uses the system default zone, so it is compared with d on the same
        // calendar.
        val today = LocalDate.now()
        val s = DateTimeFormatter.ofPattern("EE, d MMM", ruLocale).format(d)
        // when compares the dates by equality, so only today and tomorrow get a prefix; past dates
        // and later dates show the bare weekday and date.
        return when (d) {
            today -> "Сегодня, $s"
            today.plusDays(1) -> "Завтра, $s"
            else -> s
        }
    }

    /** Дата и время: «9 июл, 11:55»; если строку не разобрать — она сама. */
    fun dayTime(iso: String): String = try {
        // On a parse failure the raw input string is returned instead of an empty one.
        DateTimeFormatter.ofPattern("d MMM, HH:mm", ruLocale).withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    } catch (e: Exception) { iso }

    /** Сколько до назначенного времени: «через NN мин» / «через N ч MM мин» / «сейчас». */
    fun leftText(iso: String?): String {
        // Integer division truncates, so 59 seconds ahead gives 0, which counts as "сейчас". A
        // time in the past or an unparsed one gives a negative value and the same text.
        val diff = ((ms(iso) - System.currentTimeMillis()) / 60000L).toInt()
        if (diff <= 0) return "сейчас"
        // Examples: 45 gives "через 45 мин", 125 gives "через 2 ч 5 мин", and 120 gives "через 2
        // ч" because a zero minute part is dropped.
        return if (diff < 60) "через $diff мин" else "через ${diff / 60} ч${if (diff % 60 > 0) " ${diff % 60} мин" else ""}"
    }

    /** Берёт предзаказ на сервере: ошибка — тостом, успех — новое состояние в Store и тост с днём и временем. */
    fun take(act: Activity, o: JSONObject, done: (Boolean) -> Unit) {
        // A null res means failure; err is shown if present, otherwise the generic "Ошибка". done
        // tells the caller the outcome.
        Api.call(act, "POST", "/api/driver/preorders/${o.optLong("id")}/take") { res, err ->
            if (res == null) { Toast.makeText(act, err ?: "Ошибка", Toast.LENGTH_LONG).show(); done(false) }
            else {
                // The whole server response replaces the shared state; zone colours and other
                // readers of Store see it next.
                Store.setState(res)
                // The day and time in the toast come from the local order JSON, not from the
                // response. The day is lowercased because it sits mid-sentence.
                val day = dayTitle(o.optString("scheduledAt")).lowercase()
                Toast.makeText(act, "Предзаказ ваш: $day, ${hm(o.optString("scheduledAt"))}. Напомним за час.",
                    Toast.LENGTH_LONG).show()
                done(true)
            }
        }
    }

    /**
     * Строит полную карточку предзаказа.
     * @param mine true — «мой предзаказ» (пассажир, лог брони, действия водителя); false — доступный.
     * @param p настройки; из них берётся goMin (по умолчанию 15).
     */
    fun build(ctx: Context, o: JSONObject, mine: Boolean, p: JSONObject?, a: Actions): LinearLayout {
        // Converts dp to pixels by truncation: 14 dp at density 2.75 is 38.5, which becomes 38 px.
        val dp: (Int) -> Int = { v -> (v * ctx.resources.displayMetrics.density).toInt() }
        val col: (Int) -> Int = { id -> ctx.getColor(id) }
        val at = o.optString("scheduledAt")

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Only own orders get a 2 dp accent border, with the same 20 dp radius.
            background = rounded(dp, col(R.color.surface), 20, if (mine) 2 else 0, col(R.color.accent))
            clipToOutline = true
        }

        // --- полоса напоминания ---
        val strip = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(col(if (mine) R.color.warn_bg else R.color.pre_bg))
                val r = dp(if (mine) 18 else 20).toFloat()
                // The eight values are x/y radius pairs for the corners top-left, top-right,
                // bottom-right and bottom-left, so only the top is rounded to follow the card. Own
                // cards use 18 because the card's 2 dp border takes up the edge.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
            setPadding(dp(14), dp(8), dp(14), dp(8))
        }
        val stripColor = if (mine) R.color.warn_text else R.color.pre_text
        // Zero width with weight 1 lets the day title fill the free space, which pushes the
        // time-left text to the right edge.
        strip.addView(tv(ctx, col, "🗓 ${dayTitle(at)}", 13.5f, stripColor, true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        strip.addView(tv(ctx, col, leftText(at), 13.5f, stripColor, true))
        card.addView(strip, wlp(dp))

        // The card holds only the strip and this padded column; everything below is added to
        // inner.
        val inner = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(14)) }
        card.addView(inner, wlp(dp))

        // --- время + цена ---
        inner.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
            addView(tv(ctx, col, hm(at), 32f, R.color.text, true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // isNull is true both for a missing key and for JSON null, and either case shows the
            // tariff label instead of a price.
            addView(tv(ctx, col, if (o.isNull("price")) "По тарифу" else rub(o.opt("price")), 28f, R.color.text, true))
        })

        val stops = o.optJSONArray("stops"); val nStops = stops?.length() ?: 0
        val rating = o.optJSONObject("clientRating")
        // Each entry is either a chip label or null, and filterNotNull keeps the listed order. The
        // passenger rating chip appears only on available cards, because own cards show it next to
        // the name.
        listOf(
            o.dbl("distanceKm")?.let { "%.1f км".format(ruLocale, it) },
            payShort(o),
            if (o.optDouble("nightPct", 0.0) > 0) "🌙 ночной" else null,
            if (o.optBoolean("intercity")) "межгород" else null,
            if (nStops > 0) "заездов: $nStops" else null,
            if (o.optBoolean("child")) "👶 ребёнок" else null,
            if (o.optBoolean("pet")) "🐾 животное" else null,
            if (o.optBoolean("luggage")) "🧳 багаж" else null,
            if (!mine && rating != null) "★ ${rating.optDouble("avg")} пассажир" else null
        ).filterNotNull().let { chips ->
            val flow = FlowRow(ctx, dp(6))
            // Each chip is a bold small label on a rounded surface2 background with 9 by 4 dp
            // padding.
            chips.forEach { t ->
                flow.addView(tv(ctx, col, t, 12.5f, R.color.text, true).apply {
                    background = rounded(dp, col(R.color.surface2), 10); setPadding(dp(9), dp(4), dp(9), dp(4))
                })
            }
            inner.addView(flow, wlp(dp, 6))
        }

        // --- маршрут: А(+подъезд+плашка зоны) → остановки → Б ---
        val fromEnt = o.str("fromEntrance")?.let { if (it == "нет") "без подъезда" else "подъезд $it" }
        addr(ctx, dp, inner, col, "А", o.str("fromAddr"), fromEnt, o.optJSONObject("fromZone"), true)
        // Stops are numbered from 1 and drawn with the A style. The !! cannot throw because the
        // range is empty when stops is null.
        for (si in 0 until nStops)
            addr(ctx, dp, inner, col, (si + 1).toString(), stops!!.getJSONObject(si).str("addr"), "заезд по пути", null, true)
        val toEnt = o.str("toEntrance")?.let { if (it == "нет") null else "подъезд $it" }
        // isA = false gives B the accent circle; its zone pill comes from toZone.
        addr(ctx, dp, inner, col, "Б", o.str("toAddr"), toEnt, o.optJSONObject("toZone"), false)

        o.str("comment")?.let {
            inner.addView(tv(ctx, col, "💬 «$it»", 13.5f, R.color.muted, false), wlp(dp, 10))
        }

        // --- действия: свободный — «Взять», мой — выезд/отмена ---
        if (!mine) {
            // A conflict dims the whole card, and the message takes the place of the take button,
            // so such an order cannot be taken from here.
            val conflict = o.str("conflict")
            if (conflict != null) {
                card.alpha = 0.6f
                inner.addView(tv(ctx, col, "⛔ $conflict", 13.5f, R.color.muted, true).apply {
                    background = rounded(dp, col(R.color.surface2), 12); setPadding(dp(12), dp(10), dp(12), dp(10))
                }, wlp(dp, 12))
            } else {
                inner.addView(bigButton(ctx, "Взять предзаказ", true, dp) { a.take(o) },
                    LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply { topMargin = dp(12) })
                // Shown only under the take button, never on conflicting cards.
                if (o.optBoolean("priorityOnly")) inner.addView(tv(ctx, col,
                    "👑 Для вас первые минуты — потом увидят все", 12.5f, R.color.muted, false)
                    .apply { gravity = Gravity.CENTER }, wlp(dp, 6))
            }
            // Available cards end here; the passenger block, the timeline and the driver actions
            // below are built only for own orders.
            return card
        }

        // --- «мой предзаказ»: пассажир + звонок, лог брони, действия водителя ---
        val phone = o.str("clientPhone")
        inner.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = rounded(dp, col(R.color.surface2), 14); setPadding(dp(10), dp(9), dp(10), dp(9))
            // The avatar letter is the first character of the name, uppercased; with no name it
            // comes from "Пассажир".
            val name = o.str("clientName") ?: "Пассажир"
            addView(tv(ctx, col, name.take(1).uppercase(), 16f, R.color.ink, true).apply {
                gravity = Gravity.CENTER
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(col(R.color.accent)) }
            }, LinearLayout.LayoutParams(dp(38), dp(38)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, dp(8), 0)
                // On own cards the rating is appended to the name instead of appearing as a chip.
                addView(tv(ctx, col, name + (rating?.let { " · ★ ${it.optDouble("avg")}" } ?: ""), 15f, R.color.text, true))
                if (phone != null) addView(tv(ctx, col, phone, 13f, R.color.muted, false))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The round call button exists only when a phone is known, and it passes that same
            // string to Actions.call.
            if (phone != null) addView(tv(ctx, col, "\uD83D\uDCDE", 18f, R.color.text, false).apply {
                gravity = Gravity.CENTER
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(col(R.color.surface)); setStroke(dp(1), col(R.color.line)) }
                isClickable = true; contentDescription = "Позвонить пассажиру"
                setOnClickListener { a.call(phone) }
            }, LinearLayout.LayoutParams(dp(40), dp(40)))
        }, wlp(dp, 12))

        // --- лог брони (точки лога + время + фраза) ---
        val t = ms(at); val now = System.currentTimeMillis()
        // goMin defaults to 15 both when p is null and when p lacks the key.
        val goMin = p?.optInt("goMin", 15) ?: 15
        val late = ms(o.str("lateAt"))
        // For a scheduled time of 12:00 with goMin 15, the steps are 11:00, 11:30 and 11:45. The
        // lateAt step is added only while it lies in the future and always comes first, whatever
        // its time.
        val steps = listOfNotNull(
            if (late > now) Pair(late, "после — отказ считается срывом") else null,
            Pair(t - 60 * 60000L, "напомним, появится «Выехал»"),
            Pair(t - 30 * 60000L, "напомним: пора выезжать"),
            Pair(t - goMin * 60000L, "не выехали — заказ уйдёт другим")
        )
        val tl = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(4), 0, 0, 0) }
        // Picks the first future step in list order for the accent dot; -1 when every step has
        // passed, so no dot is highlighted.
        val nextIdx = steps.indexOfFirst { it.first > now }
        steps.forEachIndexed { i, (time, what) ->
            val past = time <= now
            tl.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // Steps whose time has already come are faded to 45% opacity.
                setPadding(0, dp(3), 0, dp(3)); if (past) alpha = 0.45f
                addView(View(ctx).apply { background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(col(if (i == nextIdx) R.color.accent else R.color.line)) } },
                    LinearLayout.LayoutParams(dp(10), dp(10)))
                addView(tv(ctx, col, hmMs(time), 13.5f, R.color.text, true).apply {
                    // The minimum width keeps the phrases aligned in one column whatever the width
                    // of the digits.
                    setPadding(dp(10), 0, dp(8), 0); minWidth = dp(58) })
                addView(tv(ctx, col, what, 13.5f, R.color.muted, false),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
        inner.addView(tl, wlp(dp, 12))

        // --- «можно выезжать» ---
        val lateNow = late in 1..now
        // canGo is decided by the server, not by the timeline times computed here.
        if (o.optBoolean("canGo")) {
            // Stripping "через " turns "через 25 мин" into "до подачи 25 мин."; a past time gives
            // "до подачи сейчас.".
            inner.addView(tv(ctx, col, "Пора выезжать: до подачи ${leftText(at).removePrefix("через ")}.",
                14f, R.color.warn_text, true).apply { background = rounded(dp, col(R.color.warn_bg), 12); setPadding(dp(12), dp(10), dp(12), dp(10)) }, wlp(dp, 12))
            inner.addView(bigButton(ctx, "Выехал к пассажиру", true, dp) { a.go(o) },
                LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(10) })
        }

        // --- возврат в эфир (после lateAt — срыв) ---
        inner.addView(bigButton(ctx, if (lateNow) "Не смогу — вернуть в эфир (срыв)" else "Не смогу — вернуть в эфир", false, dp) { a.release(o, lateNow) }
            .apply { setTextColor(col(R.color.danger)); textSize = 14.5f },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(46)).apply { topMargin = dp(10) })
        // The release button is added unconditionally, so every own card ends with it.
        return card
    }

    /**
     * color is a resource id resolved through col, not a ready colour value.
     */
    private fun tv(ctx: Context, col: (Int) -> Int, t: String, size: Float, color: Int, bold: Boolean) =
        TextView(ctx).apply { text = t; textSize = size; setTextColor(col(color)); if (bold) typeface = Typeface.DEFAULT_BOLD }

    /**
     * The stroke colour sc is used only when stroke is positive; with the default 0 there is no
     * border.
     */
    private fun rounded(dp: (Int) -> Int, c: Int, r: Int, stroke: Int = 0, sc: Int = 0) =
        GradientDrawable().apply { setColor(c); cornerRadius = dp(r).toFloat(); if (stroke > 0) setStroke(dp(stroke), sc) }

    /**
     * Full width, height wrapping the content, and the top margin given in dp.
     */
    private fun wlp(dp: (Int) -> Int, top: Int = 0) =
        LinearLayout.LayoutParams(MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }

    /** Строка адреса маршрута: кружок-буква, адрес, подъезд/заезд, плашка зоны. */
    private fun addr(ctx: Context, dp: (Int) -> Int, inner: LinearLayout, col: (Int) -> Int,
                     letter: String, a: String?, sub: String?, zone: JSONObject?, isA: Boolean) {
        // A null address drops the whole row, including its entrance line and zone pill.
        if (a == null) return
        inner.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            // A and the stops get a text-coloured circle with a bg-coloured letter; B gets an
            // accent circle with an ink letter.
            addView(tv(ctx, col, letter, 12f, if (isA) R.color.bg else R.color.ink, true).apply {
                gravity = Gravity.CENTER
                background = rounded(dp, col(if (isA) R.color.text else R.color.accent), 11)
            }, LinearLayout.LayoutParams(dp(22), dp(22)).apply { topMargin = dp(1) })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, dp(8), 0)
                addView(tv(ctx, col, a, 15.5f, R.color.text, true))
                if (sub != null) addView(tv(ctx, col, sub, 13f, R.color.muted, false))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (zone != null) addView(zonePill(ctx, zone, dp),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(1) })
        }, wlp(dp, 10))
    }

    private fun bigButton(ctx: Context, label: String, primary: Boolean, dp: (Int) -> Int, onClick: () -> Unit) =
        Button(ctx).apply {
            // Keeps the label's case and drops the default pressed-state elevation animation.
            text = label; isAllCaps = false; stateListAnimator = null
            setBackgroundResource(if (primary) R.drawable.bg_btn_primary else R.drawable.bg_btn_outline)
            setTextColor(ctx.getColor(if (primary) R.color.ink else R.color.text))
            textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            setOnClickListener { onClick() }
        }

    /** Плашка зоны: цвет — из самой зоны или из списка зон в Store, иначе #F7C948. */
    private fun zonePill(ctx: Context, z: JSONObject, dp: (Int) -> Int): TextView {
        val name = z.optString("name")
        // An explicit colour on the zone wins. Otherwise the first zone in Store.state with the
        // same name is used, and if neither exists the fixed yellow hex applies.
        val hex = z.str("color") ?: run {
            val list: JSONArray? = Store.state?.optJSONObject("zones")?.optJSONArray("list")
            list?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { it.optString("name") == name }?.str("color") } ?: "#F7C948"
        }
        // parseColor throws on a malformed string, and in that case the theme accent is used.
        val c = try { Color.parseColor(hex) } catch (e: Exception) { ctx.getColor(R.color.accent) }
        return TextView(ctx).apply {
            text = name; textSize = 12f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(ctx.getColor(R.color.text))
            background = GradientDrawable().apply {
                // The alpha byte is replaced, giving a fill at 0x33 (about 20%) and a border at
                // 0x99 (about 60%): #F7C948 becomes 0x33F7C948 and 0x99F7C948. 0x99000000 exceeds
                // Int, hence toInt().
                setColor((c and 0xFFFFFF) or 0x33000000); cornerRadius = dp(8).toFloat()
                setStroke(dp(1), (c and 0xFFFFFF) or 0x99000000.toInt())
            }
            setPadding(dp(8), dp(3), dp(8), dp(3))
        }
    }
}
