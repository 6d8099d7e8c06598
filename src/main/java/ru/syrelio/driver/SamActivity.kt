/*
 * Builds the self-employment tax screen from one GET /api/driver/sam response and redraws all of
 * it after each successful load. onResume calls load, and load hands the JSON to render. render
 * lays out cards in this order: a status header with chips, cards chosen by the "state" of the
 * "fns" object, this month's income and tax tiles, the annual limit bar with navigation buttons,
 * and an info card. Every server action goes through post, which uses the sending flag to stop
 * overlapping POSTs and calls load again on success, so each action ends with a full redraw. The
 * companion helpers rub and plural format money and Russian noun forms.
 */
package ru.syrelio.driver

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * «Самозанятость»: статус самозанятого, подключение к «Мой налог», чеки,
 * налоговый счёт, доход за месяц и годовой лимит.
 */
class SamActivity : ScreenActivity() {

    /**
     * Set to true while a POST from post is in flight and cleared in its callback whether the call
     * fails or succeeds. A second tap before the reply arrives is dropped, not queued.
     */
    private var sending = false

    /**
     * Reloads on every resume, so the screen shows current server data after the user returns from
     * the receipts, payout or payment screens.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        // The placeholder is added only while the box is empty, which is the first load. On later
        // reloads the previous content stays on screen until render replaces it.
        if (box.childCount == 0) {
            topBar("Самозанятость")
            box.addView(text("Загрузка…", 16f, R.color.muted, false), lp(WRAP_CONTENT, 16))
        }
        // A null res means failure. showError gets a retry lambda that runs load again. Otherwise
        // the whole screen is rebuilt from the response.
        Api.call(this, "GET", "/api/driver/sam") { res, err ->
            if (res == null) showError("Самозанятость", err) { load() }
            else render(res)
        }
    }

    private fun render(r: JSONObject) {
        // Called after every successful load, so the top bar is added again right after the clear.
        clear()
        topBar("Самозанятость")
        val a = this
        // f holds the tax-app connection data. When it is missing, no state-specific cards are
        // drawn, and state is the empty string, as it also is when "state" is absent.
        val f = r.optJSONObject("fns")
        val state = f?.optString("state").orEmpty()
        // True only for the exact string "yes". The chip on the next lines also tells "no" apart
        // from any other value, which it shows as still being checked.
        val npd = str(r, "npd") == "yes"

        card().run {
            // Examples: npd "yes" with no fns object gives done. npd "yes" with state "pending"
            // does not. npd other than "yes" is never done.
            val done = npd && (f == null || state == "ok")
            val head = LinearLayout(a)
            head.orientation = LinearLayout.HORIZONTAL
            head.gravity = Gravity.CENTER_VERTICAL
            head.addView(
                text(if (done) "✓" else "!", 17f, if (done) R.color.ok else R.color.accent_text, true)
                    .apply {
                        gravity = Gravity.CENTER
                        background = circle(a.getColor(if (done) R.color.ok_bg else R.color.warn_bg), a.dp(36))
                    },
                LinearLayout.LayoutParams(a.dp(36), a.dp(36))
            )
            head.addView(
                LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(a.dp(12), 0, 0, 0)
                    addView(text(if (done) "Всё подключено" else "Нужно подключить", 17f, R.color.text, true))
                    // Joined with " · ". A connected driver with an INN gets "ИНН <number> · чеки
                    // оформляются сами". Without an INN the line reads only "ИНН не указан".
                    addView(text(listOfNotNull(
                        str(r, "inn")?.let { "ИНН $it" } ?: "ИНН не указан",
                        if (f != null && state == "ok") "чеки оформляются сами" else null
                    ).joinToString(" · "), 13f, R.color.muted, false))
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            )
            addView(head)

            val chips = LinearLayout(a)
            chips.orientation = LinearLayout.HORIZONTAL
            chips.setPadding(0, a.dp(10), 0, 0)
            a.chip(chips, "Самозанятый", if (npd) "✓ да" else if (str(r, "npd") == "no") "✕ нет" else "проверяем", npd)
            // This chip exists only when fns data is present. Its value comes from three branches:
            // "ok", "pending", and anything else.
            if (f != null) a.chip(
                chips, "«Мой налог»",
                when (state) { "ok" -> "✓ «Зенит»"; "pending" -> "ждём"; else -> "✕ нет" },
                state == "ok"
            )
            a.chip(chips, "Выплаты", if (r.optBoolean("payouts")) "✓ на карту" else "вручную", r.optBoolean("payouts"))
            addView(chips)

            // With fns data, stopCard and notifRow are tried first (stopCard draws nothing without
            // "stop"). Then exactly one branch follows: receipts plus account for "ok", the
            // pending card for "pending", or the connect card for any other state. Without fns
            // data, only a "self" flag can add the card for manual receipts.
            if (f != null) {
                a.stopCard(f)
                a.notifRow(f)
                if (state == "ok") { a.needReceipts(f); a.account(f) }
                else if (state == "pending") a.pending(f)
                else a.connect(f, npd, str(r, "inn") != null)
            } else if (r.optBoolean("self")) {
                a.card().apply {
                    addView(text("Чеки оформляете вы сами", 16f, R.color.text, true))
                    addView(text(
                        "Каждое утро пришлём список вчерашних поездок с суммами — внесите их в «Мой налог»: «Новая продажа» → сумма → от физлица.",
                        14f, R.color.muted, false).apply { setPadding(0, a.dp(4), 0, 0) })
                }
            }
        }

        // Missing objects are replaced by empty ones, so the opt calls below return 0 or false
        // instead of hitting null.
        val m = r.optJSONObject("month") ?: JSONObject()
        val y = r.optJSONObject("year") ?: JSONObject()
        card().run {
            addView(text("Этот месяц", 13f, R.color.muted, false))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, a.dp(8), 0, 0)
                a.tile(this, "Доход в «Мой налог»", rub(m.optInt("income")),
                    m.optInt("receipts").toString() + " " + plural(m.optInt("receipts"), "чек", "чека", "чеков"),
                    R.color.text, false)
                // When the tax is held, the server's percent and amount are shown as given.
                // Otherwise 4% is estimated locally: income 12345 × 0.04 = 493.8, which Math.round
                // turns into 494, shown as "≈ 494 ₽".
                if (m.optBoolean("taxHold"))
                    a.tile(this, "Налог " + m.optInt("taxPct") + "%", rub(m.optInt("tax")),
                        "удержали · заплатим за вас", R.color.accent_text, true)
                else
                    a.tile(this, "Налог 4%", "≈ " + rub(Math.round(m.optInt("income") * 0.04).toInt()),
                        "начислит налоговая до 12-го", R.color.accent_text, true)
            })
            // The limit falls back to 2 400 000 when the server does not send one.
            val inc = y.optInt("income"); val lim = y.optInt("limit", 2_400_000)
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, a.dp(12), 0, a.dp(6))
                // Only a trailing ".0" is stripped from the million figure: a limit of 3_000_000
                // gives 3.0, which is shown as "3 млн ₽"; 2_050_000 gives "2,05 млн ₽".
                addView(text("Лимит самозанятого в год", 13f, R.color.muted, false), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // лимит в миллионах: 2400000 → «2,4 млн ₽»
                addView(text("${rub(inc)} из ${(lim / 1_000_000.0).toString().removeSuffix(".0")}".replace('.', ',') + " млн ₽", 13f, R.color.text, true))
            })
            // Fraction of the limit used: 1 200 000 of 2 400 000 is 0.5. bar clamps the value to
            // 0..1 and turns red above 0.9.
            addView(a.bar(inc.toFloat() / lim))
            // These rows are added to a.box, not to the card, even though they are built inside
            // the card's run block. They sit as separate rows under the card.
            a.box.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(a.button("Мои чеки", false) { a.startActivity(Intent(a, SamReceiptsActivity::class.java)) },
                    LinearLayout.LayoutParams(0, a.dp(46), 1f))
                addView(a.button("Открыть «Мой налог»", false) { a.openMyTax() },
                    LinearLayout.LayoutParams(0, a.dp(46), 1f).apply { marginStart = a.dp(8) })
            }, lp(WRAP_CONTENT, 12))
            a.box.addView(a.button("ИНН и счёт для выплат", false) {
                a.startActivity(Intent(a, SmzActivity::class.java))
            }, lp(46, 8))
        }

        // The info card comes last and appears only when fns data exists.
        if (f != null) a.about(f, state)
    }

    /** Карточка «чек оформить нельзя» с действием по причине остановки. */
    private fun stopCard(f: JSONObject) {
        // Returns without drawing anything unless "stop" is set. The stop value picks the action:
        // "unbound" sends the bind request again through post, "unreg" opens the info link, and
        // any other value opens the tax app.
        val stop = str(f, "stop") ?: return
        val a = this
        card().run {
            background = GradientDrawable().apply {
                setColor(a.getColor(R.color.danger_bg))
                setCornerRadius(a.dp(22).toFloat())
                setStroke(a.dp(2), a.getColor(R.color.danger))
            }
            addView(text("Чек оформить нельзя: ${f.optString("stopTitle")}", 16f, R.color.danger, true))
            // The optional "error" text shows under the title only when present.
            str(f, "error")?.let { addView(text(it, 14f, R.color.text, false).apply { setPadding(0, a.dp(6), 0, 0) }) }
            when (stop) {
                "unbound" -> addView(a.button("Подключить «Зенит» снова", true) {
                    a.post("/api/driver/fns/bind", "Запрос отправлен — подтвердите его в «Мой налог»")
                }, lp(48, 10))
                "unreg" -> addView(a.button("Как стать самозанятым", true) { Fns.open(a, str(f, "infoUrl")) }, lp(48, 10))
                else -> addView(a.button("Открыть «Мой налог»", false) { a.openMyTax() }, lp(46, 10))
            }
        }
    }

    /** Строка уведомлений налоговой со счётчиком непрочитанных. */
    private fun notifRow(f: JSONObject) {
        // Zero or a missing count shows no badge, and counts above 99 show as "99+". The whole
        // card is clickable and opens the notifications screen.
        val n = f.optInt("unread"); val a = this
        card().run {
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(text("🔔  Уведомления налоговой", 15.5f, R.color.text, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                if (n > 0) addView(text(if (n > 99) "99+" else n.toString(), 13f, R.color.ink, true).apply {
                    gravity = Gravity.CENTER; setPadding(a.dp(8), 0, a.dp(8), 0)
                    background = GradientDrawable().apply {
                        setColor(a.getColor(R.color.danger))
                        setCornerRadius(a.dp(12).toFloat())
                    }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, a.dp(24)))
                addView(text("  ›", 20f, R.color.muted, false))
            })
            isClickable = true
            setOnClickListener { a.startActivity(Intent(a, FnsNotifsActivity::class.java)) }
        }
    }

    /** Налоговый счёт: к оплате, задолженность, бонус и кнопка оплаты. */
    private fun account(f: JSONObject) {
        // docs is the length of the "docs" array, or 0 when the array is absent.
        val acc = f.optJSONObject("account"); val docs = f.optJSONArray("docs")?.length() ?: 0
        val a = this
        card().run {
            addView(text("Налоговый счёт", 13f, R.color.muted, false))
            if (acc == null) addView(text("Узнаём у налоговой…", 14f, R.color.muted, false))
            else {
                // optDouble returns NaN for a missing key, and NaN > 0 is false. So a missing
                // "unpaid" shows "Долгов нет ✓".
                val due = acc.optDouble("unpaid")
                if (due > 0) {
                    addView(text("К оплате: ${FnsPayActivity.money(due)}", 18f, R.color.danger, true))
                    val debt = acc.optDouble("debt")
                    if (debt > 0) addView(text("из них задолженность: ${FnsPayActivity.money(debt)}", 14f, R.color.danger, true))
                } else addView(text("Долгов нет ✓", 17f, R.color.ok, true))
                addView(text("Налоговый бонус: ${FnsPayActivity.money(acc.optDouble("bonus"))}", 13.5f, R.color.muted, false)
                    .apply { setPadding(0, a.dp(4), 0, 0) })
            }
            // The pay button appears when there are documents or an unpaid amount. Its boolean
            // argument is true only when something is unpaid. With no account object, only docs
            // decides whether the button shows.
            if (docs > 0 || (acc?.optDouble("unpaid") ?: 0.0) > 0.0)
                addView(a.button("Оплатить налог", (acc?.optDouble("unpaid") ?: 0.0) > 0.0) {
                    a.startActivity(Intent(a, FnsPayActivity::class.java))
                }, lp(46, 10))
        }
    }

    /** Справка о самозанятости, полезные ссылки и отключение от «Мой налог». */
    private fun about(f: JSONObject, state: String) {
        val a = this
        card().run {
            addView(text("Самозанятость и «Мой налог»", 15.5f, R.color.text, true))
            // The optional "auto" text is drawn only when the server sends it.
            str(f, "auto")?.let { addView(text(it, 13.5f, R.color.muted, false).apply { setPadding(0, a.dp(6), 0, 0) }) }

            // Name and phone are listed only when connected, and each line is skipped when its
            // field is absent.
            if (state == "ok") listOfNotNull(
                str(f, "fio")?.let { "ФИО: $it" },
                str(f, "taxPhone")?.let { "Телефон в «Мой налог»: $it" }
            ).forEach {
                addView(text(it, 13.5f, R.color.text, false).apply { setPadding(0, a.dp(4), 0, 0) })
            }

            // Without a "links" object, str finds nothing there and the three site rows pass null
            // to Fns.open.
            val links = f.optJSONObject("links") ?: JSONObject()
            a.listRow(this, "Как стать самозанятым", "инструкция «Зенита»") { Fns.open(a, str(f, "infoUrl")) }
            a.listRow(this, "Сайт налоговой о самозанятых", "npd.nalog.ru") { Fns.open(a, str(links, "npd")) }
            a.listRow(this, "Личный кабинет самозанятого", "lknpd.nalog.ru") { Fns.open(a, str(links, "lk")) }
            a.listRow(this, "Приложение «Мой налог»", "RuStore, App Store, Google Play, AppGallery") { Fns.open(a, str(links, "app")) }

            // The disconnect button and the "disconnecting" note never show together: the button
            // requires that "unbinding" is false. After confirmation, the screen reloads.
            if (state == "ok" && !f.optBoolean("unbinding"))
                addView(a.button("Отключить «Зенит» от «Мой налог»", false) { Fns.confirmUnbind(a) { a.load() } },
                    lp(44, 12))
            if (f.optBoolean("unbinding"))
                addView(text("Отключаем «Зенит» от «Мой налог»…", 13.5f, R.color.muted, false)
                    .apply { setPadding(0, a.dp(10), 0, 0) })
        }
    }

    /** Сколько поездок ждут чека — с кнопкой оформить их. */
    private fun needReceipts(f: JSONObject) {
        // Nothing is drawn when the count is zero, negative or missing.
        val n = f.optInt("needReceipts"); if (n <= 0) return
        val a = this
        card().run {
            background = GradientDrawable().apply {
                setColor(a.getColor(R.color.warn_bg))
                setCornerRadius(a.dp(22).toFloat())
                setStroke(a.dp(2), a.getColor(R.color.accent))
            }
            // plural picks the noun by the count: 21 gives "поездка", 3 gives "поездки", 12 gives
            // "поездок". The sum comes from "needSum" in whole rubles.
            addView(text("Нужен чек: $n ${plural(n, "поездка", "поездки", "поездок")} · ${rub(f.optInt("needSum"))}", 16f, R.color.warn_text, true))
            addView(text("Наличные и переводы. Чек за них оформляется по вашему нажатию.", 13.5f, R.color.warn_text, false)
                .apply { setPadding(0, a.dp(4), 0, 0) })
            addView(a.button("Оформить чеки ($n)", true) {
                a.post("/api/driver/fns/receipt", "Чеки отправлены в «Мой налог»")
            }, lp(50, 10))
        }
    }

    /**
     * Shown while the connection request waits for the driver to approve it in the tax app.
     */
    private fun pending(f: JSONObject) {
        val a = this
        card().run {
            background = GradientDrawable().apply {
                setColor(a.getColor(R.color.night_bg))
                setCornerRadius(a.dp(22).toFloat())
            }
            addView(text("Ждём ваше подтверждение", 16f, R.color.night_text, true))
            // A server "hint" replaces the built-in instruction text when present.
            addView(text(str(f, "hint") ?: "Откройте «Мой налог» → Прочее → Партнёры и нажмите «Разрешить» у «Зенита».", 13.5f, R.color.night_text, false)
                .apply { setPadding(0, a.dp(4), 0, 0) })
            // Server steps are numbered from 1, in array order.
            f.optJSONArray("steps")?.let { st ->
                for (i in 0 until st.length())
                    addView(text("${i + 1}. ${st.optString(i)}", 14f, R.color.night_text, false).apply { setPadding(0, a.dp(6), 0, 0) })
            }
            addView(a.button("Открыть «Мой налог»", true) { a.openMyTax() }, lp(48, 10))
            // The manual check button appears only when the server sets "canCheck". A successful
            // check reloads the screen through post.
            if (f.optBoolean("canCheck"))
                addView(a.button("Я подтвердил — проверить", false) { a.post("/api/driver/fns/check", "Проверяем — обычно до минуты") },
                    lp(46, 8))
        }
    }

    /**
     * Shown when fns data exists but the state is neither "ok" nor "pending".
     */
    private fun connect(f: JSONObject, npd: Boolean, hasInn: Boolean) {
        val a = this
        card().run {
            addView(text("Один раз, ~3 минуты. Потом чеки — автоматически.", 13.5f, R.color.muted, false))
            str(f, "error")?.let { addView(text(it, 14f, R.color.danger, false).apply { setPadding(0, a.dp(6), 0, 0) }) }
            // Step 1 has three outcomes: confirmed when npd is true, a request to enter the INN
            // when there is none, and otherwise a prompt to register in the tax app.
            a.step(this, "1", npd, "Статус самозанятого", if (npd) "Налоговая подтвердила" else if (!hasInn) "Укажите ИНН в «Выплатах на карту»" else "Зарегистрируйтесь в приложении «Мой налог»")
            a.step(this, "2", false, "Подключить «Зенит» в «Мой налог»", "Отправим запрос в налоговую.")
            addView(a.button("Подключить", true) {
                // Without an INN the button opens the payout details screen instead of sending the
                // bind request.
                if (!hasInn) a.startActivity(Intent(a, SmzActivity::class.java))
                else a.post("/api/driver/fns/bind", "Запрос отправлен — откройте «Мой налог» и подтвердите")
            }, lp(50, 8))
            a.step(this, "3", false, "Подтвердить в «Мой налог»", "Прочее → Партнёры → Запросы → «Зенит» → Подтвердить")
            if (!npd) addView(a.button("Как стать самозанятым", false) { Fns.open(a, str(f, "infoUrl")) },
                lp(44, 10))
        }
    }

    /**
     * One numbered row. The circle shows a check mark when done and the step number otherwise.
     */
    private fun step(parent: LinearLayout, n: String, done: Boolean, title: String, sub: String) {
        val a = this
        parent.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, a.dp(12), 0, 0)
            addView(text(if (done) "✓" else n, 14f, if (done) R.color.ink else R.color.text, true).apply {
                gravity = Gravity.CENTER
                background = circle(a.getColor(if (done) R.color.ok else R.color.line), a.dp(30))
            }, LinearLayout.LayoutParams(a.dp(30), a.dp(30)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(a.dp(12), 0, 0, 0)
                addView(text(title, 15.5f, R.color.text, true))
                addView(text(sub, 13f, R.color.muted, false))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })
    }

    /**
     * A chip with equal weight in a row. childCount is read before this chip is added, so only the
     * second and later chips get a start margin.
     */
    private fun chip(parent: LinearLayout, label: String, value: String, ok: Boolean) {
        val a = this
        parent.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8))
            background = GradientDrawable().apply {
                setColor(a.getColor(if (ok) R.color.ok_bg else R.color.surface2))
                setCornerRadius(a.dp(12).toFloat())
            }
            addView(text(label, 11.5f, R.color.muted, false))
            addView(text(value, 13f, if (ok) R.color.ok else R.color.text, true))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { if (parent.childCount > 0) marginStart = a.dp(6) })
    }

    /**
     * A statistic tile with equal weight in its row. gap adds a start margin, which render passes
     * only for the second tile.
     */
    private fun tile(parent: LinearLayout, label: String, value: String, sub: String, color: Int, gap: Boolean) {
        val a = this
        parent.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10))
            background = GradientDrawable().apply {
                setColor(a.getColor(R.color.surface2))
                setCornerRadius(a.dp(16).toFloat())
            }
            addView(text(label, 12.5f, R.color.muted, false))
            addView(text(value, 21f, color, true))
            addView(text(sub, 12f, R.color.muted, false))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { if (gap) marginStart = a.dp(8) })
    }

    /** Полоса заполнения: доля part от 0 до 1, красная выше 90%. */
    private fun bar(part: Float): View {
        val a = this
        return LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                setColor(a.getColor(R.color.surface2))
                setCornerRadius(a.dp(4).toFloat())
            }
            // The two weights split the width in the ratio p to 1 − p, each kept at no less than
            // 0.001. For example, p = 0.95 gives a red 95% fill.
            val p = part.coerceIn(0f, 1f)
            addView(View(a).apply {
                background = GradientDrawable().apply {
                    setColor(a.getColor(if (p > 0.9f) R.color.danger else R.color.ok))
                    setCornerRadius(a.dp(4).toFloat())
                }
            }, LinearLayout.LayoutParams(0, a.dp(8), Math.max(p, 0.001f)))
            addView(View(a), LinearLayout.LayoutParams(0, a.dp(8), Math.max(1f - p, 0.001f)))
            layoutParams = lp(8, 0)
        }
    }

    private fun post(path: String, doneText: String) {
        // Returns at once if a request is already pending. The flag is cleared in the callback
        // before the result is handled.
        if (sending) return; sending = true
        Api.call(this, "POST", path, JSONObject()) { res, err ->
            sending = false
            // On failure only the error toast appears. On success the toast is followed by a full
            // reload, so the new state redraws the cards.
            if (res == null) toast(err) else { toast(doneText); load() }
        }
    }

    private fun openMyTax() {
        // Launches the installed tax app if there is one. Otherwise it opens the tax service's
        // site in a browser, and if no activity can handle that either, it shows the "browser not
        // found" toast.
        val i = packageManager.getLaunchIntentForPackage("com.gnivts.selfemployed")
        if (i != null) startActivity(i)
        else try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://lknpd.nalog.ru"))) }
            catch (e: Exception) { toast("Не найден браузер") }
    }

    /**
     * rub formats the decimal digits of an Int in groups of three from the right: 1234567 becomes
     * "1 234 567 ₽", and 999 stays ungrouped.
     */
    companion object {
        // Сумма с разбивкой по тысячам: 12345 → «12 345 ₽»
        fun rub(v: Int) = "${v.toString().reversed().chunked(3).joinToString(" ").reversed()} ₽"

        // Форма слова для числа n: 1 чек, 2 чека, 5 чеков
        fun plural(n: Int, one: String, few: String, many: String): String {
            // Endings 11–14 always take the "many" form, so 112 gives "чеков". Otherwise the last
            // digit decides: 101 gives "чек", 23 gives "чека", 25 or 0 gives "чеков".
            val lastTwo = n % 100; val lastDigit = n % 10
            if (lastTwo in 11..14) return many
            return if (lastDigit == 1) one else if (lastDigit in 2..4) few else many
        }
    }
}
