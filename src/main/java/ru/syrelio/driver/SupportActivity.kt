/*
 * Shows the driver support screen: it fetches a JSON payload from GET /api/driver/support and
 * rebuilds the whole layout from it, with contact rows first and then one card per ticket. load
 * runs on every resume and again whenever the store's inbox ticket count differs from the last
 * value seen. The listener is registered in onResume and removed in onPause, so store changes only
 * reload while the screen is in the foreground. The last good payload is kept in data, so the
 * loading placeholder and the full error screen appear only until the first success.
 */
package ru.syrelio.driver

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Support: fast contact options (phone, VK, Telegram) + the list of the driver's tickets.
 * "Написать в поддержку" opens the ticket screen.
 */
class SupportActivity : ScreenActivity() {

    /**
     * Last successful response; once non-null, load skips the placeholder and a failed refresh
     * only shows a toast over the screen already drawn.
     */
    private var data: JSONObject? = null
    /**
     * Formats as day, full month name and 24-hour time in the device's time zone.
     */
    private val fmt = DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru"))
        .withZone(ZoneId.systemDefault())
    /**
     * Starts at -1 so the first store notification, even with a count of 0, differs and triggers a
     * reload.
     */
    private var lastUnread = -1

    // Reloads the screen whenever the unread ticket count in the store changes
    private val onState: () -> Unit = {
        val u = Store.state?.optJSONObject("inbox")?.optInt("tickets") ?: 0
        if (u != lastUnread) { lastUnread = u; load() }
    }

    /**
     * The listener is added before the first load, so a count change during the request also
     * refreshes.
     */
    override fun onResume() { super.onResume(); Store.addListener(onState); load() }
    override fun onPause() { Store.removeListener(onState); super.onPause() }

    private fun load() {
        if (data == null) {
            clear(); topBar("Поддержка")
            box.addView(text("Загрузка…", 16f, R.color.muted, false), lp(WRAP_CONTENT, 16))
        }
        Api.call(this, "GET", "/api/driver/support") { r, err ->
            if (r == null) { if (data == null) showError("Поддержка", err) { load() } else toast(err) }
            else { data = r; render(r) }
        }
    }

    /**
     * Returns an empty string when iso is null or not an ISO-8601 instant, because Instant.parse
     * throws and the catch absorbs it.
     */
    private fun timeText(iso: String?) = try { fmt.format(Instant.parse(iso)) } catch (e: Exception) { "" }

    /**
     * The text column gets weight 1 and zero width, so it takes all spare width and pushes the
     * chevron to the right edge.
     */
    private fun row(icon: String, bg: Int, fg: Int, title: String, sub: String?, onClick: () -> Unit) {
        val r = LinearLayout(this)
        r.orientation = LinearLayout.HORIZONTAL; r.gravity = Gravity.CENTER_VERTICAL
        r.setBackgroundResource(R.drawable.bg_card); r.setPadding(dp(14), dp(12), dp(14), dp(12))
        r.isClickable = true; r.setOnClickListener { onClick() }
        r.addView(text(icon, 16f, R.color.text, bold = true).apply {
            setTextColor(fg); gravity = Gravity.CENTER; background = circle(bg, dp(42))
        }, LinearLayout.LayoutParams(dp(42), dp(42)))
        val col = LinearLayout(this); col.orientation = LinearLayout.VERTICAL; col.setPadding(dp(12), 0, dp(6), 0)
        col.addView(text(title, 16.5f, R.color.text, bold = true))
        if (!sub.isNullOrBlank()) col.addView(text(sub, 13.5f, R.color.muted, false))
        r.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        r.addView(text("›", 22f, R.color.muted, false))
        box.addView(r, lp(WRAP_CONTENT, 10))
    }

    private fun open(url: String) {
        val u = if (url.startsWith("http")) url else "https://$url"
        // Covers the case where no installed app can handle the view intent.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) } catch (e: Exception) { toast("Не удалось открыть ссылку") }
    }

    private fun render(r: JSONObject) {
        clear(); topBar("Поддержка")

        // Write to support
        row("✎", getColor(R.color.accent), getColor(R.color.ink), "Написать в поддержку", "Ответим здесь, в приложении") {
            startActivity(Intent(this, TicketActivity::class.java))
        }
        val phone = r.str("phone")
        if (phone != null) row("✆", getColor(R.color.ok_bg), getColor(R.color.ok), "Позвонить", phone) {
            // Keeps only digits and '+', so "+7 (900) 123-45-67" dials "+79001234567"; ACTION_DIAL
            // opens the dialer without placing the call.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { it.isDigit() || it == '+' })))
        }
        // The subtitle shows the link without its scheme, but a click opens the full stored value.
        r.str("vk")?.let { v -> row("VK", 0xFF0077FF.toInt(), 0xFFFFFFFF.toInt(), "Группа ВКонтакте", v.removePrefix("https://").removePrefix("http://")) { open(v) } }
        r.str("tg")?.let { t -> row("✈", 0xFF27A6E5.toInt(), 0xFFFFFFFF.toInt(), "Канал в Telegram", t.removePrefix("https://").removePrefix("http://")) { open(t) } }

        // The driver's tickets
        val arr = r.optJSONArray("tickets")
        box.addView(text("МОИ ОБРАЩЕНИЯ", 13f, R.color.muted, bold = true), lp(WRAP_CONTENT, 20))
        // With no tickets, a hint is shown and rendering stops here.
        if (arr == null || arr.length() == 0) {
            box.addView(text("Пока нет. Если что-то случилось — с деньгами, заказом, пассажиром или приложением — нажмите «Написать в поддержку».", 14f, R.color.muted, false), lp(WRAP_CONTENT, 6))
            return
        }
        for (i in 0 until arr.length()) {
            val t = arr.getJSONObject(i)
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(12), dp(12))
                isClickable = true
                background = GradientDrawable().apply {
                    setColor(getColor(R.color.surface)); cornerRadius = dp(16).toFloat()
                    // Unread tickets get an accent border.
                    if (t.optBoolean("unread")) setStroke(dp(2), getColor(R.color.accent))
                }
                setOnClickListener {
                    // optLong gives 0 when the ticket has no id.
                    startActivity(Intent(this@SupportActivity, TicketActivity::class.java).putExtra("id", t.optLong("id")))
                }
            }
            val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // The preview uses the last message, falls back to the topic when blank, and a
            // 75-character text is cut to 60 characters plus "…".
            var prev = t.optString("last")
            if (prev.isBlank()) prev = t.optString("topic")
            if (prev.length > 60) prev = prev.take(60) + "…"
            col.addView(text(prev, 15.5f, R.color.text, bold = true))
            col.addView(text("№ ${t.optLong("id")} · ${t.optString("topic")} · ${timeText(t.str("updatedAt"))}", 12.5f, R.color.muted, false).apply { setPadding(0, dp(2), 0, 0) })
            card.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val st = t.optString("status")
            // Unread or answered tickets get the ok colours, "new" gets warning colours, and every
            // other status is muted.
            val (fg, bg) = if (t.optBoolean("unread") || st == "answered") getColor(R.color.ok) to getColor(R.color.ok_bg)
                           else if (st == "new") getColor(R.color.warn_text) to getColor(R.color.warn_bg)
                           else getColor(R.color.muted) to getColor(R.color.surface2)
            card.addView(text(t.optString("statusTitle"), 12f, R.color.text, bold = true).apply {
                setTextColor(fg); setPadding(dp(9), dp(4), dp(9), dp(4))
                background = GradientDrawable().apply { setColor(bg); cornerRadius = dp(10).toFloat() }
            })
            box.addView(card, lp(WRAP_CONTENT, 8))
        }
    }
}
