/*
 * Shows the driver's sticker document as a framed card with detail rows, a QR image and buttons to
 * print it or open its check page. Each resume calls load, which requests the sticker endpoint. A
 * null response shows an error view whose retry calls load again; otherwise render rebuilds the
 * screen from the JSON. The companion holds formatting helpers and turns a matrix of "0/1" strings
 * into a QR bitmap.
 */
package ru.syrelio.driver

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class StickerActivity : ScreenActivity() {
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        // The top bar and loading text are added only while the box is empty, so a resume after a
        // render keeps the old content until render clears it.
        if (box.childCount == 0) { topBar(TITLE); box.addView(text("Загрузка…", 16f, R.color.muted, false), lp(WRAP_CONTENT, 16)) }
        Api.call(this, "GET", "/api/driver/sticker") { res, err ->
            if (res == null) showError(TITLE, err) { load() } else render(res)
        }
    }

    private fun render(s: JSONObject) {
        clear(); topBar(TITLE)
        val d = s.optJSONObject("doc")
        // Without a "doc" object, only a hint and a link to the sticker check are shown, and the
        // early return skips the whole card.
        if (d == null) {
            card().addView(text("Документ появится, когда фото наклейки на этой машине будет одобрено.", 15f, R.color.muted, false))
            box.addView(button("Проверка наклейки", true) { DocsActivity.open(this, "sticker") }, lp(52, 14))
            return
        }
        // Карточка документа в жёлтой рамке.
        val c = card()
        c.background = GradientDrawable().apply {
            setColor(getColor(R.color.surface))
            cornerRadius = dp(22).toFloat()
            setStroke(dp(3), Color.parseColor("#F7C948"))
        }
        c.addView(text("Подтверждение размещения информационной наклейки", 17f, R.color.text, true))
        c.addView(text("№ " + d.optString("no"), 13f, R.color.muted, false).also { it.setPadding(0, dp(2), 0, dp(8)) })

        fun row(k: String, v: String?) {
            // Rows with a null or empty value are skipped entirely, so missing fields leave no
            // blank lines.
            if (v.isNullOrEmpty()) return
            val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, dp(6)) }
            // The weights 1 and 1.3 split the row width into about 43% for the label and 57% for
            // the value.
            line.addView(text(k, 13.5f, R.color.muted, false), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            line.addView(text(v, 13.5f, R.color.text, true).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.3f))
            c.addView(line)
        }
        row("Водитель", d.str("driver"))
        // If both car and colour are missing, the empty list joins to "", so the row is skipped.
        row("Автомобиль", listOfNotNull(d.str("car"), d.str("color")).joinToString(", "))
        row("Госномер", d.str("plate"))
        row("Собственник", d.str("owner"))
        // This value always contains ", ред. ", so the row always appears; with no terms fields it
        // reads ", ред. 0".
        row("Условия приняты", dateTime(d.str("termsAt")) + ", ред. " + d.optInt("termsVer"))
        row("Выдан", dateTime(d.str("issuedAt")))

        // The QR appears only when "qr" is present and has at least one row, because qrBitmap
        // returns null for zero rows.
        d.optJSONArray("qr")?.let { qrBitmap(it) }?.let { qr ->
            val iv = ImageView(this).apply { setImageBitmap(qr); setBackgroundColor(Color.WHITE); setPadding(dp(8), dp(8), dp(8), dp(8)) }
            c.addView(iv, LinearLayout.LayoutParams(dp(200), dp(200)).apply { topMargin = dp(12); gravity = Gravity.CENTER_HORIZONTAL })
        }
        c.addView(text("Инспектор наводит камеру — откроется проверка на сайте «Меридиана»: действует ли документ.",
            12.5f, R.color.muted, false).apply { gravity = Gravity.CENTER; setPadding(0, dp(6), 0, 0) })

        box.addView(button("Сохранить PDF / распечатать", false) {
            HtmlPrint.print(this, "/api/driver/sticker/sheet", "Меридиан " + d.optString("no"))
        }, lp(48, 14))
        box.addView(button("Открыть проверку", false) {
            // The catch turns a failure to launch the intent, for example when no app handles the
            // URL, into a toast.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(d.optString("url")))) } catch (e: Exception) { toast("Нет браузера") }
        }, lp(46, 8))
    }

    companion object {
        const val TITLE = "Документ для проверки"
        fun open(ctx: Context) = ctx.startActivity(Intent(ctx, StickerActivity::class.java))

        // Включены ли условия в разделе приоритета текущего состояния.
        fun termsOn(): Boolean = Store.state?.optJSONObject("priority")?.optBoolean("termsOn") == true

        // Дата-время в формате «дд.ММ.гггг, ЧЧ:мм» по местному времени устройства; при ошибке — пустая строка.
        fun dateTime(iso: String?): String = runCatching {
            // A null or non-ISO input makes Instant.parse throw, and runCatching turns that into
            // "".
            Instant.parse(iso).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale("ru")))
        }.getOrDefault("")

        // Госномер с пробелами между частями; нераспознанный возвращается как есть.
        fun plateFmt(p: String): String {
            // Spaces are removed before matching, so "А123ВС 77" yields the groups А, 123, ВС, 77
            // and is returned as "А 123 ВС 77".
            val m = Regex("^(.)(\\d{3})(..)(\\d{2,3})$").find(p.replace(" ", "")) ?: return p
            return m.groupValues.drop(1).joinToString(" ")
        }

        // QR из матрицы строк «0/1», по 8 пикселей на модуль.
        fun qrBitmap(rows: JSONArray): Bitmap? {
            // The row count also sets the column count, so the image is square; 25 rows give
            // 200×200 pixels.
            val n = rows.length(); if (n == 0) return null; val s = 8
            val bmp = Bitmap.createBitmap(n * s, n * s, Bitmap.Config.RGB_565)
            for (y in 0 until n) {
                val row = rows.optString(y)
                for (x in 0 until n) {
                    // Rows shorter than n are padded with white, and characters beyond column n
                    // are ignored.
                    val color = if (x < row.length && row[x] == '1') Color.BLACK else Color.WHITE
                    // Every module is painted as an 8×8 block of single pixels.
                    for (dy in 0 until s) for (dx in 0 until s) bmp.setPixel(x * s + dx, y * s + dy, color)
                }
            }
            return bmp
        }
    }
}
