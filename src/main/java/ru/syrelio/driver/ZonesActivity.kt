/*
 * Lets the driver mark preferred zones from the zone list held in Store.state and send the marked
 * zone ids to the server. onCreate fills a set of ids from each zone's "mine" flag. render
 * rebuilds the whole screen from that set and the working flag after every change. save posts the
 * set and, on success, writes the choices back into the shared state before closing. The working
 * flag blocks a second save while one is pending.
 */
package ru.syrelio.driver

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

class ZonesActivity : ScreenActivity() {

    /**
     * Insertion-ordered set, so each id is posted once, in the order it was picked.
     */
    private val selected = LinkedHashSet<String>()
    private var zones = JSONArray()
    private var working = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the state, the "zones" object or its "list" is missing, an empty array is used and no
        // rows are shown.
        zones = Store.state?.optJSONObject("zones")?.optJSONArray("list") ?: JSONArray()
        for (i in 0 until zones.length()) {
            val z = zones.getJSONObject(i)
            if (z.optBoolean("mine")) selected.add(z.optString("id"))
        }
        render()
    }

    private fun render() {
        clear()
        topBar("Мои районы")

        box.addView(text(
            "Где вам удобно работать? Заказы из отмеченных районов придут первыми, " +
                "а в списке заказов эти районы будут наверху. Остальные заказы тоже придут, если рядом никого нет.",
            14f, R.color.muted, false), lp(WRAP_CONTENT, 10))

        val wrap = card()
        for (i in 0 until zones.length()) {
            val z = zones.getJSONObject(i)
            val id = z.optString("id")
            val on = selected.contains(id)

            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(12), 0, dp(12))
                isClickable = true
                setOnClickListener {
                    // The captured on value stays current because every click re-renders and
                    // replaces all rows.
                    if (on) selected.remove(id) else selected.add(id)
                    render()
                }
            }
            // A missing "color" falls back to the default hex; an unparsable one falls back to the
            // accent color.
            val color = try { Color.parseColor(z.optString("color", "#F7C948")) }
            catch (e: Exception) { getColor(R.color.accent) }
            row.addView(View(this).apply { background = circle(color, dp(10)) },
                LinearLayout.LayoutParams(dp(10), dp(10)))
            row.addView(text(z.optString("name"), 16.5f, R.color.text, on).apply {
                setPadding(dp(12), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            row.addView(text(if (on) "✓" else "", 18f, R.color.ink, true).apply {
                gravity = Gravity.CENTER
                background = if (on) circle(getColor(R.color.accent), dp(28))
                             else circle(getColor(R.color.surface2), dp(28), dp(2), getColor(R.color.line))
            }, LinearLayout.LayoutParams(dp(28), dp(28)))

            // Adds a 1-pixel divider before every row except the first.
            if (i > 0) wrap.addView(View(this).apply { setBackgroundColor(getColor(R.color.line)) },
                LinearLayout.LayoutParams(MATCH_PARENT, 1))
            wrap.addView(row)
        }

        val bar = bottomBar()
        // Clears the bar first, so repeated renders do not stack buttons.
        bar.removeAllViews()
        bar.addView(button(if (working) "Сохраняю…" else "Сохранить", true) { save() }, lp(52, 0))
    }

    private fun save() {
        if (working) return
        working = true
        render()
        val body = JSONObject().put("mine", JSONArray(selected.toList()))
        Api.call(this, "POST", "/api/driver/zones", body) { res, err ->
            working = false
            // On failure the set is kept and the screen stays open; render restores the button
            // label.
            if (res == null) { toast(err); render(); return@call }
            // обновляем флаг mine в локальном состоянии
            Store.state?.optJSONObject("zones")?.optJSONArray("list")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val z = arr.getJSONObject(i)
                    // Ids not in the set get false, so unmarked zones are cleared too.
                    z.put("mine", selected.contains(z.optString("id")))
                }
                Store.setState(Store.state!!)
            }
            toast("Сохранено")
            finish()
        }
    }
}
