/*
 * Shows the driver's tax notifications from GET /api/driver/fns/notifs, or an error screen whose
 * retry calls load again. render rebuilds the screen from the "list" array: each unread item gets
 * an accent-outlined background and a dot before its title, and its id is collected. After all
 * cards are drawn, those ids go in one POST so the server can mark them read, and the response is
 * ignored. dateText turns each item's createdAt into local time.
 */
package ru.syrelio.driver

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import org.json.JSONObject
import java.util.Locale

/** Журнал уведомлений налоговой («Мой налог») и «Леона». Непрочитанные при
 *  открытии экрана помечаются прочитанными (POST /api/driver/fns/notifs/read). */
class FnsNotifsActivity : ScreenActivity() {
  override fun onCreate(b: Bundle?) { super.onCreate(b); load() }

  private fun load() { clear(); topBar("Уведомления налоговой")
    box.addView(text("Загрузка…", 16f, R.color.muted, false), lp(WRAP_CONTENT, 16))
    // load is passed as the retry action, so each retry clears the screen and shows the loading
    // text again.
    Api.call(this, "GET", "/api/driver/fns/notifs") { r, err -> if (r == null) showError("Уведомления налоговой", err) { load() } else render(r) } }

  private fun render(r: JSONObject) { clear(); topBar("Уведомления налоговой")
    val list = r.optJSONArray("list") ?: org.json.JSONArray()
    val box = this.box
    box.addView(text("Сообщения из «Мой налог» и от «Леона» о вашей самозанятости.", 13.5f, R.color.muted, false)
      .apply { setPadding(dp(4), dp(8), dp(4), 0) })
    if (list.length() == 0) {
      card().addView(text("Уведомлений пока нет", 15f, R.color.muted, false))
    } else {
      // id непрочитанных собираем, чтобы после отрисовки пометить их прочитанными
      val unread = org.json.JSONArray()
      for (i in 0 until list.length()) { val n = list.getJSONObject(i)
        // optBoolean gives false when "read" is missing, so such an item counts as unread and its
        // id is queued; optString gives an empty string if the item has no id.
        val c = card(gap = 10); if (!n.optBoolean("read")) { unread.put(n.optString("id"))
          c.background = GradientDrawable().apply { setColor(getColor(R.color.surface)); cornerRadius = dp(22).toFloat(); setStroke(dp(2), getColor(R.color.accent)) } }
        val head = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        head.addView(text((if (!n.optBoolean("read")) "● " else "") + n.optString("title"), 15.5f, R.color.text, true),
          LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        c.addView(head)
        c.addView(text("${dateText(n.str("createdAt"))} · ${if (n.optBoolean("fromLeon")) "от «Леона»" else "от налоговой"}", 12f, R.color.muted, false))
        c.addView(text(n.optString("message"), 14.5f, R.color.text, false).apply { setPadding(0, dp(6), 0, 0) })
      }
      // Only sent when something was unread. Because the result is discarded, a failed request
      // leaves those items unread on the server, and they show highlighted again next time.
      if (unread.length() > 0) Api.call(this, "POST", "/api/driver/fns/notifs/read", JSONObject().put("ids", unread)) { _, _ -> }
    }
  }

  companion object {
    /** Дата из ISO → «8 июня, 10:30» в часовом поясе устройства; при ошибке разбора — пустая строка. */
    fun dateText(iso: String?) = runCatching {
      // runCatching also absorbs a null or unparsable input. Instant.parse needs a full instant
      // with a zone designator such as a trailing Z; a plain local date-time fails here and gives
      // "".
      java.time.Instant.parse(iso).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru")))
    }.getOrDefault("")
  }
}
