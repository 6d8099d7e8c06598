/*
 * Runs the driver's no-commission shift screen. It loads shift data with a GET, then shows one of
 * three views: the active shift, a notice that shifts are unavailable, or tariff cards the driver
 * can pick from. Buying goes through a confirmation dialog that checks the balance before it
 * POSTs. On success the response replaces Store.state and the screen closes. In ended mode the
 * screen instead reads a finished-shift summary from Store.state, and it marks that summary as
 * seen before it reloads or closes.
 */
package ru.syrelio.driver

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/** Смены без комиссии: выбор тарифа, покупка с баланса и итоги прошлой смены. */
class PassActivity : ScreenActivity() {

    /**
     * Last successful GET response, read by render, priceOf and confirm. It is null until the
     * first load succeeds, and those methods return early while it is null.
     */
    private var data: JSONObject? = null
    /**
     * Hours of the highlighted tariff, 12 by default. The field outlives reloads, so a tapped
     * choice survives a refresh as long as the server still offers it.
     */
    private var selected = 12
    /**
     * Blocks a second purchase POST while one is in flight. The callback clears it on both success
     * and failure.
     */
    private var busy = false
    /**
     * Set from the launch intent, and cleared when there is no summary to show or after the
     * summary is marked seen.
     */
    private var endedMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        endedMode = intent.getBooleanExtra(EXTRA_ENDED, false)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back from WalletActivity after a top-up fetches the
        // balance again.
        if (endedMode) renderEnded() else load()
    }

    private fun load() {
        Api.call(this, "GET", "/api/driver/pass") { res, err ->
            if (res == null) { showError("Смены", err) { load() }; return@call }
            data = res
            val opts = res.optJSONArray("options")
            // If the server offers no tariff with the current hours, the last option wins. For
            // example, options of 8 and 10 hours with selected 12 give selected 10. A missing or
            // empty array leaves selected unchanged.
            if (opts != null && opts.length() > 0 && (0 until opts.length()).none {
                    opts.getJSONObject(it).optInt("hours") == selected }) {
                selected = opts.getJSONObject(opts.length() - 1).optInt("hours")
            }
            render()
        }
    }

    // ── Смена активна / не куплена ─────────────────────────────────
    private fun render() {
        // Rebuilds the whole screen from the cached response. clear() drops the old views, so
        // every tariff tap calls this again.
        val r = data ?: return
        clear()
        topBar("Смены")
        val pct = r.optInt("commissionPct")

        val act = r.optJSONObject("active")
        // An active shift takes precedence. It shows only the end time and the zone, with no
        // purchase bar.
        if (act != null) {
            val c = card()
            c.background = round(R.color.ok_bg)
            c.addView(text("🕒 Смена ${act.optInt("hours")} ч · до ${hm(str(act, "endsAt"))}",
                18f, R.color.text, true))
            c.addView(text("Заказы в зоне смены — без комиссии. Новую смену можно купить, " +
                "когда закончится эта.", 14f, R.color.muted, false)
                .also { it.setPadding(0, dp(4), 0, 0) })

            zoneNote(r)
            return
        }

        // When "on" is false, only the commission rate is shown, with no zone note or buy button.
        if (!r.optBoolean("on")) {
            val c = card()
            c.addView(text("Сейчас смены недоступны", 18f, R.color.text, true))
            c.addView(text("Вы работаете с комиссией $pct% с каждого заказа.",
                14f, R.color.muted, false).also { it.setPadding(0, dp(4), 0, 0) })
            return
        }

        // ── Смены доступны ─────────────────────────────────────────
        val head = card()
        head.addView(text("Сейчас вы работаете", 13.5f, R.color.muted, false))
        head.addView(text("С комиссией $pct% с каждого заказа", 17f, R.color.text, true)
            .also { it.setPadding(0, dp(2), 0, 0) })
        head.addView(text("Купите смену — и комиссии не будет до её конца",
            13.5f, R.color.muted, false).also { it.setPadding(0, dp(4), 0, 0) })

        // Тарифы — карточки с ценой, выбранная выделена
        val opts = r.optJSONArray("options")
        if (opts != null) for (i in 0 until opts.length()) {
            val o = opts.getJSONObject(i)
            val h = o.optInt("hours")
            val sel = h == selected
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(14))
                background = GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat()
                    setStroke(dp(if (sel) 2 else 1), getColor(if (sel) R.color.accent else R.color.line))
                    if (sel) setColor(getColor(R.color.warn_bg))
                }
                isClickable = true
                // A tap changes selected and redraws everything, so the highlight, the stroke and
                // the price on the buy button all follow the choice.
                setOnClickListener { selected = h; render() }
            }
            val top = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            top.addView(text("$h часов", 18f, R.color.text, true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            top.addView(text(rub(o.opt("price")), 21f, if (sel) R.color.accent_text else R.color.text, true))
            row.addView(top)
            // breakEven is the trip count from which the shift beats commission. tripsFrom gives
            // the word form that follows "с N".
            row.addView(text("Выгоднее комиссии с ${o.optInt("breakEven")} " +
                tripsFrom(o.optInt("breakEven")), 14f, R.color.muted, false)
                .also { it.setPadding(0, dp(4), 0, 0) })
            box.addView(row, lp(ViewGroup.LayoutParams.WRAP_CONTENT, 10))
        }

        // Вчерашний день: сколько стоила бы смена против комиссии
        val y = r.optJSONObject("yesterday")
        if (y != null) {
            val c = card()
            c.background = round(R.color.warn_bg)
            // The sign picks the message. For passPrice 1500 and commission 1200, diff is 300 and
            // the text says the shift would have cost 300 more. For diff 0 or below, the text
            // shows the saving as -diff.
            val diff = y.optLong("passPrice") - y.optLong("commission")
            val verdict = if (diff > 0) "Смена ${y.optInt("passHours")} ч обошлась бы на ${rub(diff)} дороже."
            else "Со сменой ${y.optInt("passHours")} ч вы бы сэкономили ${rub(-diff)}."
            c.addView(text("💡 Вчера у вас было ${y.optInt("trips")} " + trips(y.optInt("trips")) +
                " — комиссия ${rub(y.opt("commission"))}. $verdict",
                14f, R.color.warn_text, false))
        }

        // Зона действия
        zoneNote(r)

        // Низ — кнопка покупки
        val bar = bottomBar()
        // priceOf returns 0 when no option matches the selected hours.
        val price = priceOf(selected)
        val free = r.optInt("free")
        // A positive count of free shifts replaces the balance line, and the button offers the
        // selected shift for free.
        if (free > 0) {
            bar.addView(text("🏆 Бесплатных смен (приз «Водитель месяца»): $free",
                14f, R.color.accent_text, true).also { it.gravity = android.view.Gravity.CENTER })
            bar.addView(button("Взять смену $selected ч бесплатно", true) { confirm() },
                lp(54, 8))
        } else {
            bar.addView(text("Баланс: ${rub(r.opt("balance"))}", 14f, R.color.muted, false)
                .also { it.gravity = android.view.Gravity.CENTER })
            bar.addView(button("Купить смену $selected ч — ${rub(price)}", true) { confirm() },
                lp(54, 8))
        }
    }

    /**
     * «Где действует смена»: город водителя (z.city), радиус от центра (z.radiusKm),
     * если он задан, и исключения из z.exclude, где работа идёт с обычной комиссией.
     */
    private fun zoneNote(r: JSONObject) {
        // Without a zone object nothing is added.
        val z = r.optJSONObject("zone") ?: return
        val ex = z.optJSONArray("exclude")
        val excluded = if (ex == null) emptyList() else (0 until ex.length()).map { ex.getString(it) }
        // A missing radius counts as 0, which means the city name alone.
        val km = z.optDouble("radiusKm", 0.0)

        val c = card()
        c.addView(text("Где действует смена", 15f, R.color.text, true))

        // Город, а при заданном радиусе — ещё и окрестность вокруг центра.
        var zonePart = "Город"
        // With radiusKm 15.5 and a city, this reads "<city> и всё в пределах 15.5 км от центра". A
        // missing city falls back to "Город" in both branches.
        if (km > 0) {
            val city = str(z, "city") ?: "Город"
            zonePart = "$city и всё в пределах ${fmtKm(km)} км от центра"
        } else {
            zonePart = str(z, "city") ?: "Город"
        }

        // Исключения — отдельной фразой
        val exPart = if (excluded.isNotEmpty())
            " Поездки в ${excluded.joinToString(" и ")} и оттуда — с обычной комиссией."
        else ""

        // The exclusion sentence, when present, follows the zone part directly after its period.
        c.addView(text("$zonePart.$exPart Межгород дальше — тоже с комиссией. " +
                "Такой заказ отмечен в предложении.",
            14f, R.color.muted, false)
            .also { it.setPadding(0, dp(4), 0, 0) })
    }

    /** Цена тарифа на h часов по текущему ответу сервера. */
    private fun priceOf(h: Int): Long {
        // Gives 0 when there is no data yet or no option has exactly these hours.
        val opts = data?.optJSONArray("options") ?: return 0
        for (i in 0 until opts.length())
            if (opts.getJSONObject(i).optInt("hours") == h) return opts.getJSONObject(i).optLong("price")
        return 0
    }

    private fun confirm() {
        val r = data ?: return
        val full = priceOf(selected)
        // Any positive count of free shifts makes the charge 0, but the full tariff price is still
        // kept in full for buy.
        val free = r.optInt("free") > 0
        val price = if (free) 0L else full
        val balance = r.optLong("balance")
        // With balance 300 and price 1000, the dialog asks for a 700 top-up, and its positive
        // button opens WalletActivity.
        if (balance < price) {
            AlertDialog.Builder(this)
                .setTitle("Не хватает на балансе")
                .setMessage("На балансе ${rub(balance)}, смена стоит ${rub(price)}. " +
                    "Пополните баланс на ${rub(price - balance)}.")
                .setPositiveButton("Пополнить") {
                    _, _ -> startActivity(Intent(this, WalletActivity::class.java)) }
                .setNegativeButton("Закрыть", null).show()
            return
        }
        val now = Instant.now()
        // The end time is computed on the device, e.g. 12 hours gives now plus 43200 s. It is only
        // a preview; the toast after purchase uses the server's endsAt.
        val end = now.plusSeconds(selected * 3600L)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(6), dp(22), 0)
        }
        // Adds a label/value row. The label takes the leftover width through weight 1, which
        // pushes the value to the right.
        fun lineR(k: String, v: String, bold: Boolean = false) {
            body.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(6), 0, dp(6))
                addView(text(k, 15f, R.color.muted, false),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(text(v, 15f, R.color.text, bold))
            })
        }
        lineR("Начнётся", "сейчас, ${hm(Instant.now().toString())}")
        lineR("Закончится", "${dayWord(end)} в ${hm(end.toString())}")
        lineR("Спишем с баланса", if (free) "0 ₽ — бесплатная смена" else rub(price), true)
        // For a free shift the price is 0, so the remaining balance equals the current one.
        lineR("Останется", rub(balance - price))
        body.addView(text("Все заказы в зоне смены — без комиссии, включая предзаказы " +
            "и оплату картой. Заказ, принятый до конца смены, тоже идёт по смене.",
            13.5f, R.color.muted, false).also { it.setPadding(0, dp(10), 0, 0) })
        body.addView(text("Отменить смену после покупки нельзя.", 14.5f, R.color.danger, true)
            .also { it.setPadding(0, dp(10), 0, dp(4)) })

        // The positive button passes full, not the charged price, so the POST carries the tariff
        // price even for a free shift.
        AlertDialog.Builder(this)
            .setTitle(if (free) "Взять бесплатную смену на $selected часов?" else "Купить смену на $selected часов?")
            .setView(body)
            .setPositiveButton(if (free) "Взять бесплатно" else "Купить за ${rub(price)}") { _, _ -> buy(full) }
            .setNegativeButton("Остаться на комиссии", null)
            .show()
    }

    private fun buy(price: Long) {
        // The flag is set before the request so that a repeated dialog tap returns immediately.
        if (busy) return; busy = true
        Api.call(this, "POST", "/api/driver/pass/buy", JSONObject().put("hours", selected).put("price", price)) { res, err ->
            busy = false
            // On failure, reloading refreshes the balance and the options before the driver tries
            // again.
            if (res == null) { toast(err); load(); return@call }
            // The purchase response becomes the shared app state. The toast reads the new end time
            // from its pass.active.
            Store.setState(res)
            val act = res.optJSONObject("pass")?.optJSONObject("active")
            toast("Смена началась — до ${hm(act?.let { str(it, "endsAt") })}")
            finish()
        }
    }

    // ── Итоги прошлой смены ────────────────────────────────────────
    private fun renderEnded() {
        // The summary comes from the cached Store.state, not from a request. If it is absent, the
        // screen falls back to normal mode and loads.
        val e = Store.state?.optJSONObject("pass")?.optJSONObject("ended")
        if (e == null) { endedMode = false; load(); return }
        clear()
        box.addView(text("🏁", 44f, R.color.text, false).also { it.gravity = android.view.Gravity.CENTER },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, 24))
        box.addView(text("Смена закончилась", 22f, R.color.text, true)
            .also { it.gravity = android.view.Gravity.CENTER },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, 4))
        box.addView(text("${hm(str(e, "startedAt"))} — ${hm(str(e, "endsAt"))}",
            14f, R.color.muted, false).also { it.gravity = android.view.Gravity.CENTER },
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, 2))

        val c = card(top = 18)
        fun rr(k: String, v: String, bold: Boolean = false) {
            c.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(7), 0, dp(7))
                addView(text(k, 15.5f, R.color.muted, false),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(text(v, 15.5f, R.color.text, bold))
            })
        }
        rr("Поездок по смене", "${e.optInt("trips")}", true)
        rr("Заработали", rub(e.opt("earned")), true)
        rr("Смена стоила", rub(e.opt("price")))
        rr("С комиссией отдали бы", rub(e.opt("wouldPay")))
        // This row appears only when some trips fell outside the shift zone.
        if (e.optInt("outsideTrips") > 0)
            rr("Вне зоны смены (с комиссией)", "${e.optInt("outsideTrips")} · ${rub(e.opt("outsideCommission"))}")

        // The sign chooses the wording and colour, and the absolute value is shown. For example,
        // -200 displays 200 under "commission would have been cheaper by".
        val benefit = e.optLong("benefit")
        val res = card().apply { background = round(if (benefit >= 0) R.color.ok_bg else R.color.surface)
            gravity = android.view.Gravity.CENTER_HORIZONTAL }
        res.addView(text(if (benefit >= 0) "Смена сэкономила вам" else "В этот раз комиссия вышла бы дешевле на",
            14.5f, R.color.muted, false).also { it.gravity = android.view.Gravity.CENTER })
        res.addView(text(rub(kotlin.math.abs(benefit)), 34f,
            if (benefit >= 0) R.color.ok else R.color.text, true)
            .also { it.gravity = android.view.Gravity.CENTER })

        val bar = bottomBar()
        // Both buttons mark the summary as seen first. Then either the purchase view loads or the
        // screen closes.
        bar.addView(button("Купить новую смену", true) { seen(e.optLong("id")) { endedMode = false; load() } },
            lp(54, 0))
        bar.addView(button("Работать с комиссией", false) { seen(e.optLong("id")) { finish() } },
            lp(50, 8))
    }

    private fun seen(id: Long, then: () -> Unit) {
        // The result and error are ignored. The local "ended" entry is removed and then runs in
        // every case, so the summary is hidden locally even if the POST fails.
        Api.call(this, "POST", "/api/driver/pass/$id/seen", JSONObject()) { _, _ ->
            Store.state?.optJSONObject("pass")?.remove("ended"); then() }
    }

    /**
     * Filled background with 16 dp rounded corners, used for the tinted cards.
     */
    private fun round(color: Int) = GradientDrawable().apply {
        setColor(getColor(color)); cornerRadius = dp(16).toFloat()
    }

    companion object {
        const val EXTRA_ENDED = "ended"
        private val HM = DateTimeFormatter.ofPattern("HH:mm")
        /**
         * Parses an ISO-8601 instant and formats it as HH:mm in the device time zone. Null or
         * unparsable input makes Instant.parse throw, which yields an empty string.
         */
        fun hm(iso: String?): String = try {
            HM.format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
        } catch (_: Exception) { "" }

        fun dayWord(t: Instant): String {
            // Compares calendar dates in the device zone: today, tomorrow, otherwise day.month
            // such as "3.07".
            val d = t.atZone(ZoneId.systemDefault()).toLocalDate()
            val today = LocalDate.now()
            return when (d) {
                today -> "сегодня"
                today.plusDays(1) -> "завтра"
                else -> DateTimeFormatter.ofPattern("d.MM").format(d)
            }
        }

        fun trips(n: Int): String {
            // Russian noun form for a count. 21 ends in 1 and gives "поездка", 23 gives "поездки",
            // while 12 gives "поездок" because its last two digits are in 11..14.
            val lastDigit = n % 10; val lastTwo = n % 100
            return when {
                lastTwo in 11..14 -> "поездок"
                lastDigit == 1 -> "поездка"
                lastDigit in 2..4 -> "поездки"
                else -> "поездок"
            }
        }
        /** Форма слова после «с N»: «с 1 поездки», «с 5 поездок». */
        fun tripsFrom(n: Int): String = when {
            // After "с", 1 and 21 take "поездки" and 11 takes "поездок", as do all other counts.
            n % 10 == 1 && n % 100 != 11 -> "поездки"
            else -> "поездок"
        }

        /**
         * Whole values drop the fraction (5.0 gives "5"), others get one decimal. Locale.US keeps
         * the separator a dot, as in "2.5".
         */
        private fun fmtKm(v: Double): String =
            if (v == Math.floor(v)) v.toLong().toString()
            else String.format(Locale.US, "%.1f", v)

        /**
         * Строка о смене для меню: активная смена или предложение купить.
         * null, если смены нет и купить её нельзя.
         */
        fun menuLine(s: JSONObject?): String? {
            // An active shift wins over the purchase offer. With no pass object, or with shifts
            // off, the result is null.
            val p = s?.optJSONObject("pass") ?: return null
            val a = p.optJSONObject("active")
            if (a != null)
                return "Смена ${a.optInt("hours")} ч · до ${hm(str(a, "endsAt"))}"
            return if (p.optBoolean("on"))
                "Купить смену — работать без комиссии" else null
        }

        /**
         * The ended flag decides whether the screen opens on the summary or on the normal view.
         */
        fun open(ctx: Context, ended: Boolean = false) {
            ctx.startActivity(
                Intent(ctx, PassActivity::class.java).putExtra(EXTRA_ENDED, ended))
        }
    }
}
