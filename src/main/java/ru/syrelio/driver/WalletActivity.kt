/*
 * The driver's personal account: the balance that can be withdrawn, the part held in reserve, how
 * to top up, the payout requests and the account's operations, all from the "money" section of
 * the driver state. "Вывести" opens PayoutActivity, which reads the same section.
 */
package ru.syrelio.driver

import android.content.Intent
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import org.json.JSONObject

class WalletActivity : ScreenActivity() {
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        clear(); topBar("Лицевой счёт")
        box.addView(text("Загрузка…", 15f, R.color.muted, false), lp(WRAP_CONTENT, 16))
        Api.call(this, "GET", "/api/driver/state") { res, err ->
            if (res == null) showError("Лицевой счёт", err) { load() }
            else { Store.setState(res); render(res.optJSONObject("money") ?: JSONObject()) }
        }
    }

    private fun render(m: JSONObject) {
        clear(); topBar("Лицевой счёт")
        val c = card(gap = 4)
        c.addView(text("Доступно к выводу", 14f, R.color.muted, false))
        c.addView(text(rub(m.opt("available")), 30f, R.color.text, true))
        if (m.optLong("reserve") > 0) c.addView(text("В резерве ${rub(m.opt("reserve"))}", 14f, R.color.muted, false))
        val min = m.optLong("payoutMin")
        if (min > 0) c.addView(text("Вывод от ${rub(min)}", 13.5f, R.color.muted, false))
        c.addView(button("Вывести", true) {
            if (m.optLong("available") < min) toast("Вывод доступен от ${rub(min)}")
            else startActivity(Intent(this, PayoutActivity::class.java))
        }, lp(48, 8))
        m.str("topup")?.let {
            val t = card(gap = 4)
            t.addView(text("Как пополнить", 16f, R.color.text, true))
            t.addView(text(it, 14f, R.color.muted, false))
        }
        list("Заявки на вывод", m, "payouts") { p ->
            Triple(rub(p.opt("amount")) + " · " + p.optString("bank"), p.optString("statusTitle", p.optString("status")),
                if (p.optString("status") == "failed") R.color.danger else R.color.muted)
        }
        list("Операции", m, "ops") { o ->
            val a = o.optLong("amount")
            Triple((if (a > 0) "+" else "") + rub(a) + " · " + o.optString("title"), StickerActivity.dateTime(o.str("at")), R.color.muted)
        }
    }

    private fun list(title: String, m: JSONObject, key: String, row: (JSONObject) -> Triple<String, String, Int>) {
        val arr = m.optJSONArray(key) ?: return
        if (arr.length() == 0) return
        box.addView(text(title, 17f, R.color.text, true), lp(WRAP_CONTENT, 18))
        val c = card(top = 8)
        for (i in 0 until arr.length()) {
            val (t, s, color) = row(arr.getJSONObject(i))
            listRow(c, t, s, color)
        }
    }
}
