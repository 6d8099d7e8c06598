/*
 * Renders the driver's activity screen from the shared Store state: score and level, the offered,
 * accepted and declined counts, the «Маяк» sticker status, and how far the driver moves up or down
 * the order queue. onResume registers a listener and draws at once, and onPause removes that same
 * listener. Each Store change rebuilds the whole screen on the UI thread. render reads the
 * "activity" and "priority" objects, level turns a level key into a title, perk and colour, and
 * pill draws the sticker status badge.
 */
package ru.syrelio.driver

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import org.json.JSONObject

/** Экран активности водителя и приоритета в очереди на заказы. */
class ActivityActivity : ScreenActivity() {

    /**
     * The lambda is kept in a field so the instance added in onResume is the same one removed in
     * onPause. runOnUiThread is used because render rebuilds views.
     */
    private val listener: () -> Unit = { runOnUiThread { render(Store.state?.optJSONObject("activity")) } }

    /**
     * Draws at once from the current state instead of waiting for the next Store change.
     */
    override fun onResume() { super.onResume(); Store.addListener(listener); render(Store.state?.optJSONObject("activity")) }
    override fun onPause() { super.onPause(); Store.removeListener(listener) }

    data class Level(val title: String, val perk: String, val bg: Int)

    companion object {
        /**
         * Any key other than "gold" or "bronze", including an empty or missing one, falls through
         * to silver.
         */
        fun level(k: String): Level = when (k) {
            "gold" -> Level("Золото", "Заказы приходят раньше других, предзаказы видите первыми", Color.parseColor("#F7C948"))
            "bronze" -> Level("Бронза", "Заказы приходят после остальных водителей", Color.parseColor("#F3D9C4"))
            else -> Level("Серебро", "Обычная очередь на заказы", Color.parseColor("#E4E7EB"))
        }
    }

    private fun render(a: JSONObject?) {
        // Clearing first makes each call replace the screen instead of adding to it.
        clear()
        topBar("Активность")
        // If the "activity" object is missing or its "on" flag is false, only this notice is shown
        // and no other card is built.
        if (a == null || !a.optBoolean("on")) {
            card().addView(text("Активность сейчас не учитывается.", 16f, R.color.text, true))
            return
        }
        val lv = level(a.optString("level"))
        // --- Шапка счёта и уровня
        card().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // The card's background takes the level colour. That is why the texts below set fixed
            // dark colours instead of keeping R.color.text.
            background = GradientDrawable().apply { setColor(lv.bg); cornerRadius = dp(18).toFloat() }
            addView(text(a.optInt("score").toString(), 48f, R.color.text, true).apply {
                gravity = Gravity.CENTER; setTextColor(Color.parseColor("#121417")) })
            addView(text(lv.title, 18f, R.color.text, true).apply {
                gravity = Gravity.CENTER; setTextColor(Color.parseColor("#121417")) })
            addView(text(lv.perk, 14f, R.color.text, false).apply {
                gravity = Gravity.CENTER; setTextColor(Color.parseColor("#3A3F46")); setPadding(0, dp(4), 0, 0) })
        }
        // --- Из последних N предложенных
        card().apply {
            // The window defaults to 50. With 20 offered and a window of 50, the second wording is
            // chosen, which says the missing offers count as accepted.
            val off = a.optInt("offered"); val n = a.optInt("window", 50)
            addView(text(if (off >= n) "Из последних $n предложенных заказов"
                         else "Из $off предложенных заказов (считаем по последним $n, остальные — как принятые)", 13.5f, R.color.muted, false))
            val row = LinearLayout(this@ActivityActivity).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(10), 0, 0)
            }
            // Each cell has width 0 and weight 1, so the three cells share the row evenly. The
            // value -2 means WRAP_CONTENT height.
            fun cell(v: Int, label: String, color: Int) {
                row.addView(LinearLayout(this@ActivityActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    addView(text(v.toString(), 22f, R.color.text, true).apply {
                        // A colour of 0 keeps the default text colour, which is how the "declined"
                        // cell stays uncoloured.
                        gravity = Gravity.CENTER; if (color != 0) setTextColor(color) })
                    addView(text(label, 13f, R.color.muted, false).apply { gravity = Gravity.CENTER })
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }
            cell(a.optInt("accepted"), "принял", Color.parseColor("#16924F"))
            cell(a.optInt("declined"), "отказался", 0)
            // Missed and refused offers are added together and shown as one red figure.
            cell(a.optInt("missed") + a.optInt("refused"), "пропустил / бросил", Color.parseColor("#C0392B"))
            addView(row)
        }

        // --- Наклейка
        val pr = Store.state?.optJSONObject("priority") ?: JSONObject()
        val sticker = pr.optBoolean("sticker"); val man = pr.optBoolean("manual")
        // Defaults to 1 km. It is used both in the benefit bullet and in the queue calculation
        // below.
        val stickerKm = a.optDouble("stickerKm", 1.0)
        card().apply {
            val row = LinearLayout(this@ActivityActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                val badge = TextView(this@ActivityActivity).apply {
                    text = "👑"; textSize = 24f; gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor(if (sticker) "#FFF3C4" else "#F0F0EC")); cornerRadius = dp(12).toFloat()
                    }
                    // The badge is dimmed while the sticker is not confirmed.
                    if (!sticker) alpha = 0.45f
                }
                addView(badge, LinearLayout.LayoutParams(dp(46), dp(46)))
                addView(LinearLayout(this@ActivityActivity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(8), 0)
                    addView(text("Наклейка «Маяк»", 15.5f, R.color.text, true))
                    val status = if (sticker) "Подтверждена · ещё ${pr.optInt("stickerDaysLeft")} дн."
                                 else "Не подтверждена"
                    addView(text(status, 13f, R.color.muted, false))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(pill(if (sticker) "активна" else "нет", sticker))
            }
            addView(row)
            // The benefits list and the confirm button are shown only while there is no confirmed
            // sticker. The button opens DocsActivity with "sticker".
            if (!sticker) {
                addView(text(
                    "• заказы будто ближе ещё на ${km(stickerKm)}\n" +
                    "• предзаказы видите раньше остальных\n" +
                    "• пассажир видит значок 👑 у вашей машины",
                    14f, R.color.text, false).apply { setPadding(0, dp(10), 0, 0); setLineSpacing(0f, 1.2f) })
                addView(text("Наклейка на заднем стекле, фото раз в ${pr.optInt("stickerDays", 10)} дн. " +
                    "Наклейку выдаёт служба поддержки.", 13f, R.color.muted, false).apply { setPadding(0, dp(6), 0, 0) })
                addView(button("Подтвердить наклейку", true) { DocsActivity.open(this@ActivityActivity, "sticker") },
                    lp(48, 12))
            }
        }

        // --- Ваша очередь: наглядно
        val levelKm = when (a.optString("level")) {
            "gold" -> a.optDouble("goldKm", 1.0)
            "bronze" -> -a.optDouble("bronzeKm", 1.0)
            else -> 0.0
        }
        // Manual priority from support grants the same bonus as a confirmed sticker, even when
        // there is no sticker.
        val stickerApplied = if (sticker || man) stickerKm else 0.0
        val maxKm = a.optDouble("maxKm", 0.0)
        val rawKm = levelKm + stickerApplied
        // The cap applies only when maxKm is positive, and it limits only the upper end. Gold 1.0
        // plus sticker 1.0 gives 2.0, which a maxKm of 1.5 cuts to 1.5. A bronze result of -1.0 is
        // left as it is.
        val totalKm = if (maxKm > 0) min(rawKm, maxKm) else rawKm

        card().apply {
            addView(text("Ваша очередь на заказы", 16f, R.color.text, true))
            val green = "#16924F"; val grey = "#9AA0A6"; val red = "#C0392B"
            fun qrow(label: String, v: String, color: String) {
                addView(LinearLayout(this@ActivityActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(9), 0, dp(9))
                    addView(text(label, 14.5f, R.color.text, false), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(text(v, 14.5f, R.color.text, true).apply { setTextColor(Color.parseColor(color)) })
                })
            }
            val activityTitle = "🔥 ${lv.title} активности"
            val activityKm = when {
                levelKm > 0 -> "+${km(levelKm)}"
                // The value is negated and printed after a minus sign, so km always receives a
                // positive number here.
                levelKm < 0 -> "−${km(-levelKm)}"
                else -> "обычно"
            }
            qrow(activityTitle, activityKm,
                if (levelKm > 0) green else if (levelKm < 0) red else grey)
            // The label names support as the source when priority is manual and there is no
            // confirmed sticker.
            qrow(if (man && !sticker) "👑 Приоритет от поддержки" else "👑 Наклейка",
                if (stickerApplied > 0) "+${km(stickerApplied)}" else "—",
                if (stickerApplied > 0) green else grey)
            // Pre-orders come early for a confirmed sticker, for manual priority, or for the gold
            // level.
            val early = sticker || man || a.optString("level") == "gold"
            qrow("📅 Предзаказы раньше всех", if (early) "да" else "нет", if (early) green else grey)

            // Итог
            addView(LinearLayout(this@ActivityActivity).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(dp(12), dp(10), dp(12), dp(10))
                background = GradientDrawable().apply { setColor(Color.parseColor("#121417")); cornerRadius = dp(12).toFloat() }
                val headline = if (totalKm >= 0) "Заказы будто ближе на" else "Заказы будто дальше на"
                addView(text(headline, 15f, R.color.text, true).apply { setTextColor(Color.WHITE) },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(text(if (totalKm == 0.0) "0 км" else km(abs(totalKm)), 15f, R.color.text, true).apply { setTextColor(Color.WHITE) })
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })

            // Пояснение: что дала бы наклейка, либо предел суммарного приоритета.
            val note = if (stickerApplied == 0.0) {
                // Computes what the total would be if the sticker bonus were added to the level
                // bonus, capped the same way as totalKm.
                val withSticker = levelKm + stickerKm
                val capped = if (maxKm > 0) min(withSticker, maxKm) else withSticker
                // The hint is shown only when the sticker would improve the total. For bronze with
                // bronzeKm 1.0 and stickerKm 1.0, totalKm is -1.0 and capped is 0.0, so the text
                // reads "ближе на 0 км".
                if (capped > totalKm)
                    "С наклейкой было бы ${if (capped >= 0) "ближе" else "дальше"} на ${km(abs(capped))}."
                else ""
            } else if (maxKm > 0)
                "Больше ${km(maxKm)} вместе не бывает — чтобы пассажир не ждал."
            else ""
            // When a bonus is already applied and maxKm is positive, the note about the limit is
            // shown even if the total has not reached the cap.
            if (note.isNotEmpty())
                addView(text(note, 13f, R.color.muted, false).apply { setPadding(0, dp(6), 0, 0) })
        }

        // --- Правила уровней
        card().apply {
            addView(text("Уровни активности", 16f, R.color.text, true))
            // Thresholds default to 85 and 60. Silver's upper bound is gold minus one, so the
            // defaults show 85–100, 60–84 and "ниже 60". These ranges are display only, since the
            // current level comes from the "level" string.
            val gold = a.optInt("gold", 85); val bronze = a.optInt("bronze", 60)
            for ((k, range) in listOf("gold" to "$gold–100", "silver" to "$bronze–${gold - 1}", "bronze" to "ниже $bronze")) {
                val lvN = level(k)
                addView(LinearLayout(this@ActivityActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(10), dp(9), dp(10), dp(9))
                    // A row is highlighted only when the level string equals its key exactly. An
                    // unrecognised level is shown as silver, but no row is highlighted.
                    if (k == a.optString("level")) background = GradientDrawable().apply {
                        setColor(Color.parseColor("#FFF8E1")); cornerRadius = dp(12).toFloat() }
                    addView(text("${lvN.title} · $range", 15f, R.color.text, true))
                    addView(text(lvN.perk, 13f, R.color.muted, false))
                })
            }
        }

        // --- Пояснение: заказы влияют на активность, комиссия — нет
        card().apply {
            // The text inside uses a fixed dark colour so it stays readable on this light blue
            // background.
            background = GradientDrawable().apply { setColor(Color.parseColor("#E7F0FB")); cornerRadius = dp(18).toFloat() }
            addView(text("💡 Каждый принятый заказ поднимает активность, отказ и пропуск — снижают. " +
                "Заказы, которые вы берёте сами из списка, не считаются. Комиссия не зависит ни от активности, ни от наклейки.",
                13.5f, R.color.text, false).apply { setTextColor(Color.parseColor("#121417")) })
        }
    }

    /**
     * Builds a small rounded badge that is green while on is true and grey otherwise.
     */
    private fun pill(label: String, on: Boolean): TextView = TextView(this).apply {
        text = label; textSize = 12.5f; setTypeface(Typeface.DEFAULT_BOLD)
        setTextColor(Color.parseColor(if (on) "#16924F" else "#6B7178"))
        setPadding(dp(9), dp(3), dp(9), dp(3))
        background = GradientDrawable().apply {
            setColor(Color.parseColor(if (on) "#E3F5EA" else "#F0F0EC")); cornerRadius = dp(9).toFloat()
        }
    }

    /** 1.5 → "1,5 км", 12.0 → "12 км". */
    private fun km(v: Double): String =
        if (v == floor(v)) "${v.toInt()} км" else String.format(Locale("ru"), "%.1f км", v)
}
