/*
 * Shows the driver's preorders in two tabs: free ones to take, and the driver's own ones to start
 * or hand back. The data comes from the preorders object inside Store.state. Each render() clears
 * the screen and rebuilds the tab row, a strike or ban warning, and the current list. PreCard
 * builds the cards, and their button taps come back through actions. onResume registers a Store
 * listener, asks the server for fresh state and starts a 30-second redraw loop; onPause undoes
 * both, so nothing redraws while the screen is hidden.
 */
package ru.syrelio.driver

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Экран «Предзаказы»: две вкладки — Свободные (взять) и Мои (выехать, сдать).
 * Карточки рисует PreCard; здесь только вкладки, данные из state.preorders и
 * перерисовка списка раз в 30 с, пока экран на переднем плане.
 */
class PreordersActivity : ScreenActivity() {

    /**
     * Any value other than "free" falls into the else branch of render() and shows the own list.
     */
    private var tab: String = "free"   // free | mine
    /**
     * Blocks a second go request while one is in flight; the flag is cleared in the callback
     * before the result is checked, so a failed request also unlocks the action.
     */
    private var busy = false

    private val actions = object : PreCard.Actions {
        // On success the screen switches to the own tab and redraws.
        override fun take(o: JSONObject) = PreCard.take(this@PreordersActivity, o) { ok ->
            if (ok) { tab = "mine"; render() }   // взял — сразу во вкладку «Мои»
        }
        override fun go(o: JSONObject) {
            if (busy) return
            busy = true
            Api.call(this@PreordersActivity, "POST", "/api/driver/preorders/${o.optLong("id")}/go",
                cb = { res, err ->
                    busy = false
                    if (res == null) toast(err) else {
                        Store.setState(res)
                        toast("Заказ ваш — едем к пассажиру")
                        // After go succeeds the screen closes instead of redrawing.
                        finish()
                    }
                })
        }
        override fun release(o: JSONObject, late: Boolean) {
            // The late warning reads lateHours from the current state. The fallback 2 applies only
            // when there is no preorders object at all, because optInt on a present object without
            // the key returns 0.
            AlertDialog.Builder(this@PreordersActivity)
                .setTitle("Вернуть предзаказ в эфир?")
                .setMessage(if (late)
                    "До подачи меньше ${pre()?.optInt("lateHours") ?: 2} ч — это будет срыв. Несколько срывов за 30 дней — запрет на предзаказы."
                else "Предзаказ снова увидят другие водители.")
                .setPositiveButton("Вернуть") { _, _ ->
                    Api.call(this@PreordersActivity, "POST", "/api/driver/preorders/${o.optLong("id")}/release",
                        cb = { res, err ->
                            if (res == null) toast(err) else {
                                Store.setState(res)
                                render()
                            }
                        })
                }
                .setNegativeButton("Отмена", null)
                .show()
        }
        // ACTION_DIAL only opens the dialer with the number filled in; if starting it throws, the
        // number is shown as a toast instead.
        override fun call(phone: String) {
            try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
            catch (_: Exception) { toast(phone) }
        }
    }

    private val onState: () -> Unit = { render() }

    // пока экран открыт, перерисовываем список раз в 30 с
    private val tick = object : Runnable {
        // Each run schedules the next one with the same Runnable, so the chain keeps going until
        // onPause removes it.
        override fun run() { render(); main.postDelayed(this, 30_000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Callers can pass the boolean extra mine to open directly on the own tab; otherwise the
        // free tab is shown.
        if (intent.getBooleanExtra("mine", false)) tab = "mine"
    }

    override fun onResume() {
        super.onResume()
        Store.addListener(onState)
        // сразу запрашиваем свежее состояние
        Api.call(this, "GET", "/api/driver/state", cb = { res, _ ->
            if (res != null) Store.setState(res)
        })
        // Draws from whatever state is already cached; the GET above replaces Store.state when its
        // answer arrives.
        render()
        // The first timed redraw is 30 s away because render() has just run.
        main.postDelayed(tick, 30_000)
    }

    override fun onPause() {
        Store.removeListener(onState)
        // Removing tick here stops the loop; without it every resume would start another chain
        // next to the old one.
        main.removeCallbacks(tick)
        super.onPause()
    }

    private fun pre(): JSONObject? = Store.state?.optJSONObject("preorders")

    private fun render() {
        clear()
        topBar("Предзаказы")
        val p = pre()
        // With no preorders object, only a loading line is shown and no tabs.
        if (p == null) {
            box.addView(text("Загрузка… Если долго — обновите приложение и сервер.",
                15f, R.color.muted, false), lp(WRAP_CONTENT, 16))
            return
        }
        // Missing arrays become empty ones, so counts and loops see zero items.
        val free = p.optJSONArray("free") ?: JSONArray()
        val mine = p.optJSONArray("mine") ?: JSONArray()

        // переключатель вкладок: «Свободные · N» / «Мои · N»
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(button("Свободные · ${free.length()}", tab == "free") {
            tab = "free"; render()
        }.apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f) }, LinearLayout.LayoutParams(0, dp(46), 1f))
        row.addView(button("Мои · ${mine.length()}", tab == "mine") {
            tab = "mine"; render()
        }.apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f) }, LinearLayout.LayoutParams(0, dp(46), 1f).apply {
            marginStart = dp(8)
        })
        box.addView(row, lp(WRAP_CONTENT, 12))

        // предупреждение о срывах или запрете — перед списком
        when (val until = str(p, "banUntil")) {
            null -> {
                val strikes = p.optInt("strikes")
                if (strikes > 0) warnBox("Срывов за 30 дней: $strikes из ${p.optInt("strikesMax")}. " +
                        "При ${p.optInt("strikesMax")} — ${p.optInt("banDays")} дня без предзаказов.")
            }
            else -> warnBox("Брать предзаказы нельзя до ${PreCard.dayTime(until)}: " +
                    "${p.optInt("strikesMax")} срыва за 30 дней (поздний отказ или не выехали вовремя).")
        }

        if (tab == "free") {
            if (free.length() == 0)
                box.addView(text("Свободных предзаказов нет. Новые появятся здесь " +
                        "и в районах во вкладке «Заказы».", 15f, R.color.muted, false), lp(WRAP_CONTENT, 16))
            // A day header is added whenever the day differs from the previous item's. Items on
            // days A, A, B give headers A and B; A, B, A would give three headers.
            var lastDay = ""
            for (i in 0 until free.length()) {
                val o = free.getJSONObject(i)
                val day = PreCard.dayTitle(o.optString("scheduledAt"))
                if (day != lastDay) {
                    box.addView(text(day.uppercase(), 13f, R.color.muted, true)
                        .apply { setPadding(dp(4), 0, 0, 0) }, lp(WRAP_CONTENT, 16))
                    lastDay = day
                }
                box.addView(PreCard.build(this, o, mine = false, p = p, a = actions), lp(WRAP_CONTENT, 8))
            }
            // правила — внизу под списком, информация, а не предупреждение
            card(box, 14).apply {
                // The rules text uses the same server limits as the warnings: max, gapMin,
                // lateHours, strikesMax and banDays.
                addView(text("ℹ️ Можно держать до ${p.optInt("max")} предзаказов, между ними — не меньше " +
                        "${p.optInt("gapMin")} минут.\nОтказ позже чем за ${p.optInt("lateHours")} ч " +
                        "до подачи или «не выехал» — срыв. ${p.optInt("strikesMax")} срыва за 30 дней " +
                        "— ${p.optInt("banDays")} дня без предзаказов.",
                    13.5f, R.color.muted, false).apply { setLineSpacing(0f, 1.15f) })
            }
        } else {
            if (mine.length() == 0)
                box.addView(text("Вы пока не взяли ни одного предзаказа.",
                    15f, R.color.muted, false), lp(WRAP_CONTENT, 16))
            for (i in 0 until mine.length())
                box.addView(PreCard.build(this, mine.getJSONObject(i), mine = true, p = p, a = actions), lp(WRAP_CONTENT, 10))
        }
    }

    /**
     * Appends a bold text block with warning colours and 12 dp rounded corners after the current
     * content.
     */
    private fun warnBox(t: String) {
        box.addView(text(t, 14f, R.color.warn_text, true).apply {
            background = GradientDrawable().apply {
                setColor(getColor(R.color.warn_bg)); cornerRadius = dp(12).toFloat()
            }
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }, lp(WRAP_CONTENT, 10))
    }
}
