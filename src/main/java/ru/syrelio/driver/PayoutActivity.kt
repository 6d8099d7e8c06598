/*
 * Runs a payout screen in two modes, chosen by the picking flag: a form for the amount and
 * destination, and a searchable bank list. Every render() clears the screen and rebuilds it from
 * the fields, so all screen state lives in those fields. Balance, minimum, reserve, fee rates and
 * the saved destination are read once from the money object in Store.state. feeFor drives the live
 * breakdown, the fee pills in the bank list, the Т-Банк tip and the success dialog. Picking a
 * bank, tapping a chip or saving a phone sets a field and calls render(); typing the amount only
 * reruns refresh; send() posts the request and closes the screen after confirmation.
 */
package ru.syrelio.driver

import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Вывод денег:
 * сумма с быстрыми чипами → выбор банка из справочника (с поиском и группами) →
 * подтверждение куда придёт и сколько, с комиссией банка и подсказкой Т-Банка.
 * Баланс/резерв/минимум и комиссии банков приходят с сервера.
 */
class PayoutActivity : ScreenActivity() {

    /**
     * Server figures read through opt* calls with defaults: available, payoutMin, reserve,
     * feeTbankPct, feeOtherPct, feeOtherFix and dest. When it is empty, every amount reads as 0.
     */
    private var money = JSONObject()
    /**
     * Requested amount in whole roubles. refresh overwrites it from the field on every keystroke,
     * so the field is the source of truth while the form is shown.
     */
    private var amount = 0L
    /**
     * Null until a bank is known. While it is null the submit button stays disabled and send()
     * returns at once.
     */
    private var bank: String? = null
    private var phone = ""
    private var holder = ""
    private var picking = false          // показываем список банков вместо основного экрана
    private var query = ""
    /**
     * Points at the amount field of the most recently built form. editPhone and send read it
     * instead of the amount field.
     */
    private var amountInput: EditText? = null
    /**
     * Set for the whole request so a second tap cannot send a second POST.
     */
    private var sending = false

    // Справочник банков: название → цвет бейджа → инициалы в кружке.
    companion object {
        /**
         * Order matters: index 0 must be Т-Банк (the tip's comparison bank and the "cheapest"
         * group), and indices 1 to POPULAR form the popular group.
         */
        val BANKS = listOf(
            Triple("Т-Банк", 0xFFFFDD2D.toInt(), "Т"),
            Triple("Сбербанк", 0xFF1A9F29.toInt(), "С"),
            Triple("ВТБ", 0xFF0A2896.toInt(), "В"),
            Triple("Альфа-Банк", 0xFFEF3124.toInt(), "А"),
            Triple("Газпромбанк", 0xFF0D3C7E.toInt(), "Г"),
            Triple("Озон Банк", 0xFF7B3FE4.toInt(), "О"),
            Triple("Яндекс Банк", 0xFFC8102E.toInt(), "Я"),
            Triple("Урал ФД", 0xFFB8860B.toInt(), "Ур"),
            Triple("Абсолют Банк", 0xFF2E8B57.toInt(), "Аб"),
            Triple("Ак Барс", 0xFF00A651.toInt(), "Ак"),
            Triple("Банк ДОМ.РФ", 0xFF2D5BE3.toInt(), "Д"),
            Triple("Банк Санкт-Петербург", 0xFFB22222.toInt(), "СП"),
            Triple("Банк Уралсиб", 0xFF4B2C82.toInt(), "Ус"),
            Triple("Вайлдберриз Банк", 0xFFA12BD6.toInt(), "W"),
            Triple("Кредит Европа Банк", 0xFFD7263D.toInt(), "КЕ"),
            Triple("МКБ", 0xFFE4002B.toInt(), "М"),
            Triple("МТС Банк", 0xFFE30611.toInt(), "МТ"),
            Triple("ОТП Банк", 0xFF52AE30.toInt(), "ОТ"),
            Triple("Почта Банк", 0xFF1D3F8F.toInt(), "П"),
            Triple("ПСБ", 0xFFF26F21.toInt(), "ПС"),
            Triple("Райффайзенбанк", 0xFFE0C400.toInt(), "Р"),
            Triple("Ренессанс Банк", 0xFF7A1F5C.toInt(), "Рн"),
            Triple("Росбанк", 0xFFD0021B.toInt(), "Рб"),
            Triple("Россельхозбанк", 0xFF007A3D.toInt(), "РС"),
            Triple("Свой Банк", 0xFF5C6BC0.toInt(), "Св"),
            Triple("Совкомбанк", 0xFF1F3B8C.toInt(), "Ск"),
            Triple("Точка", 0xFF7F3DFF.toInt(), "Тч"),
            Triple("Хоум Банк", 0xFFE31E24.toInt(), "Х"),
            Triple("Экспобанк", 0xFF0B5FA5.toInt(), "Э"),
        )
        /**
         * With 7, the popular group is entries 1 through 7 (Сбербанк to Урал ФД), and everything
         * from index 8 on goes to the A–Z group.
         */
        private const val POPULAR = 7
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val st = Store.state
        // Falls back to an empty object so every later opt call returns its default instead of
        // failing.
        money = st?.optJSONObject("money") ?: JSONObject()
        // банк и номер по умолчанию — из сохранённого назначения выплаты
        money.optJSONObject("dest")?.let {
            bank = it.str("bank")
            phone = it.str("phone") ?: ""
            holder = it.str("name") ?: ""
        }
        // The form opens with the whole available balance filled in.
        amount = money.optLong("available")
        render()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // In picker mode, Back returns to the form instead of leaving the screen.
        if (picking) { picking = false; render() } else super.onBackPressed()
    }

    // Комиссия: процент с сервера (по умолчанию 0,5% у Т-Банка, 1,5% у остальных)
    // плюс фиксированная часть у остальных банков.
    private fun isTbank(b: String?) = b != null && Regex(
        "(?iu)т-?\\s*банк|тинькофф|tinkoff|t-?bank"
    ).containsMatchIn(b)
    /**
     * Server percentage with a local default. For example, with no feeOtherPct, a bank other than
     * Т-Банк uses 1.5.
     */
    private fun pctFor(b: String?) =
        money.optDouble(if (isTbank(b)) "feeTbankPct" else "feeOtherPct",
            if (isTbank(b)) 0.5 else 1.5)
    // У Т-Банка нет фиксированной части — там только процент.
    private fun fixFor(b: String?): Long =
        if (isTbank(b)) 0L else money.optLong("feeOtherFix")

    /**
     * The percentage part is rounded up to a whole rouble. Example: 1000 at 1.5% with feeOtherFix
     * 5 gives ceil(15.0)+5 = 20; 333 at 1.5% gives ceil(4.995) = 5 before the fixed part.
     */
    private fun feeFor(b: String?, a: Long): Long =
        Math.ceil(a * pctFor(b) / 100.0).toLong() + fixFor(b)
    /**
     * Whole percentages drop the fraction and others use a decimal comma: 2.0 → "2%", 1.5 →
     * "1,5%".
     */
    private fun pctStr(p: Double) =
        (if (p % 1.0 == 0.0) p.toLong().toString() else p.toString().replace('.', ',')) + "%"

    /** Подпись комиссии: «1,5% + 5 ₽», «0,5%». */
    private fun feeLabel(b: String?) =
        pctStr(pctFor(b)) + (if (fixFor(b) > 0) " + " + rub(fixFor(b)) else "")

    private fun render() {
        clear()
        // The picker adds nothing to the bottom bar, so clearing it here keeps the form's button
        // from staying visible over the bank list.
        bottomBar().removeAllViews()  // кнопка внизу — только на основном экране
        if (picking) renderBanks() else renderMain()
    }

    private fun section(parent: LinearLayout, t: String) =
        parent.addView(text(t, 12f, R.color.muted, true))

    /** Кружок-бейдж с инициалами банка */
    private fun bankBadge(name: String, size: Int = 40): TextView {
        // Names typed in by hand are not in BANKS. They get their first letter, uppercased, on a
        // grey badge.
        val spec = BANKS.firstOrNull { it.first == name }
        val label = spec?.third ?: name.take(1).uppercase()
        val badge = text(label, if (size > 40) 17f else 14f, R.color.text, true)
        badge.gravity = android.view.Gravity.CENTER
        // на жёлтом Т-бейдже текст — тёмный
        badge.setTextColor(if (spec?.second == 0xFFFFDD2D.toInt()) 0xFF121417.toInt() else 0xFFFFFFFF.toInt())
        val bg = GradientDrawable()
        bg.setColor(spec?.second ?: 0xFF3A3F46.toInt())
        bg.cornerRadius = dp(12).toFloat()
        badge.background = bg
        return badge
    }

    // ── основной: сумма + куда придёт ─────────────────────────────────────
    private fun renderMain() {
        topBar("Вывод денег")
        val available = money.optLong("available")
        val min = money.optLong("payoutMin")

        // One label/value line of the breakdown. The bold variant is the "you receive" total.
        fun row(t: String, v: String, bold: Boolean = false, tint: Int = R.color.text): LinearLayout {
            val r = LinearLayout(this); r.orientation = LinearLayout.HORIZONTAL
            r.setPadding(0, dp(4), 0, dp(4))
            r.addView(text(t, if (bold) 16f else 14f, if (bold) R.color.text else R.color.muted, bold),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            r.addView(text(v, if (bold) 16f else 14f, tint, true))
            return r
        }

        fun refresh(e: EditText, calc: LinearLayout, tip: TextView,
            min: Long, available: Long, go: Button) {
            // Empty or non-numeric input counts as 0, which disables the button.
            amount = e.text.toString().toLongOrNull() ?: 0
            val fee = if (amount > 0) feeFor(bank, amount) else 0L
            // Clamped so a fee larger than a small amount never shows a negative payout.
            val receive = (amount - fee).coerceAtLeast(0)
            calc.removeAllViews()
            calc.addView(row("Списываем со счёта", rub(amount)))
            calc.addView(row("Комиссия банка " + feeLabel(bank), "−" + rub(fee)))
            // разделитель
            val line = View(this)
            line.setBackgroundColor(getColor(R.color.line))
            calc.addView(line, LinearLayout.LayoutParams(MATCH_PARENT, 1).also { it.topMargin = dp(6); it.bottomMargin = dp(4) })
            calc.addView(row("Придёт на карту", rub(receive), bold = true, tint = R.color.ok))
            // подсказка «через Т-Банк придёт больше» — только когда выбран
            // другой банк и сумма больше нуля.
            val tbankFrom = BANKS.first().first  // Т-Банк
            // Example: 1000 to another bank with fix 5 gives receive 980. Via Т-Банк at 0.5% it
            // would be 995, so the tip shows +15.
            if (bank != null && !isTbank(bank) && amount > 0) {
                val viaTbank = amount - feeFor(tbankFrom, amount)
                tip.text = "💡 На карту Т-Банка комиссия ${feeLabel(tbankFrom)} — пришло бы ${rub(viaTbank)} (+${rub(viaTbank - receive)})"
                tip.visibility = View.VISIBLE
            } else tip.visibility = View.GONE
            // Submit is allowed only with a bank, min ≤ amount ≤ available, a positive payout and
            // a phone. Example: min 500, available 3200, amount 400 → disabled.
            val ok = bank != null && amount >= min && amount <= available && receive > 0 && phone.isNotBlank()
            go.text = if (amount > 0 && receive > 0) "Вывести " + rub(receive) else "Вывести"
            go.isEnabled = ok; go.alpha = if (ok) 1f else 0.5f
        }

        // сумма
        val card = card()
        section(card, "СУММА")
        val input = LinearLayout(this); input.orientation = LinearLayout.HORIZONTAL
        input.gravity = android.view.Gravity.BOTTOM
        val etAmount = EditText(this).apply {
            // An amount of 0 shows an empty field with the "0" hint.
            setText(if (amount > 0) amount.toString() else ""); hint = "0"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            textSize = 38f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(getColor(R.color.text)); setHintTextColor(getColor(R.color.muted))
            background = null; setPadding(0, 0, 0, 0)
            // Puts the cursor after the prefilled digits.
            setSelection(text.length)
        }
        amountInput = etAmount
        input.addView(etAmount, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        input.addView(text("₽", 24f, R.color.muted, true).also { it.setPadding(dp(6), 0, 0, dp(6)) })
        card.addView(input)

        val chips = LinearLayout(this); chips.orientation = LinearLayout.HORIZONTAL
        // Preset chips are kept only inside [min, available], and the full balance is always added
        // as "Всё". Example: min 500, available 3200 → 500, 1000, 3200. If available equals a
        // preset, both chips read "Всё".
        val options = listOf(500L, 1000L, 5000L).filter { min <= it && it <= available } + available
        options.forEachIndexed { i, a ->
            val chip = button(if (a == available) "Всё" else "%,d".format(a).replace(',', ' '),
                primary = a == amount) { setAmount(a) }
            chip.textSize = 13.5f; chip.setPadding(0, 0, 0, 0)
            val lp = LinearLayout.LayoutParams(0, dp(38), 1f)
            if (i > 0) lp.marginStart = dp(6)
            chips.addView(chip, lp)
        }
        card.addView(chips, lp(ViewGroup.LayoutParams.WRAP_CONTENT, topM = 8))
        card.addView(text("Доступно " + rub(available) + " · " + rub(money.opt("reserve")) +
            " остаются на счёте" + (if (min > 0) " · от " + rub(min) else ""), 12.5f, R.color.muted, false)
            .also { it.setPadding(0, dp(8), 0, 0) })

        // куда
        val toCard = card()
        section(toCard, "КУДА · ПО НОМЕРУ ТЕЛЕФОНА (СБП)")
        val to = LinearLayout(this); to.orientation = LinearLayout.HORIZONTAL
        to.gravity = android.view.Gravity.CENTER_VERTICAL
        to.setPadding(0, dp(8), 0, 0)
        to.isClickable = true
        // Opening the picker always starts with an empty search.
        to.setOnClickListener { picking = true; query = ""; render() }
        bank?.let { to.addView(bankBadge(it), LinearLayout.LayoutParams(dp(40), dp(40))) }
        val toText = LinearLayout(this); toText.orientation = LinearLayout.VERTICAL
        // Left padding is used only when a badge sits before the text.
        toText.setPadding(if (bank != null) dp(12) else 0, 0, dp(6), 0)
        toText.addView(text(bank ?: "Выберите банк", 16f,
            if (bank != null) R.color.text else R.color.accent_text, true))
        // Phone and holder are shown only if present, joined by " · ".
        val parts = listOf(phone, holder).filter { it.isNotBlank() }.joinToString(" · ")
        toText.addView(text(parts.ifEmpty { "Номер телефона не указан" }, 13f, R.color.muted, false))
        to.addView(toText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        to.addView(text("›", 22f, R.color.muted, false))
        toCard.addView(to)
        text("Изменить номер", 13.5f, R.color.accent_text, true).let {
            it.setPadding(0, dp(10), 0, 0); it.isClickable = true
            it.setOnClickListener { editPhone() }
            toCard.addView(it)
        }

        // расчёт
        val calcCard = card()
        val calc = LinearLayout(this); calc.orientation = LinearLayout.VERTICAL
        calcCard.addView(calc)

        val tip = text("", 13f, R.color.ok, false)
        tip.setPadding(dp(12), dp(10), dp(12), dp(10))
        tip.background = GradientDrawable().apply {
            setColor(getColor(R.color.ok_bg)); cornerRadius = dp(14).toFloat()
        }
        // The tip goes straight into the screen body under the breakdown card. refresh toggles its
        // visibility.
        box.addView(tip, lp(ViewGroup.LayoutParams.WRAP_CONTENT, topM = 10))

        // кнопка — внизу
        val bar = bottomBar()
        val go = button("Вывести", primary = true) { send() }
        go.textSize = 17f
        bar.addView(go, lp(54, topM = 0))
        val note = text("Обычно приходит в течение дня", 12.5f, R.color.muted, false)
        note.gravity = android.view.Gravity.CENTER
        bar.addView(note, lp(ViewGroup.LayoutParams.WRAP_CONTENT, topM = 6))

        // пересчёт при каждом изменении суммы
        etAmount.addTextChangedListener(object : TextWatcher {
            // Only the breakdown, tip and button change while typing. The rest of the form is not
            // rebuilt.
            override fun afterTextChanged(s: Editable?) = refresh(etAmount, calc, tip, min, available, go)
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        // Fills the breakdown for the prefilled amount, since the watcher fires only on later
        // changes.
        refresh(etAmount, calc, tip, min, available, go)
    }

    // ── номер ─────────────────────────────────────────────────────────────
    private fun setAmount(a: Long) { amount = a; render() }

    /** Ввод номера для СБП; номер приводится к виду +7XXXXXXXXXX. */
    private fun editPhone() {
        val inputText = EditText(this).apply {
            setText(phone)  // по умолчанию — текущий номер
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            textSize = 20f; setTextColor(getColor(R.color.text)); setPadding(dp(4), dp(10), dp(4), dp(10))
        }
        val v = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(6), dp(22), 0); addView(inputText)
        }
        AlertDialog.Builder(this).setTitle("Номер для перевода (СБП)")
            .setMessage("Деньги придут на карту, привязанную к этому номеру в выбранном банке.")
            .setView(v)
            .setPositiveButton("Готово") { _, _ ->
                var n = inputText.text.toString().filter { it.isDigit() }
                // Digits only, then normalised. Example: "8 (912) 345-67-89" → "89123456789" →
                // "79123456789".
                if (n.length == 11 && n.startsWith("8")) n = "7" + n.drop(1)
                // A 10-digit number without a country code gets 7 in front: "9123456789" →
                // "79123456789".
                if (n.length == 10) n = "7$n"
                // The typed amount is saved before the rebuild so it survives the re-render. Any
                // other length is rejected with a toast and phone stays as it was.
                if (n.length == 11 && n.startsWith("7")) { phone = "+" + n; amount = amountInput?.text?.toString()?.toLongOrNull() ?: amount; render() }
                else toast("Номер: +7 и 10 цифр")
            }
            .setNegativeButton("Отмена", null).show()
    }

    // ── выбор банка ───────────────────────────────────────────────────────
    private fun renderBanks() {
        topBar("Выберите банк")

        val search = EditText(this)
        search.hint = "🔍  Найти банк"
        // Restores the current query when the list is rebuilt.
        search.setText(query)
        search.setTextColor(getColor(R.color.text))
        search.setHintTextColor(getColor(R.color.muted))
        search.setBackgroundResource(R.drawable.bg_field)
        search.setPadding(dp(14), dp(11), dp(14), dp(11))
        search.isSingleLine = true
        box.addView(search, lp(ViewGroup.LayoutParams.WRAP_CONTENT, topM = 12))

        val list = LinearLayout(this); list.orientation = LinearLayout.VERTICAL
        box.addView(list, lp(ViewGroup.LayoutParams.WRAP_CONTENT, topM = 4))

        // Rebuilds only the list under the search field, so the field keeps focus while typing.
        fun fill(list: LinearLayout) {
            list.removeAllViews()
            // Lowercasing both sides makes the substring match ignore case. A blank or
            // whitespace-only query shows the grouped view.
            val q = query.trim().lowercase()
            val all = BANKS.map { it.first }
            if (q.isEmpty()) {
                // The first entry alone forms the cheapest group, before the popular and
                // alphabetical groups.
                group(list, "ДЕШЕВЛЕ ВСЕГО", listOf(all.first()))
                group(list, "ПОПУЛЯРНЫЕ", all.subList(1, POPULAR + 1))
                group(list, "ВСЕ БАНКИ · А–Я", all.drop(POPULAR + 1).sorted())
            } else {
                val hit = all.filter { it.lowercase().contains(q) }
                // No matches shows a message, but the manual-entry link below is still added.
                if (hit.isEmpty()) list.addView(text("Не нашли «${query.trim()}»", 14f, R.color.muted, false),
                    lp(ViewGroup.LayoutParams.WRAP_CONTENT, topM = 12))
                else group(list, "НАЙДЕНО", hit)
            }
            // ручной ввод — всегда в конце
            list.addView(text("Нет вашего банка? Нажмите — впишем вручную", 14f, R.color.accent_text, true)
                .also { it.setPadding(0, dp(16), 0, dp(8)); it.isClickable = true
                    // Added after every list state, so a bank missing from BANKS can always be
                    // typed in.
                    it.setOnClickListener { otherBank() } })
        }

        search.addTextChangedListener(object : TextWatcher {
            // Keeps query in sync so fill and later rebuilds see the same text.
            override fun afterTextChanged(s: Editable?) { query = s?.toString() ?: ""; fill(list) }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        fill(list)
    }

    /**
     * Adds a titled block of tappable bank rows, each followed by a 1 px divider. Tapping a row
     * calls pick.
     */
    private fun group(parent: LinearLayout, title: String, names: List<String>) {
        parent.addView(text(title, 11.5f, R.color.muted, true), lp(ViewGroup.LayoutParams.WRAP_CONTENT, topM = 12))
        names.forEach { n ->
            val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
            row.gravity = android.view.Gravity.CENTER_VERTICAL
            row.setPadding(0, dp(9), 0, dp(9))
            row.isClickable = true
            row.setOnClickListener { pick(n) }
            row.addView(bankBadge(n), LinearLayout.LayoutParams(dp(38), dp(38)))
            // у «Урал ФД» подписан город
            val name = text(n + (if (n == "Урал ФД") "  · Пермь" else ""), 15f, R.color.text, n == bank)
            name.setPadding(dp(12), 0, 0, 0)
            row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Any name that isRTbank matches gets the green "выгоднее" fee pill. The others get a
            // neutral one.
            val own = isTbank(n)
            val fee = text(feeLabel(n) + (if (own) " · выгоднее" else ""), 12f, R.color.text, true)
            fee.setTextColor(getColor(if (own) R.color.ok else R.color.muted))
            fee.setPadding(dp(8), dp(3), dp(8), dp(3))
            fee.background = GradientDrawable().apply {
                setColor(getColor(if (own) R.color.ok_bg else R.color.surface2)); cornerRadius = dp(8).toFloat()
            }
            row.addView(fee)
            if (n == bank) row.addView(text("  ✓", 16f, R.color.accent_text, true))
            parent.addView(row)
            val sep = View(this); sep.setBackgroundColor(getColor(R.color.line))
            parent.addView(sep, LinearLayout.LayoutParams(MATCH_PARENT, 1))
        }
    }

    /**
     * Stores the choice and returns to the form in one rebuild.
     */
    private fun pick(n: String) { bank = n; picking = false; render() }

    private fun otherBank() {
        val inputText = EditText(this).apply { hint = "Название банка"; setTextColor(getColor(R.color.text)); isSingleLine = true }
        val v = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(6), dp(22), 0); addView(inputText) }
        AlertDialog.Builder(this).setTitle("Ваш банк").setView(v)
            .setPositiveButton("Готово") { _, _ -> val b = inputText.text.toString().trim(); if (b.length >= 2) pick(b.take(40)) }
            .setNegativeButton("Отмена", null).show()
    }

    // ── отправка ──────────────────────────────────────────────────────────
    private fun send() {
        if (sending) return
        // With no bank, nothing is sent. The button is disabled in that case anyway.
        val b = bank ?: return
        // The amount is read from the field, not from the amount field. Non-numeric text becomes
        // 0.
        val a = amountInput?.text?.toString()?.toLongOrNull() ?: 0L

        sending = true

        Api.call(this, "POST", "/api/driver/payouts",
            JSONObject().put("amount", a).put("bank", b).put("phone", phone)) { r, err ->
            sending = false
            // sending is cleared first, so a failed request lets the user try again right away.
            if (r == null) return@call toast(err)
            // The response replaces the shared state.
            Store.setState(r)
            // The amount shown is recomputed with the same feeFor used in the breakdown. The
            // dialog cannot be dismissed; only "Хорошо" closes it, and that also finishes the
            // screen.
            AlertDialog.Builder(this).setTitle("Заявка отправлена")
                .setMessage(rub(a - feeFor(b, a)) + " придут на " + b + " по номеру " + phone +
                    ". Обычно в течение дня — статус виден в «Лицевом счёте».")
                .setPositiveButton("Хорошо") { _, _ -> finish() }
                .setCancelable(false).show()
        }
    }
}
