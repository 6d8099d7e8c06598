/*
 * Shows a driver a preview of one order, looked up by the id passed in the intent, and lets them
 * take it. onCreate reads the id and calls load, which requests the preview; on success it stores
 * the JSON in data and rebuilds the whole screen with render, and on failure it offers a retry
 * through load. render builds a WebView map page, price and payment, buy or delivery details,
 * address rows, passenger and creation rows, and a bottom take button. pushMap sends data to the
 * map only once the page has finished loading. take posts the id and closes the screen with
 * RESULT_OK.
 */
package ru.syrelio.driver

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

class OrderInfoActivity : ScreenActivity() {

    /**
     * Intent extra key for the order id; if the extra is missing, onCreate falls back to 0L.
     */
    companion object { const val EXTRA_ID = "orderId" }

    private var orderId = 0L
    private var data: JSONObject? = null
    private var map: WebView? = null
    /**
     * Set only by onPageFinished; until then pushMap returns without touching the page.
     */
    private var mapReady = false
    /**
     * Formats an instant as hours and minutes in the device's zone, for example "09:05".
     */
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderId = intent.getLongExtra(EXTRA_ID, 0L)
        load()
    }

    private fun load() {
        clear()
        topBar("Заказ")
        box.addView(text("Загрузка…", 16f, R.color.muted, false), lp(WRAP_CONTENT, 16))
        // data is stored before render runs, so pushMap, which the new WebView triggers later, can
        // read it. On error the retry calls load again, which clears the screen and shows the
        // placeholder first.
        Api.call(this, "GET", "/api/driver/order-preview?orderId=$orderId") { res, err ->
            if (res == null) showError("Заказ", err) { load() }
            else { data = res; render(res) }
        }
    }

    private fun render(r: JSONObject) {
        clear()
        val o = r.optJSONObject("order") ?: JSONObject()
        // A null price shows the tariff wording; any other value goes through rub.
        val price = if (o.isNull("price")) "по тарифу" else rub(o.opt("price"))
        topBar("Заказ · $price")

        // Мини-карта заказа
        val wv = WebView(this)
        // The map page needs scripts and DOM storage. Page completion is the only trigger that
        // marks the map ready and pushes data into it.
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.setBackgroundColor(getColor(R.color.bg))
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) { mapReady = true; pushMap() }
        }
        map = wv
        box.addView(wv, lp(210, 12))
        // The light-theme flag is passed to the page as a query parameter.
        wv.loadUrl(Net.base(this) + "/driver-map.html" + if (ThemeMode.isLight(this)) "?light=1" else "")

        val c = card()
        c.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(text(if (o.isNull("price")) "По тарифу" else rub(o.opt("price")), 28f, R.color.text, true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            val ps = payShort(o)
            // Any payment other than "cash", including a missing one (optString gives ""), uses
            // the ok colour.
            addView(text(ps, 15f, if (o.optString("payment") != "cash") R.color.ok else R.color.muted, true))
        })
        val tag = svcTag(o)
        val parts = ArrayList<String>()
        if (tag != null) parts.add(tag)
        if (o.optBoolean("intercity")) parts.add("межгород")
        // Buy orders replace the trip distance with "рядом с вами" and replace point A with the
        // shop.
        val isBuy = o.optString("service") == "buy"
        if (isBuy) parts.add("рядом с вами")
        else r.optJSONObject("trip")?.let { parts.add("поездка %.1f км · ~%d мин".format(
            Locale("ru"), it.optDouble("km"), it.optInt("min"))) }
        if (parts.isNotEmpty()) c.addView(text(parts.joinToString(" · "), 15f, R.color.muted, false)
            .apply { setPadding(0, dp(4), 0, 0) })
        r.optJSONObject("toClient")?.let { tc ->
            c.addView(text("До клиента %.1f км · ~%d мин".format(
                Locale("ru"), tc.optDouble("km"), tc.optInt("min")),
                16f, R.color.accent_text, true).apply { setPadding(0, dp(6), 0, 0) })
        }
        // Покупка: что купить, бюджет, где и как рассчитается пассажир.
        val svc = o.optJSONObject("svc")
        svc?.let { s ->
            if (isBuy) {
                val k = card()
                // The budget suffix appears only when budget is present and above zero; null or 0
                // gives an empty suffix.
                val bud = if (!s.isNull("budget") && s.optInt("budget") > 0)
                    " · ДО ${rub(s.optInt("budget"))}" else ""
                k.addView(text("ЧТО КУПИТЬ$bud", 13f, R.color.muted, true))
                s.optJSONArray("items")?.let { arr ->
                    for (i in 0 until arr.length())
                        k.addView(text("•  " + arr.optString(i), 18f, R.color.text, true)
                            .apply { setPadding(0, dp(8), 0, dp(2)) })
                }
                s.str("shop")?.let { k.addView(text("🏪 Где купить: $it", 15f, R.color.text, false)
                    .apply { setPadding(0, dp(8), 0, 0) }) }
                // Any buyPay value other than "transfer" is shown as cash.
                val pay = if (s.optString("buyPay") == "transfer") "переводом" else "наличными"
                // Online payment adds a note that the service price is already paid.
                k.addView(text("Покупаете на свои — пассажир вернёт $pay по чеку." +
                    if (o.optString("payment") == "online") " Услуга ${rub(o.opt("price"))} уже оплачена." else "",
                    14f, R.color.muted, false).apply { setPadding(0, dp(8), 0, 0) })
            } else if (o.optString("service") == "delivery") {
                // A delivery card is built only for service "delivery"; other services with svc
                // get no extra card.
                val k = card()
                k.addView(text("ПОСЫЛКА", 13f, R.color.muted, true))
                k.addView(text("📦 ${whatOf(s)}", 18f, R.color.text, true)
                    .apply { setPadding(0, dp(6), 0, 0) })
                if (s.optBoolean("self"))
                    k.addView(text("Получит сам заказчик", 15f, R.color.text, false)
                        .apply { setPadding(0, dp(6), 0, 0) })
                s.str("note")?.let { k.addView(text("💬 «$it»", 15f, R.color.text, false)
                    .apply { setPadding(0, dp(6), 0, 0) }) }
            }
        }

        val a = card()
        if (isBuy) {
            val shop = svc?.str("shop")
            // Buy orders show the shop name, or "any shop nearby" when there is none, in place of
            // the pickup address.
            addrRow(a, "🏪", if (shop != null) "Магазин: $shop" else "Любой магазин рядом", R.drawable.bg_point_a)
        } else {
            addrRow(a, "A", (o.str("fromAddr") ?: "—").withEntrance(o.str("fromEntrance")),
                R.drawable.bg_point_a)
        }
        o.optJSONArray("stops")?.let { arr ->
            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)
                val note = s.str("note")?.let { " · $it" } ?: ""
                // Stops are numbered from 1, and a stop note is appended after " · ".
                addrRow(a, "${i + 1}", "Заезд: " + s.optString("addr") + note, R.drawable.bg_point_a)
            }
        }
        // Point B appears only when toAddr is present. It uses bg_point_b, so addrRow draws its
        // letter in ink.
        o.str("toAddr")?.let { addrRow(a, "B", it.withEntrance(o.str("toEntrance")), R.drawable.bg_point_b) }
        extrasLine(o)?.let {
            a.addView(text(it, 17f, R.color.accent_text, true).apply { setPadding(0, dp(12), 0, 0) })
        }
        o.str("comment")?.let {
            a.addView(text("Комментарий: «$it»", 16f, R.color.text, false)
                .apply { setPadding(0, dp(10), 0, 0) })
        }

        val p = card()
        // A null clientName is dropped by filterNotNull, and a missing rating reads "отзывов нет".
        // Tapping the row opens showReviews.
        listRow(p, "Пассажир",
            listOf(o.str("clientName"), r.optJSONObject("rating")
                ?.let { "★ %.1f · %d отз.".format(Locale("ru"), it.optDouble("avg"), it.optInt("count")) }
                ?: "отзывов нет", "поездок с нами: ${r.optInt("clientTrips")}")
                .filterNotNull().joinToString(" · ")) { showReviews() }
        listRow(p, "Заказ создан",
            listOf(try { timeFmt.format(Instant.parse(o.optString("createdAt"))) } catch (e: Exception) { "" },
                if (o.optString("source") == "app") "из приложения" else "оператором")
                .joinToString(" · "))

        // Кнопка «Взять заказ»; если взять нельзя — подсказка над ней.
        val can = r.optBoolean("canTake")
        // When canTake is false, the button stays visible but is disabled and half transparent.
        val takeBtn = button(if (can) "Взять заказ" else "Взять нельзя", true) { take() }
        takeBtn.isEnabled = can
        takeBtn.alpha = if (can) 1f else 0.5f
        val bar = bottomBar()
        // The bar is emptied so that only this render's hint and button remain.
        bar.removeAllViews()
        // The server's takeHint, or a default text, explains why the order cannot be taken. A
        // driver who can take it but is not online per Store.state is warned that taking the order
        // also puts them online.
        if (!can) {
            bar.addView(text(r.str("takeHint")
                ?: "Выйдите на линию и проверьте баланс и документы, чтобы брать заказы.",
                14f, R.color.muted, false), lp(WRAP_CONTENT, 0))
        } else if (Store.state?.optBoolean("online") != true) {
            bar.addView(text("Вы не на линии — нажмёте «Взять заказ», и сразу выйдете на линию.",
                14f, R.color.muted, false), lp(WRAP_CONTENT, 0))
        }
        // The 8 margin separates the button from the hint that is shown when taking is not
        // allowed.
        bar.addView(takeBtn, lp(56, if (!can) 8 else 0))
    }

    // Строка адреса: кружок с буквой точки и текст адреса.
    private fun addrRow(parent: LinearLayout, letter: String, label: String, bg: Int) {
        val r = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Only rows after the parent's first child get top padding.
            if (parent.childCount > 0) setPadding(0, dp(12), 0, 0)
        }
        // The letter is drawn in the bg colour on bg_point_a and in ink on any other background.
        r.addView(text(letter, 12f, if (bg == R.drawable.bg_point_a) R.color.bg else R.color.ink, true).apply {
            gravity = Gravity.CENTER; setBackgroundResource(bg)
        }, LinearLayout.LayoutParams(dp(24), dp(24)))
        r.addView(text(label, 18f, R.color.text, true).apply { setPadding(dp(12), 0, 0, 0) },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        parent.addView(r)
    }

    // --- Карта: маркеры, линия поездки и линия к клиенту (рисует driver-map.html)
    private fun pushMap() {
        // Called from onPageFinished; it needs the stored response, the WebView and a finished
        // page.
        val r = data ?: return; val wv = map ?: return
        if (!mapReady) return
        val o = r.optJSONObject("order") ?: return
        // Returns the JSON literal null when either coordinate is null or the latitude key is
        // missing; otherwise it returns "[lat,lng]".
        fun pt(lat: String, lng: String) =
            if (o.isNull(lat) || o.isNull(lng) || !o.has(lat)) "null"
            else "[${o.optDouble(lat)},${o.optDouble(lng)}]"
        // Store.myLoc elements 0 and 1 become the driver's own marker; without a location the
        // marker is null.
        val me = Store.myLoc?.let { "[${it[0]},${it[1]}]" } ?: "null"
        val trip = r.optJSONObject("trip")?.optJSONArray("line")?.toString() ?: "[]"
        val toC = r.optJSONObject("toClient")?.optJSONArray("line")?.toString() ?: "[]"
        // With no location and no lines, this gives "me":null, "route":[] and "route2":[].
        val js = """{"me":$me,"nav":false,"order":{"status":"preview","from":${pt("fromLat","fromLng")},"to":${pt("toLat","toLng")}},"route":$trip,"route2":$toC}"""
        // The window.app guard makes the call a no-op if the page has not defined app.
        wv.evaluateJavascript("window.app&&app.update($js)", null)
    }

    private fun showReviews() {
        // On failure only a toast is shown. Reviews are separated by blank lines.
        ApiList.get(this, "/api/driver/client-reviews?orderId=$orderId") { arr, err ->
            if (arr == null) return@get toast(err)
            val text = if (arr.length() == 0) "Отзывов о пассажире пока нет." else
                (0 until arr.length()).joinToString("\n\n") { i ->
                    val x = arr.getJSONObject(i)
                    // For example, rating 4 with tags a and b gives "★★★★ · a, b", followed by the
                    // comment in quotes on the next line.
                    val tags = x.optJSONArray("tags")?.let { t -> (0 until t.length()).joinToString(", ") { t.getString(it) } } ?: ""
                    "★".repeat(x.optInt("rating")) + (if (tags.isNotEmpty()) " · $tags" else "") +
                        (x.str("comment")?.let { "\n«$it»" } ?: "")
                }
            AlertDialog.Builder(this).setTitle("Отзывы водителей о пассажире").setMessage(text)
                .setPositiveButton("Понятно", null).show()
        }
    }

    private fun take() {
        // On success the response replaces Store.state and the screen closes with RESULT_OK; on
        // failure a toast is shown and the screen stays.
        Api.call(this, "POST", "/api/driver/take", JSONObject().put("orderId", orderId)) { res, err ->
            if (res == null) toast(err)
            else { Store.setState(res); setResult(Activity.RESULT_OK); finish() }
        }
    }

    /**
     * The WebView is destroyed before the activity itself.
     */
    override fun onDestroy() { map?.destroy(); super.onDestroy() }
}
