/*
 * Builds the driver profile screen from the server's profile JSON and lets the driver edit the SBP
 * transfer details. onResume calls load, load fetches /api/driver/profile, and render wipes the
 * screen and rebuilds the header and the cards of rows. Avatar data comes from Store.state rather
 * than from the profile response. Saving in editSbp posts to /api/driver/sbp and then calls load
 * again, so the screen shows the saved values.
 */
package ru.syrelio.driver

import android.app.AlertDialog
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject

/** Профиль водителя: данные, машины, приоритет, СБП и лицевой счёт. */
class ProfileActivity : ScreenActivity() {

    /**
     * Reloading on every resume refreshes the profile after the driver returns from the avatar,
     * cars or wallet screens opened from here.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        // The loading placeholder appears only on the first open, while the screen is empty; on
        // later reloads the old content stays visible until render clears it.
        if (box.childCount == 0) {
            topBar("Профиль")
            box.addView(text("Загрузка…", 16f, R.color.muted, false), lp(ViewGroup.LayoutParams.WRAP_CONTENT, 16))
        }
        // On failure the error view gets a retry action that calls load again; on success render
        // builds the whole screen from the response.
        Api.call(this, "GET", "/api/driver/profile") { res, err ->
            if (res == null) showError("Профиль", err) { load() } else render(res)
        }
    }

    private fun render(p: JSONObject) {
        // Clearing first keeps repeated renders from each resume or save from stacking duplicate
        // views.
        clear(); topBar("Профиль")
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(16), 0, dp(8))
        }
        val name = p.str("name") ?: ""
        // Takes the first letter of each of the first two non-blank words, so "иван петров
        // сергеевич" gives "ИП"; a missing name gives an empty circle.
        val initials = name.split(" ").filter { it.isNotBlank() }.take(2).map { it.take(1) }.joinToString("").uppercase()
        // Аватар: круг с инициалами, при наличии — фото поверх
        val avatarFrame = android.widget.FrameLayout(this).apply {
            isClickable = true
            setOnClickListener { startActivity(android.content.Intent(this@ProfileActivity, AvatarActivity::class.java)) }
        }
        val initialsView = text(initials, 34f, R.color.ink, true)
        initialsView.gravity = Gravity.CENTER
        initialsView.background = circle(getColor(R.color.accent), dp(96))
        avatarFrame.addView(initialsView, android.widget.FrameLayout.LayoutParams(dp(96), dp(96)))
        // Children of the FrameLayout stack in the order they are added, so the photo covers the
        // initials and the camera badge sits on top of both.
        val avImg = android.widget.ImageView(this).apply {
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
            background = circle(getColor(R.color.surface2), dp(96))
            clipToOutline = true
        }
        avatarFrame.addView(avImg, android.widget.FrameLayout.LayoutParams(dp(96), dp(96)))
        // Значок «камера» — намёк, что аватар меняется
        val camera = text("📷", 14f, R.color.text, false)
        camera.gravity = Gravity.CENTER
        camera.background = circle(getColor(R.color.surface), dp(32), dp(2), getColor(R.color.line))
        avatarFrame.addView(camera, android.widget.FrameLayout.LayoutParams(dp(32), dp(32),
            Gravity.END or Gravity.BOTTOM))
        // Фото скрыто, пока не загрузится
        Store.state?.optJSONObject("driver")?.optJSONObject("avatar")?.str("url")
            .let { Img.load(this, avImg, it) { ok -> avImg.visibility = if (ok) View.VISIBLE else View.GONE } }
        // The avatar URL may be null; the callback shows the photo only when Img.load reports
        // success, so the initials stay visible otherwise.
        head.addView(avatarFrame, LinearLayout.LayoutParams(dp(96), dp(96)))
        // Null name parts are skipped, and when all three are missing the heading falls back to
        // the plain name field.
        val fullName = listOfNotNull(p.str("lastName"), p.str("firstName"), p.str("middleName")).joinToString(" ")
        head.addView(text(if (fullName.isEmpty()) name else fullName, 20f, R.color.text, true).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(10), 0, 0)
        })
        val since = p.optString("since")
        head.addView(text(buildString {
            append("Поездок: ").append(p.optInt("trips")).append(" · с нами с ").append(DocsActivity.ruDate(since))
        }, 14f, R.color.muted, false).apply { gravity = Gravity.CENTER_HORIZONTAL })
        box.addView(head)

        val pr = p.optJSONObject("priority") ?: JSONObject()
        val docs = p.optJSONObject("docs") ?: JSONObject()

        val c = card(); listRow(c, "ID водителя", p.optLong("id").toString())
        // The phone is stored without a leading plus, so one is prepended for display.
        listRow(c, "Номер телефона", "+" + p.optString("phone"))
        // A missing avatar object gives "none", and a missing status gives an empty string; both
        // fall through to the "optional" text.
        val avatarStatus = Store.state?.optJSONObject("driver")?.optJSONObject("avatar")?.optString("status") ?: "none"
        val avatarText = when (avatarStatus) {
                "ok" -> "Добавлено — пассажиры видят его"
                "pending" -> "На проверке"
                "rejected" -> "Не подошло — загрузите другое"
                else -> "По желанию — нажмите, чтобы добавить"
            }
        listRow(
            c, "Фото профиля", avatarText,
            if (avatarStatus == "rejected") R.color.danger else R.color.muted,
        ) { startActivity(android.content.Intent(this, AvatarActivity::class.java)) }
        listRow(c, "Мои машины", buildString {
            append(listOfNotNull(p.str("car"), p.str("color"), p.str("plate")).joinToString(" "))
            // The year is shown only when it is positive, e.g. 2019 becomes ", 2019 г."; a missing
            // year reads as 0 and is left out.
            if (p.optInt("year") > 0) append(", ").append(p.optInt("year")).append(" г.")
        }) { startActivity(android.content.Intent(this, CarsActivity::class.java)) }
        val priorityText: String
        // The sticker priority wins over the manual one; the manual text gets an end date only
        // when manualUntil is present, otherwise a sticker hint is shown.
        if (pr.optBoolean("sticker")) {
            priorityText = "Повышенный приоритет (реклама на авто) — ещё " + pr.optInt("stickerDaysLeft") + " дн."
        } else {
            if (pr.optBoolean("manual")) {
                var untilText = ""
                val until = pr.str("manualUntil")
                if (until != null) {
                    untilText = " до " + DocsActivity.ruDate(until)
                }
                priorityText = "Повышенный приоритет$untilText"
            } else {
                priorityText = "Реклама на автомобиле: наклейка на заднем стекле"
            }
        }
        // The row colour follows the active flag alone, independent of which of the three texts
        // was chosen.
        listRow(c, "Приоритет и сниженное вознаграждение", priorityText, if(pr.optBoolean("active")) R.color.accent_text else R.color.muted) { DocsActivity.open(this, "sticker") }
        listRow(c, "Вознаграждение сервиса", p.optInt("commissionPct").toString() + "%")
        // Only tripKind "taxi" shows the permit; any other value, including a missing one, shows
        // the crewed car rental wording.
        listRow(
            c,
            "Как оформляются поездки",
            if (p.optString("tripKind") == "taxi") "Такси — разрешение ${p.optString("taxiPermit")}"
            else "Договор аренды авто с экипажем: вы — арендодатель, пассажир — арендатор. Договор на каждую поездку создаётся сам",
        )

        val docsCard = card()
        listRow(docsCard, "ИНН", p.str("inn") ?: "Не указан")
        // Открытая заявка по документам, если есть
        val open = docs.optJSONObject("open")
        // The request row appears only when the docs object holds an open request, and tapping it
        // opens the documents screen without a specific section.
        if (open != null) {
            listRow(docsCard, "Заявка: " + open.optString("kindTitle"),
                open.optString("statusTitle"), R.color.accent_text) {
                DocsActivity.open(this, null)
            }
        }
        // Реквизиты СБП и приём переводов от пассажира
        val sbp = p.optJSONObject("sbp") ?: JSONObject()
        val sbpCard = card()
        // A missing accept key counts as accepting, so drivers with no SBP data see an empty
        // details line in the ok colour rather than the "not accepting" text.
        listRow(
            sbpCard,
            "Переводы по СБП",
            if (sbp.optBoolean("accept", true))
                listOfNotNull(sbp.str("phone"), sbp.str("bank"), sbp.str("name")).joinToString(" · ")
            else "Не принимаю — заказы «перевод СБП» не приходят",
            if (sbp.optBoolean("accept", true)) R.color.ok else R.color.muted,
        ) { editSbp(sbp) }

        val balanceCard = card()
        // The raw balance value is passed to rub unchanged, whatever JSON type the server sent.
        listRow(balanceCard, "Лицевой счёт", "${rub(p.opt("balance"))} · вывод и пополнение") { startActivity(android.content.Intent(this, WalletActivity::class.java)) }
    }

    /** Реквизиты для перевода по СБП + переключатель приёма. */
    private fun editSbp(sbp: JSONObject) {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        // Each call appends a label and then its input to the form, so the order of calls sets the
        // order of the fields on screen.
        fun field(label: String, value: String?, hint: String, type: Int): EditText {
            form.addView(TextView(this).apply {
                text = label
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(getColor(R.color.muted))
                setPadding(0, dp(10), 0, dp(2))
            })
            return EditText(this).also {
                it.setText(value ?: ""); it.hint = hint; it.inputType = type; it.setSingleLine(true)
                form.addView(it)
            }
        }
        val phone = field("Номер для перевода", sbp.str("phone"), "+7 900 000-00-00",
            InputType.TYPE_CLASS_PHONE)
        // Банк можно ввести вручную или выбрать из списка
        val bank = field("Банк", sbp.str("bank"), "Сбербанк, Т-Банк, ВТБ…",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // Банки для быстрого выбора
        val banks = arrayOf("Сбербанк", "Т-Банк", "ВТБ", "Альфа-Банк", "Газпромбанк",
            "Озон Банк", "Совкомбанк", "Почта Банк", "Райффайзенбанк")
        // Choosing a bank from the list only overwrites the bank field text; the driver can still
        // edit it afterwards.
        form.addView(TextView(this).apply {
            text = "Выбрать банк из списка ›"
            setTextColor(getColor(R.color.accent_text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(0, dp(6), 0, dp(4))
            setOnClickListener {
                AlertDialog.Builder(this@ProfileActivity)
                    .setItems(banks) { _, w -> bank.setText(banks[w]) }
                    .show()
            }
        })
        val name = field("Имя получателя (как в банке)", sbp.str("name"), "Например: Дмитрий П.",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // The switch starts from the same default of true that render uses, so the dialog matches
        // the row it was opened from.
        val accept = Switch(this).apply {
            text = "Принимаю переводы"; isChecked = sbp.optBoolean("accept", true)
            setPadding(0, dp(14), 0, dp(6))
        }
        form.addView(accept)
        form.addView(TextView(this).apply {
            text = "Выключите — заказы, где пассажир платит переводом, вам приходить не будут."
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTextColor(getColor(R.color.muted))
        })

        // The positive button closes the dialog before the request finishes, so a failed save is
        // reported only by a toast, and the typed values are not kept.
        AlertDialog.Builder(this)
            .setTitle("Переводы по СБП")
            .setView(form)
            .setPositiveButton("Сохранить") { _, _ ->
                val body = JSONObject()
                    .put("phone", phone.text.toString().trim())
                    .put("bank", bank.text.toString().trim())
                    .put("name", name.text.toString().trim())
                    .put("accept", accept.isChecked)
                // A successful save reloads the profile so the SBP row shows what the server now
                // holds; on failure the server's error text is shown, or a generic message when
                // there is none.
                Api.call(this, "POST", "/api/driver/sbp", body) { r, e ->
                    if (r == null) toast(e ?: "Не удалось сохранить") else { toast("Сохранено"); load() }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
