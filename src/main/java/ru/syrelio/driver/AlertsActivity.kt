/*
 * Builds the driver's notification screen with two tabs: work tasks with their deadlines, and
 * service news. Each render() call clears the whole screen and rebuilds it from the shared
 * Store.state, so every change goes through a full redraw. While the screen is resumed, Store
 * listeners trigger that redraw; loadNews() and tab clicks trigger it too. News is fetched only
 * when the news tab needs it and is then kept in memory. After news loads, unread items are marked
 * read on the server, and the returned inbox counters are written back into Store.state.
 */
package ru.syrelio.driver

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/** Две вкладки уведомлений: важное (дела/сроки) и новости сервиса. */
class AlertsActivity : ScreenActivity() {
    /**
     * Holds "important" or "news". render() treats any value other than "news", including an
     * unexpected intent extra, as the important tab, but then neither tab button is highlighted.
     */
    private var tab = "important"
    /**
     * Null means the news has not loaded yet or the first load failed. An empty array means it
     * loaded and has no items. newsErr is shown only while this is null.
     */
    private var news: JSONArray? = null
    private var newsErr: String? = null
    /**
     * Stops overlapping fetches, since render() and the tab click can both call loadNews() at
     * nearly the same time.
     */
    private var newsLoading = false
    /**
     * Kept as one stored instance so that removeListener in onPause receives the same object that
     * addListener got in onResume.
     */
    private val renderCallback: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Без явной вкладки: «Новости», если дел нет, а новость непрочитана; иначе — важное.
        tab = intent.getStringExtra("tab")
            ?: if (workAlertsCount(Store.state) == 0 && newsUnread() > 0) "news" else "important"
        render()
    }

    /**
     * Falls back to 0 when the state, its "inbox" object or the "news" key is missing.
     */
    private fun newsUnread(): Int = Store.state?.optJSONObject("inbox")?.optInt("news") ?: 0

    private fun loadNews() {
        if (newsLoading) return
        newsLoading = true
        // On failure, any previously loaded list stays in place, so renderNews shows the old items
        // rather than the error. The callback redraws only if the news tab is still open;
        // otherwise the result is cached silently for later.
        Api.call(this, "GET", "/api/driver/news") { res, err ->
            newsLoading = false
            if (res == null) { newsErr = err; if (tab == "news") render(); return@call }
            newsErr = null
            // A response without "list" becomes an empty array, which shows the "no news yet" card
            // instead of the loading text.
            news = res.optJSONArray("list") ?: JSONArray()
            if (tab == "news") render()
            // Открыл вкладку — всё отмечаем прочитанным.
            if ((0 until news!!.length()).any { news!!.getJSONObject(it).optBoolean("unread") }) {
                Api.call(this, "POST", "/api/driver/news/read") { r, _ ->
                    val ib = (r ?: return@call).optJSONObject("inbox") ?: return@call
                    Store.state?.let { st -> st.put("inbox", ib); Store.setState(st) }
                }
            }
        }
    }

    /**
     * Two equal-width buttons with counters. For example, nImp = 3 gives "Важное · 3", and a zero
     * count adds no suffix. Tapping the active tab does nothing. Switching to news always starts a
     * fresh fetch before the redraw, and the newsLoading flag stops render() from starting a
     * second one.
     */
    private fun tabs() {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val nImp = workAlertsCount(Store.state); val nNews = newsUnread()
        listOf("important" to "Важное" + (if (nImp > 0) " · $nImp" else ""),
               "news" to "Новости" + (if (nNews > 0) " · $nNews" else ""))
            .forEachIndexed { i, (k, t) ->
                row.addView(
                    button(t, k == tab) {
                        if (k != tab) { tab = k; if (k == "news") loadNews(); render() }
                    }.apply { textSize = 14.5f },
                    LinearLayout.LayoutParams(0, dp(44), 1f).apply { if (i > 0) marginStart = dp(8) }
                )
            }
        box.addView(row, lp(ViewGroup.LayoutParams.WRAP_CONTENT, 12))
    }

    /**
     * Draws one of three states: not loaded (loading text, or the error with a retry button),
     * loaded but empty, or the list of cards.
     */
    private fun renderNews() {
        val list = news
        if (list == null) {
            box.addView(
                text(newsErr ?: "Загрузка…", 15f,
                    if (newsErr != null) R.color.danger else R.color.muted, false),
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, 16)
            )
            // Retry only starts the fetch and does not redraw, so the error stays on screen until
            // the response arrives.
            if (newsErr != null) box.addView(button("Повторить", primary = true) { loadNews() }, lp(48, 10))
            return
        }
        if (list.length() == 0) {
            card().apply {
                addView(text("Новостей пока нет", 17f, R.color.text, bold = true))
                addView(text("Здесь будут новости сервиса «Норд»: акции, изменения тарифов, погода и важные объявления.", 14f, R.color.muted, false).apply { setPadding(0, dp(6), 0, 0) })
            }
            return
        }
        for (i in 0 until list.length()) {
            val n = list.getJSONObject(i)
            card().apply {
                // Непрочитанная новость подсвечена рамкой и красной точкой — видно сразу.
                if (n.optBoolean("unread")) background = GradientDrawable().apply {
                    setColor(getColor(R.color.surface)); cornerRadius = dp(16).toFloat()
                    setStroke(dp(2), getColor(R.color.accent))
                }
                // Закреплённая — метка.
                if (n.optBoolean("pinned")) {
                    addView(text("📌 Закреплено", 12f, R.color.ink, bold = true).apply {
                        setBackgroundResource(R.drawable.bg_pill_on); setPadding(dp(8), dp(2), dp(8), dp(2))
                    }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(6) })
                }
                addView(LinearLayout(this@AlertsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP
                    addView(text(n.optString("title"), 17f, R.color.text, bold = true),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    if (n.optBoolean("unread")) addView(
                        View(this@AlertsActivity).apply { background = circle(getColor(R.color.danger), dp(10)) },
                        LinearLayout.LayoutParams(dp(10), dp(10)).apply { topMargin = dp(6); marginStart = dp(8) }
                    )
                })
                // A missing or unparsable createdAt shows as "—" through ruDateTime.
                addView(text(ruDateTime(n.str("createdAt")), 12.5f, R.color.muted, false).apply { setPadding(0, dp(3), 0, 0) })
                n.str("body")?.let {
                    addView(text(it, 15f, R.color.text, false).apply {
                        setPadding(0, dp(8), 0, 0); setLineSpacing(0f, 1.15f)
                        // The body text is selectable so the driver can copy it.
                        setTextIsSelectable(true)
                    })
                }
            }
        }
    }

    /**
     * Registers the listener, requests fresh state and then draws at once from the cached state.
     * The request callback only stores a non-null result and ignores errors.
     */
    override fun onResume() {
        super.onResume()
        Store.addListener(renderCallback)
        Api.call(this, "GET", "/api/driver/state") { res, _ -> res?.let { Store.setState(it) } }
        render()
    }

    override fun onPause() {
        // Removing the listener on pause stops Store updates from rebuilding a screen that is not
        // visible.
        Store.removeListener(renderCallback)
        super.onPause()
    }

    @SuppressLint("SetTextI18n")
    private fun render() {
        clear()
        topBar("Уведомления")
        tabs()
        if (tab == "news") {
            if (news == null && !newsLoading) loadNews()
            renderNews(); return
        }
        val s = Store.state
        val workBlock = s?.str("workBlock")
        if (workBlock != null) {
            card().apply {
                addView(text("Заказы сейчас не приходят", 17f, R.color.danger, bold = true))
                // Cuts from "Нажмите" and the whitespace before it to the end of the string,
                // keeping only the reason text above the cards' own buttons.
                addView(text(workBlock.replace(Regex("""\s*Нажмите.*$"""), ""), 15f, R.color.text, false)
                    .apply { setPadding(0, dp(6), 0, 0) })
            }
        }
        val alerts = workAlerts(s)
        // Каждое уведомление — своя карточка-строка с кнопкой.
        alerts.forEach { alertCard(it) }

        if (alerts.isEmpty() && workBlock == null) {
            card().apply {
                addView(text("✓ Всё в порядке", 18f, R.color.ok, bold = true))
                addView(text("Проходить ничего не нужно. За 24 часа до фотоконтроля здесь появится задание, а на значке ⚠ — число.", 14f, R.color.muted, false).apply { setPadding(0, dp(6), 0, 0) })
            }
        }

        // Статусы-справка (ниже задач).
        val d = s?.optJSONObject("docs") ?: JSONObject()
        // Empty fallbacks make every optBoolean false, so a missing state shows "no deadline" and
        // "no sticker" texts instead of crashing.
        val pr = s?.optJSONObject("priority") ?: JSONObject()
        card().apply {
            addView(text("Сроки", 16f, R.color.text, bold = true))
            // Следующий фотоконтроль — только если срок задан и не просрочен.
            if (d.optInt("photoDays") > 0 && !d.optBoolean("photoOverdue")) d.str("photoDueAt")
                ?.let { listRow(this, "Фотоконтроль", "Следующий ${ruDateTime(it)}") }
            listRow(this, "Водительское удостоверение",
                d.str("licenseUntil")?.let { "Действуют до ${DocsActivity.ruDate(it)}" } ?: "Срок не указан",
                onClick = { DocsActivity.open(this@AlertsActivity, "license") })
            // The sticker case is checked first, so when both flags are true the sticker expiry is
            // shown rather than the manual priority.
            listRow(this, "Приоритет за наклейку", when {
                pr.optBoolean("sticker") -> "Действует до ${ruDateTime(pr.optString("stickerDueAt"))}"
                pr.optBoolean("manual") -> "Повышенный приоритет от службы поддержки"
                else -> "Нет — наклейка не подтверждена"
            })
        }

        card().apply {
            addView(text("Зачем наклейка на заднем стекле?", 16f, R.color.text, bold = true))
            // Without data, the defaults give "1 км" (fmtKm drops the ",0"), no discount sentence,
            // and a 10-day interval from the stickerDays default.
            val bonus = pr.optDouble("bonusKm", 1.0); val disc = pr.optInt("discountPct", 0)
            addView(text(
                "Это наклейка с логотипом сервиса «Норд» на заднем стекле вашей машины " +
                    "(просто логотип, не опознавательный знак). Пока она на месте, у вас " +
                    "повышенный приоритет: при автоназначении заказ достанется " +
                    "вам раньше, чем водителю рядом, — система считает, что вы ближе на " +
                    "${fmtKm(bonus)}." +
                    (if (disc > 0) " Вознаграждение сервиса для вас меньше на $disc%." else "") +
                    " Раз в ${pr.optInt("stickerDays", 10)} дн. (за сутки до конца) приложение " +
                    "попросит сфотографировать наклейку. Наклейку выдаёт служба поддержки.",
                14f, R.color.muted, false
            ).apply { setPadding(0, dp(6), 0, 0) })
            // Кнопка «наклеил» — только пока приоритет не подтверждён и нет карточки
            // проверки наклейки (иначе на экране две кнопки).
            val hasStickerCard = alerts.any { it.docKind == "sticker" || it.title == "Проверка наклейки" }
            if (!pr.optBoolean("sticker") && !hasStickerCard)
                addView(button("Наклеил — сфотографировать", primary = true) {
                    DocsActivity.open(this@AlertsActivity, "sticker")
                }.apply { textSize = 15f }, lp(46, 12))
        }

    }

    /** Дата/время по-русски: «18 июня, 13:00». */
    private fun ruDateTime(iso: String?): String = try {
        // Formats in the device time zone. A null or non-ISO instant makes Instant.parse throw,
        // and the catch turns that into "—".
        java.time.format.DateTimeFormatter.ofPattern("d MMMM, HH:mm", java.util.Locale("ru"))
            .withZone(java.time.ZoneId.systemDefault())
            .format(java.time.Instant.parse(iso))
    } catch (_: Exception) { "—" }

    /** Километры: 5 → «5 км», 5.5 → «5,5 км». */
    private fun fmtKm(v: Double): String =
        if (v == Math.floor(v)) "${v.toInt()} км" else String.format(java.util.Locale("ru"), "%.1f км", v)

    /** Карточка уведомления: заголовок, пояснение и кнопка перехода. */
    private fun alertCard(a: WorkAlert) {
        // Builds one card per alert, with its title, subtitle and an action button.
        card().apply {
            addView(LinearLayout(this@AlertsActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(LinearLayout(this@AlertsActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    // Level 1 uses the accent colour and level 2 the danger colour. Every other
                    // level, including 0, negative values or 3 and above, is shown muted.
                    val color = when (a.level) { 1 -> R.color.accent_text; 2 -> R.color.danger; else -> R.color.muted }
                    addView(text(a.title, 17f, R.color.text, bold = true))
                    addView(text(a.sub, 14f, color, false).apply { setPadding(0, dp(4), 0, 0) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            addView(
                // Уровень выше нуля — основная кнопка, иначе обычная.
                button(a.button, primary = a.level > 0) {
                    // Only "smz" and "sam" open their own screens. Every other docKind is passed
                    // unchanged to DocsActivity.open.
                    when (a.docKind) {
                        // СМЗ/САМ — свой экран.
                        "smz" -> startActivity(Intent(this@AlertsActivity, SmzActivity::class.java))
                        "sam" -> startActivity(Intent(this@AlertsActivity, SamActivity::class.java))
                        else -> DocsActivity.open(this@AlertsActivity, a.docKind)
                    }
                }.apply { textSize = 15f; typeface = android.graphics.Typeface.DEFAULT_BOLD },
                lp(46, 12)
            )
        }
    }

}
