/*
 * Builds the driver's payout setup screen from server data. On every resume it fetches the
 * profile, then the driver state, and rebuilds the whole layout from the state's smz object. Text
 * the driver has typed but not saved is copied into a draft map, so a reload after returning to
 * the screen does not overwrite it. A successful save clears the draft and sets fresh, so the next
 * render shows the server's values. A shared sending flag allows one POST at a time, and each
 * successful POST calls load again.
 */
package ru.syrelio.driver

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Выплаты на карту: ИНН и статус самозанятости, реквизиты счёта для выплат
 * и подключение автоматических выплат Т-Банка.
 */
class SmzActivity : ScreenActivity() {
    /**
     * Set by load before render runs; render falls back to an empty object, so missing names or
     * INN just leave the fields blank.
     */
    private var profile: JSONObject? = null
    /**
     * The six inputs are assigned together in render, so keepDraft tests only this one to tell
     * whether a form exists yet.
     */
    private lateinit var innIn: EditText
    private lateinit var lastIn: EditText
    private lateinit var firstIn: EditText
    private lateinit var midIn: EditText
    private lateinit var bikIn: EditText
    private lateinit var accIn: EditText
    /**
     * Shared by save and fnsPost, so a tap on any submit button is ignored while another request
     * is still running; the callbacks reset it whether the call succeeded or failed.
     */
    private var sending = false
    // Черновик: чтобы фоновое обновление не стёрло то, что уже набрано.
    private val draft = HashMap<String, String>()
    /**
     * Once true, draftOrSaved returns draft values for every field instead of server values.
     * keepDraft always writes all six keys before setting it.
     */
    private var draftOn = false
    /**
     * Set only after a successful save, so the next render and a pause before it skip keepDraft
     * and the saved server values replace the draft.
     */
    private var fresh = false

    /**
     * Reloading on every resume refreshes tax and bank statuses after the driver comes back from
     * the tax app or the bank site.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * Chains two requests: profile first, then state. Either failure shows an error whose retry
     * restarts the whole chain from the profile request.
     */
    private fun load() {
        // Заглушку загрузки показываем только на пустом экране.
        if (box.childCount == 0) {
            // On later reloads the old content stays visible until render clears it, so the screen
            // does not flash back to the loading text.
            topBar("Выплаты на карту")
            box.addView(text("Загрузка…", 16f, R.color.muted, false),
                lp(ViewGroup.LayoutParams.WRAP_CONTENT, 16))
        }
        Api.call(this, "GET", "/api/driver/profile") { p, e ->
            if (p == null) { showError("Выплаты на карту", e) { load() }; return@call }
            profile = p
            Api.call(this, "GET", "/api/driver/state") { st, e2 ->
                if (st == null) { showError("Выплаты на карту", e2) { load() }; return@call }
                // Stored globally because render's blocked card and save both read it back through
                // Store.state.
                Store.setState(st)
                render(st.optJSONObject("smz") ?: JSONObject())
            }
        }
    }

    /**
     * Adds a muted label and an input to parent and returns the input. digits switches the
     * keyboard to numbers only; otherwise text input capitalises each word, which suits the name
     * fields.
     */
    private fun field(parent: LinearLayout, label: String, value: String?,
                      hint: String?, digits: Boolean): EditText {
        parent.addView(text(label, 13f, R.color.muted, false).apply { setPadding(0, dp(10), 0, dp(2)) })
        val e = EditText(this).apply {
            setText(value ?: ""); setHint(hint)
            inputType = if (digits) InputType.TYPE_CLASS_NUMBER
                        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f); setTextColor(getColor(R.color.text))
            setHintTextColor(getColor(R.color.muted)); setBackgroundResource(R.drawable.bg_field)
            setPadding(dp(14), 0, dp(14), 0); isSingleLine = true
        }
        parent.addView(e, lp(52, 0))
        return e
    }

    private fun tag(parent: LinearLayout, t: String, color: Int) {
        parent.addView(text(t, 14f, color, true).apply { setPadding(0, dp(8), 0, 0) })
    }

    /**
     * Returns early on the first render, before any input exists, so draftOn stays false and the
     * saved values are shown.
     */
    private fun keepDraft() {
        if (!::innIn.isInitialized) return
        draft["inn"] = innIn.text.toString(); draft["last"] = lastIn.text.toString()
        draft["first"] = firstIn.text.toString(); draft["mid"] = midIn.text.toString()
        draft["bik"] = bikIn.text.toString(); draft["acc"] = accIn.text.toString()
        draftOn = true
    }
    override fun onPause() { super.onPause(); if (!fresh) keepDraft() }
    /**
     * Example: after a pause with "7701" typed in the INN field, the next render shows "7701" even
     * if the server has another INN.
     */
    private fun draftOrSaved(key: String, saved: String?) = if (draftOn) draft[key] else saved

    /**
     * Clears and rebuilds every card from z, the smz object, and from profile. Because it runs
     * again on every reload, it first captures any typed input so the new fields can be refilled.
     */
    private fun render(z: JSONObject) {
        // Сразу после сохранения черновик не снимаем, иначе запоминаем набранное.
        if (fresh) fresh = false else keepDraft()
        clear()
        topBar("Выплаты на карту")
        val p = profile ?: JSONObject()
        val npd = str(z, "npd")

        // Предупреждение о дне подключения.
        str(z, "warn")?.let { w ->
            card().apply {
                setBackgroundResource(R.drawable.bg_card)
                // daysLeft reads as 0 when missing, so the warning card shows whenever warn is
                // present, even without a day count.
                addView(text("⚠️ Осталось ${z.optInt("daysLeft")} дн. на подключение",
                    17f, R.color.accent_text, true))
                addView(text(w, 14.5f, R.color.text, false).apply { setPadding(0, dp(4), 0, 0) })
            }
        }
        if (z.optBoolean("blocked")) {
            card().apply {
                addView(text("Заказы сейчас не приходят", 17f, R.color.danger, true))
                // Prefers the server's workBlock text from the stored state and uses the fixed INN
                // hint only when that is absent.
                addView(text(Store.state?.let { str(it, "workBlock") }
                    ?: "Укажите ИНН и зарегистрируйтесь самозанятым в «Мой налог».",
                    14.5f, R.color.text, false).apply { setPadding(0, dp(4), 0, 0) })
            }
        }

        // ===== 1. Самозанятость: ИНН, статус и вход в «Мой налог». =====
        card().apply {
            addView(text("Самозанятость", 17f, R.color.text, true))
            addView(text("Работать в сервисе можно самозанятым. Нет статуса — " +
                "зарегистрируйтесь в приложении «Мой налог», это 5 минут и бесплатно.",
                14f, R.color.muted, false).apply { setPadding(0, dp(4), 0, 0) })
            // INN comes from the draft, else from smz, else from the profile.
            field(this, "ИНН (12 цифр) — «Мой налог» → Профиль",
                draftOrSaved("inn", str(z, "inn") ?: str(p, "inn")), "591900000000", true).also { innIn = it }
            // npd "yes" or "no" shows a verdict. Any other value shows the checking note only when
            // smz already holds an INN; with no INN, no tag appears.
            when (npd) {
                "yes" -> tag(this, "✓ Налоговая: вы самозанятый", R.color.ok)
                "no" -> tag(this, "✕ Налоговая не видит вас самозанятым", R.color.danger)
                else -> if (str(z, "inn") != null)
                    tag(this, "⏳ Проверяем в налоговой — обычно до минуты", R.color.muted)
            }
            addView(button("Открыть «Мой налог»", false) { openMyTax() }, lp(46, 10))
        }

        // ===== 2. Счёт для выплат (ФИО · БИК · счёт). =====
        card().apply {
            addView(text("Счёт для выплат", 17f, R.color.text, true))
            addView(text("Сюда автоматически приходят деньги, когда вы нажимаете «Вывести». " +
                "Возьмите номер счёта и БИК в приложении своего банка: карта → «Реквизиты». " +
                "Деньги придут на эту же карту.",
                14f, R.color.muted, false).apply { setPadding(0, dp(4), 0, 0) })
            field(this, "Фамилия", draftOrSaved("last", str(p, "lastName")), "как в паспорте", false).also { lastIn = it }
            field(this, "Имя", draftOrSaved("first", str(p, "firstName")), "как в паспорте", false).also { firstIn = it }
            field(this, "Отчество (если есть)", draftOrSaved("mid", str(p, "middleName")), "", false).also { midIn = it }
            field(this, "БИК банка (9 цифр)", draftOrSaved("bik", str(z, "bik")), "для Т-Банка 044525974", true).also { bikIn = it }
            // The saved account number is never put into the field; only a draft value can fill
            // it. The stored account appears in the hint, and an empty field on save means keep
            // it.
            val savedAcc = draftOrSaved("acc", null)
            field(this, "Номер счёта (20 цифр)", savedAcc,
                if (str(z, "account") != null) "сохранён: ${str(z, "account")}" else "40817810…", true).also { accIn = it }
            addView(text("Сбер: карта → «Реквизиты и выписки» → «Реквизиты счёта карты». " +
                "Т-Банк: карта → «Реквизиты».",
                12.5f, R.color.muted, false).apply { setPadding(0, dp(6), 0, 0) })
        }

        // ===== 3. Подключение автоматических выплат Т-Банка. =====
        z.optJSONArray("steps")?.let { steps ->
            if (z.optBoolean("auto") && steps.length() > 0) {
                // Shown only when auto is true and there is at least one step. canAuto decides
                // between the connected title and the setup explanation with the bank link.
                card().apply {
                    addView(text(if (z.optBoolean("canAuto"))
                        "⚡ Автоматические выплаты подключены" else "Подключение к выплатам Т-Банка",
                        17f, if (z.optBoolean("canAuto")) R.color.ok else R.color.text, true))
                    if (!z.optBoolean("canAuto")) {
                        addView(text("Один раз, ~10 минут. Т-Банк сам будет оформлять чеки " +
                            "в «Мой налог» за каждую выплату.",
                            14f, R.color.muted, false).apply { setPadding(0, dp(4), 0, dp(4)) })
                    }
                    for (i in 0 until steps.length()) {
                        val s = steps.getJSONObject(i); val done = s.optBoolean("done")
                        addView(LinearLayout(this@SmzActivity).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            setPadding(0, dp(8), 0, 0)
                            // A finished step shows a tick on the ok colour; an open step shows
                            // its 1-based number, so the third open step shows "3".
                            addView(text(if (done) "✓" else "${i + 1}", 14f,
                                if (done) R.color.ink else R.color.text, true).apply {
                                gravity = Gravity.CENTER
                                background = circle(getColor(if (done) R.color.ok else R.color.line), dp(28))
                            }, LinearLayout.LayoutParams(dp(28), dp(28)))
                            // The bank-wait suffix is added only while a step is flagged wait and
                            // not yet done.
                            addView(text(s.optString("title") +
                                if (s.optBoolean("wait") && !done) " — ждём банк" else "",
                                15f, R.color.text, done).apply { setPadding(dp(12), 0, 0, 0) },
                                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        })
                    }
                    str(z, "tbError")?.let {
                        addView(text("Банк: $it", 14f, R.color.danger, false).apply { setPadding(0, dp(8), 0, 0) })
                    }
                    if (!z.optBoolean("canAuto")) {
                        addView(text("Шаг 2: на сайте Т-Банка подтвердите личность. Шаги 3–4: «Мой налог» → " +
                            "Прочее → Партнёры → Т-Банк → разрешить и включить «Формировать чеки».",
                            13f, R.color.muted, false).apply { setPadding(0, dp(8), 0, 0) })
                        addView(button("Сайт Т-Банка для самозанятых", false) { open("https://smz.tbank-online.com") },
                            lp(46, 10))
                    }
                }
            }
        }
        // Чеки и налог — на отдельном экране «Самозанятость».
        val fns = z.optJSONObject("fns")
        // Exactly one of this card and the cash-income hint below is shown, depending on whether
        // smz has an fns object.
        if (fns != null) {
            card().apply {
                addView(text("Чеки и налог — во вкладке «Самозанятость»", 15f, R.color.text, true))
                addView(button("Открыть «Самозанятость»", false) {
                    startActivity(Intent(this@SmzActivity, SamActivity::class.java))
                }, lp(46, 10))
            }
        }
        // Без блока ФНС — подсказка, как самому внести доход за наличные поездки.
        if (fns == null) {
            card().apply {
                addView(text("За поездки наличными", 16f, R.color.text, true))
                addView(text("Деньги от пассажира у вас сразу — внесите этот доход " +
                    "в «Мой налог» сами: «Новая продажа» → «Поездки за неделю» → " +
                    "сумма → от физлица (налог 4%).",
                    14f, R.color.muted, false).apply { setPadding(0, dp(4), 0, 0) })
            }
        }
        // The save button goes in the bottom bar, separate from the scrolling cards.
        bottomBar().addView(button("Сохранить", true) { save() }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
    }

    /** Карточка чеков в «Мой налог»: подключение, подтверждение и оформление чеков. */
    private fun fnsCard(f: JSONObject) {
        // state "ok" shows status and, when needReceipts is above 0, a button to issue them;
        // "pending" offers to open the tax app and, if canCheck, a re-check; any other state shows
        // an optional error and a bind button.
        card().apply {
            val st = f.optString("state")
            addView(text(if (st == "ok") "✓ Чеки в «Мой налог» — автоматически" else "Чеки в «Мой налог»",
                17f, if (st == "ok") R.color.ok else R.color.text, true))
            if (st == "ok") {
                addView(text("«Пример» подключён в вашем «Мой налог». Чеки за поездки, " +
                    "оплаченные в приложении, оформляются сами.",
                    14f, R.color.muted, false).apply { setPadding(0, dp(4), 0, 0) })
                val need = f.optInt("needReceipts")
                if (need > 0) {
                    addView(text("Наличные и переводы: $need — на ${f.optInt("needSum")} ₽. " +
                        "По правилам налоговой чек за них оформляется по вашему нажатию.",
                        14.5f, R.color.text, false).apply { setPadding(0, dp(8), 0, 0) })
                    addView(button("Оформить чеки ($need)", true) { fnsPost("/api/driver/fns/receipt",
                        "Чеки отправлены в «Мой налог»") },
                        lp(50, 10))
                } else {
                    addView(text("Наличные и переводы: после каждой такой поездки появится кнопка «Оформить чек».",
                        13f, R.color.muted, false).apply { setPadding(0, dp(6), 0, 0) })
                }
            } else if (st == "pending") {
                addView(text(str(f, "hint")
                    ?: "Подтвердите запрос от «Примера» в приложении «Мой налог».",
                    14.5f, R.color.text, false).apply { setPadding(0, dp(4), 0, 0) })
                addView(button("Открыть «Мой налог»", true) { openMyTax() },
                    lp(50, 10))
                if (f.optBoolean("canCheck")) {
                    addView(button("Я подтвердил — проверить", false) { fnsPost("/api/driver/fns/check",
                        "Проверяем — обычно до минуты") },
                        lp(46, 8))
                }
            } else {
                str(f, "error")?.let {
                    addView(text(it, 14f, R.color.danger, false).apply { setPadding(0, dp(4), 0, 0) })
                }
                addView(text("Один раз, ~1 минута: нажмите «Подключить», затем подтвердите " +
                    "запрос в приложении «Мой налог». Дальше чеки за поездки оформляются сами, " +
                    "а налог считает налоговая.",
                    14f, R.color.muted, false).apply { setPadding(0, dp(4), 0, 0) })
                addView(button("Подключить «Мой налог»", true) { fnsPost("/api/driver/fns/bind",
                    "Запрос отправлен — откройте «Мой налог» и подтвердите") },
                    lp(50, 10))
            }
        }
    }

    /**
     * Sends an empty JSON body. On failure the error goes into a toast and the screen stays as it
     * is; on success it shows ok and reloads.
     */
    private fun fnsPost(path: String, ok: String) {
        if (sending) return; sending = true
        Api.call(this, "POST", path, JSONObject()) { res, e ->
            sending = false
            if (res == null) { toast(e); return@call }
            toast(ok); load()
        }
    }

    /**
     * Trims all inputs before sending. An empty account field sends keepAccount when the server
     * already has an account, and sends neither key when it has none.
     */
    private fun save() {
        if (sending) return
        val body = JSONObject()
            .put("inn", innIn.text.toString().trim())
            .put("lastName", lastIn.text.toString().trim())
            .put("firstName", firstIn.text.toString().trim())
            .put("middleName", midIn.text.toString().trim())
            .put("bik", bikIn.text.toString().trim())
        val acc = accIn.text.toString().trim()
        val z = Store.state?.optJSONObject("smz")
        if (acc.isNotEmpty()) body.put("account", acc)
        else if (z != null && str(z, "account") != null) body.put("keepAccount", true)
        sending = true
        Api.call(this, "POST", "/api/driver/requisites", body) { st, e ->
            sending = false
            if (st == null) { toast(e); return@call }
            Store.setState(st); toast("Сохранено")
            // The draft is dropped and fresh is set before load, so the render that follows shows
            // what the server now holds, not the old input.
            draft.clear(); draftOn = false; fresh = true; load()
        }
    }

    private fun openMyTax() {
        val pkg = "com.gnivts.selfemployed"
        // Opens the installed tax app by package name; without it, falls back to the tax web
        // cabinet in a browser.
        val i = packageManager.getLaunchIntentForPackage(pkg)
        if (i != null) startActivity(i) else open("https://lknpd.nalog.ru")
    }

    private fun open(url: String) {
        // Any exception from startActivity, for example when no app can handle the link, becomes a
        // "browser not found" toast instead of a crash.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: Exception) { toast("Не найден браузер") }
    }
}
