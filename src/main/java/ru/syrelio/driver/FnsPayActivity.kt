/*
 * Loads the driver's data from GET /api/driver/sam and renders only its "fns" object, with load
 * passed as the retry on error. It draws a tax account card, then one card per payment document.
 * Each document card has a QR image built by qrBitmap from rows of '0'/'1' characters, labelled
 * payment details, and a button that copies the UIN. money formats amounts as rubles with optional
 * kopecks, reusing SamActivity.rub for the whole part.
 */
package ru.syrelio.driver

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import org.json.JSONObject

/** Оплата налога через приложение своего банка: QR на каждый платёжный
 *  документ и реквизиты для ручного ввода. */
class FnsPayActivity : ScreenActivity() {
  override fun onCreate(b: Bundle?) { super.onCreate(b); load() }

  private fun load() { clear(); topBar("Оплата налога")
    box.addView(text("Загрузка…", 16f, R.color.muted, false), lp(WRAP_CONTENT, 16))
    Api.call(this, "GET", "/api/driver/sam") { r, err ->
      if (r == null) showError("Оплата налога", err) { load() } else render(r.optJSONObject("fns") ?: JSONObject()) } }

  private fun render(f: JSONObject) { clear(); topBar("Оплата налога")
    // Налоговый счёт: к оплате, задолженность и бонус
    f.optJSONObject("account")?.let { a ->
      val c = card()
      c.addView(text("Налоговый счёт", 13f, R.color.muted, false))
      // A missing "unpaid" gives NaN. NaN > 0 is false, so the ok colour is chosen, and money(NaN)
      // prints "0 ₽" because Math.round(NaN) is 0.
      c.addView(text("К оплате: ${money(a.optDouble("unpaid"))}", 20f,
        if (a.optDouble("unpaid") > 0) R.color.danger else R.color.ok, true))
      // The debt line appears only when debt is positive; a missing value is NaN and fails the
      // comparison.
      if (a.optDouble("debt") > 0) c.addView(text("из них задолженность: ${money(a.optDouble("debt"))}",
        14f, R.color.danger, true))
      c.addView(text("Налоговый бонус: ${money(a.optDouble("bonus"))}", 14f, R.color.muted, false)
        .apply { setPadding(0, dp(4), 0, 0) })
    }
    val docs = f.optJSONArray("docs") ?: org.json.JSONArray()
    // The return skips both the QR hint and the document loop.
    if (docs.length() == 0) { card().addView(
      text("Платёжных документов нет — налог к оплате не начислен. Налог за месяц налоговая начисляет до 12-го числа следующего месяца, оплатить нужно до 28-го.", 14f, R.color.muted, false)); return }
    box.addView(text(
      "Отсканируйте QR-код в приложении своего банка (раздел «Оплата по QR») — реквизиты подставятся сами.",
      13.5f, R.color.muted, false).apply { setPadding(dp(4), dp(10), dp(4), 0) })
    for (i in 0 until docs.length()) doc(docs.getJSONObject(i)) }

  private fun doc(d: JSONObject) {
    val c = card()
    c.addView(text("${d.optString("title")} · ${money(d.optDouble("amount"))}", 18f, R.color.text, true))
    // Reverses the dash-separated parts, turning YYYY-MM-DD into DD.MM.YYYY. A string without
    // dashes is shown unchanged.
    d.str("dueDate")?.let { c.addView(text("Оплатить до ${it.split("-").reversed().joinToString(".")}", 13.5f, R.color.danger, true)) }
    // QR приходит массивом строк из 0/1; рисуем его сами на белом фоне
    d.optJSONArray("qr")?.let { rows ->
      qrBitmap(rows)?.let { bmp ->
        val iv = android.widget.ImageView(this).apply { setImageBitmap(bmp); setBackgroundColor(Color.WHITE); setPadding(dp(10), dp(10), dp(10), dp(10)) }
        c.addView(iv, LinearLayout.LayoutParams(dp(240), dp(240)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(12) })
      }
    }
    // Строка реквизита с подписью; пустые значения пропускаются
    fun row(label: String, v: String?) { if (v.isNullOrEmpty()) return
      val r = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, 0) }
      r.addView(text(label, 12f, R.color.muted, false)); r.addView(text(v, 14f, R.color.text, false).apply { setTextIsSelectable(true) }); c.addView(r) }
    row("Получатель", d.str("recipient"))
    // When both parts are missing, the joined string is empty and the row is skipped. When only
    // one is present, it shows alone without the " / ".
    row("ИНН / КПП получателя", listOfNotNull(d.str("recipientInn"), d.str("recipientKpp")).joinToString(" / "))
    row("Счёт получателя", d.str("account"))
    row("Банк получателя", d.str("bank"))
    row("БИК / корр. счёт", listOfNotNull(d.str("bik"), d.str("corr")).joinToString(" / "))
    row("КБК", d.str("kbk")); row("ОКТМО", d.str("oktmo")); row("УИН (индекс документа)", d.str("uin"))
    // Copies optString("uin"), which is an empty string if the document has no UIN, even though
    // the UIN row is then hidden.
    c.addView(button("Скопировать УИН", false, {
      val cm = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("УИН", d.optString("uin"))); toast("УИН скопирован") }), lp(44, 10))
  }

  private fun qrBitmap(rows: org.json.JSONArray): Bitmap? {
    // The grid is treated as square: the row count sets both width and height. Characters past
    // column n are ignored, and a short row is padded with white.
    val n = rows.length(); if (n == 0) return null
    val scale = 6   // 1 бит → 6px
    // For example, 25 rows give a 150×150 px bitmap, which is then shown inside a 240dp view.
    val bmp = Bitmap.createBitmap(n * scale, n * scale, Bitmap.Config.RGB_565)
    for (y in 0 until n) { val line = rows.optString(y)
      for (x in 0 until n) { val on = x < line.length && line[x] == '1'
        val col = if (on) Color.BLACK else Color.WHITE
        // Each module fills a scale×scale block of pixels.
        for (dy in 0 until scale) for (dx in 0 until scale) bmp.setPixel(x * scale + dx, y * scale + dy, col) } }
    return bmp
  }

  companion object {
    fun money(v: Double): String {
      // Rounds to kopecks first. For example, 1234.567 becomes 1234.57, whole is 1234, and kop is
      // round(0.57·100) = 57, giving rub(1234) without its " ₽" suffix plus ",57 ₽". When kop is 0
      // the kopeck part is omitted. A negative sum keeps its kopecks, and -0.5 its minus.
      val r = Math.round(v * 100) / 100.0
      val whole = r.toLong()
      val kop = Math.round(Math.abs(r - whole) * 100).toInt()
      val minus = if (r < 0 && whole == 0L) "-" else ""
      return "$minus${SamActivity.rub(whole.toInt()).removeSuffix(" ₽")}${if (kop > 0) ",%02d".format(kop) else ""} ₽"
    }
  }
}
