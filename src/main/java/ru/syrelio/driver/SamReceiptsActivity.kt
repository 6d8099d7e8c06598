/*
 * The receipts issued in «Мой налог» for the driver's trips: the total and, per receipt, its
 * amount, time and status. A receipt with a link opens it in the browser; a failed one can be sent
 * again from SamActivity ("Оформить чеки").
 */
package ru.syrelio.driver

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import org.json.JSONObject

class SamReceiptsActivity : ScreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); load() }

    private fun load() {
        clear(); topBar("Мои чеки")
        box.addView(text("Загрузка…", 15f, R.color.muted, false), lp(WRAP_CONTENT, 16))
        Api.call(this, "GET", "/api/driver/fns/receipts") { r, err ->
            if (r == null) showError("Мои чеки", err) { load() } else render(r)
        }
    }

    private fun render(r: JSONObject) {
        clear(); topBar("Мои чеки")
        val arr = r.optJSONArray("receipts")
        val n = arr?.length() ?: 0
        if (n == 0) {
            box.addView(text("Чеков пока нет. Они появятся после поездок, оплаченных наличными или переводом.", 15f, R.color.muted, false), lp(WRAP_CONTENT, 16))
            return
        }
        var sum = 0
        for (i in 0 until n) arr!!.getJSONObject(i).takeIf { it.optString("status") == "ok" }?.let { sum += it.optInt("amount") }
        box.addView(text("$n ${SamActivity.plural(n, "чек", "чека", "чеков")} · ${SamActivity.rub(sum)}", 16f, R.color.text, true), lp(WRAP_CONTENT, 8))
        val c = card(top = 10)
        for (i in 0 until n) {
            val o = arr!!.getJSONObject(i)
            val status = when (o.optString("status")) {
                "ok" -> "оформлен"; "cancelled" -> "аннулирован"; "failed" -> "ошибка: " + o.optString("error", "не оформлен")
                else -> "оформляется"
            }
            val link = o.str("link")
            listRow(c, "${SamActivity.rub(o.optInt("amount"))} · ${o.optString("name", "Перевозка пассажира")}",
                "${StickerActivity.dateTime(o.str("at"))} · $status",
                if (o.optString("status") == "failed") R.color.danger else R.color.muted,
                if (link != null) ({ Fns.open(this, link) }) else null)
        }
    }
}
