/*
 * The launcher screen. It logs the driver in by phone and PIN, starts DriverService, and shows four
 * tabs: work (online switch, connection, the order offer, the trip card, payment and rating, the
 * order chat), open orders, the general chat and the menu with the other screens and settings.
 * Everything it shows comes from Store, which DriverService and the answers of the actions feed.
 */
package ru.syrelio.driver

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private var tab = "work"
    private var rating = 0
    private val reviewTags = LinkedHashSet<String>()
    private var paidFor = -1L
    private var binding = false
    private val listener: () -> Unit = { runOnUiThread { render() } }
    private val ticker = object : Runnable {
        override fun run() { tick(); main.postDelayed(this, 500) }
    }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(ThemeMode.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Net.init(this)
        v<EditText>(R.id.phoneInput).setText(Prefs.phone(this))
        click(R.id.loginBtn) { login() }
        click(R.id.updateRetry) { Store.clearUpdate(); show(R.id.updatePanel, false); loadState() }
        click(R.id.updateDownload) { download() }
        click(R.id.onlineBtn) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            post("/api/driver/online", JSONObject().put("online", !Store.online))
        }
        click(R.id.acceptBtn) { answer("accept") }
        click(R.id.declineBtn) { answer("decline") }
        click(R.id.nextBtn) { orderAction("next") }
        click(R.id.refuseBtn) { confirm("Отказаться от заказа?") { orderAction("refuse") } }
        click(R.id.noshowBtn) { confirm("Пассажир не вышел?") { orderAction("noshow") } }
        click(R.id.naviBtn) { Store.order?.let { navigate(it) } }
        click(R.id.callBtn) { Store.order?.str("clientPhone")?.let { open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) } }
        click(R.id.paidOk) { paid() }
        click(R.id.orderChatBtn) { openOrderChat() }
        click(R.id.orderChatClose) { Store.orderChatOpen = false; render() }
        click(R.id.orderChatSend) { sendOrderChat() }
        click(R.id.chatSend) { sendChat() }
        click(R.id.ordersHint) { startActivity(Intent(this, ZonesActivity::class.java)) }
        click(R.id.ordersTitle) {
            Prefs.setZonesMode(this, if (Prefs.zonesMode(this) == "zones") "list" else "zones"); render()
        }
        click(R.id.navWork) { setTab("work") }
        click(R.id.navOrders) { setTab("orders") }
        click(R.id.navChat) { setTab("chat") }
        click(R.id.navMenu) { setTab("menu") }
        click(R.id.menuProfileRow) { startActivity(Intent(this, ProfileActivity::class.java)) }
        click(R.id.menuBalanceCard) { startActivity(Intent(this, WalletActivity::class.java)) }
        click(R.id.menuPassCard) { PassActivity.open(this, Store.state?.optJSONObject("pass")?.optJSONObject("ended") != null) }
        click(R.id.menuActCard) { startActivity(Intent(this, ActivityActivity::class.java)) }
        click(R.id.menuAlertsBtn) { startActivity(Intent(this, AlertsActivity::class.java)) }
        click(R.id.menuCarsBtn) { startActivity(Intent(this, CarsActivity::class.java)) }
        click(R.id.menuSamBtn) { startActivity(Intent(this, SamActivity::class.java)) }
        click(R.id.menuCallBtn) { startActivity(Intent(this, SupportActivity::class.java)) }
        click(R.id.menuThemeRow) {
            Prefs.setTheme(this, when (Prefs.theme(this)) { "dark" -> "light"; "light" -> "system"; else -> "dark" })
            recreate()
        }
        click(R.id.menuSoundBtn) { pickSound() }
        click(R.id.menuSoundTest) { OrderSound.play(this, false, 4000) }
        click(R.id.menuNaviBtn) {
            Prefs.setNavApp(this, when (Prefs.navApp(this)) { "auto" -> "yandex"; "yandex" -> "google"; else -> "auto" }); render()
        }
        click(R.id.menuBatteryBtn) {
            Prefs.setBatteryAsked(this)
            open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        click(R.id.logoutBtn) { confirm("Выйти из аккаунта?") { logout() } }
        v<Switch>(R.id.autoSwitch).setOnCheckedChangeListener { _, on ->
            if (!binding && on != Store.auto) post("/api/driver/auto", JSONObject().put("auto", on))
        }
        v<Switch>(R.id.bubbleSwitch).setOnCheckedChangeListener { _, on ->
            if (binding) return@setOnCheckedChangeListener
            Prefs.setBubbleOn(this, on)
            if (on && !Overlay(this).allowed())
                open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        v<Switch>(R.id.autoNavSwitch).setOnCheckedChangeListener { _, on -> if (!binding) Prefs.setAutoNav(this, on) }
        v<SeekBar>(R.id.menuVolume).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                if (fromUser) { Prefs.setSoundVolume(this@MainActivity, p); render() }
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })

        Store.onAuthLost = { runOnUiThread { showLogin() } }
        Store.onUpdateRequired = { msg -> runOnUiThread { showUpdate(msg) } }
        Store.onCancelled = { reason -> runOnUiThread { Toast.makeText(this, reason, Toast.LENGTH_LONG).show(); render() } }
        Store.onLocation = { runOnUiThread { renderDistance() } }
        Store.updateMessage?.let { showUpdate(it) }
        if (Prefs.token(this) == null) showLogin() else startWork()
    }

    override fun onStart() { super.onStart(); Presence.start(this) }
    override fun onStop() { super.onStop(); Presence.stop() }

    override fun onResume() {
        super.onResume()
        Store.addListener(listener)
        Store.setActivityVisible(true)
        main.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        Store.removeListener(listener)
        Store.setActivityVisible(false)
        Store.chatVisible = false
        main.removeCallbacks(ticker)
    }

    /** With the location permission granted, the running DriverService starts its location updates. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED } && Prefs.token(this) != null)
            try { startForegroundService(Intent(this, DriverService::class.java)) } catch (_: Exception) { }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_ORDER -> { setTab("work"); loadState() }
            REQ_SOUND -> {
                val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                Prefs.setSoundUri(this, uri?.toString()); render()
            }
        }
    }

    // ---- вход и выход ----

    private fun login() {
        val phone = v<EditText>(R.id.phoneInput).text.toString().trim()
        val pin = v<EditText>(R.id.pinInput).text.toString().trim()
        val err = v<TextView>(R.id.loginErr)
        if (phone.isEmpty() || pin.isEmpty()) { err.text = "Введите телефон и PIN"; return }
        err.text = ""
        v<Button>(R.id.loginBtn).isEnabled = false
        Api.call(this, "POST", "/api/driver/login", JSONObject().put("phone", phone).put("pin", pin)) { res, e ->
            v<Button>(R.id.loginBtn).isEnabled = true
            val token = res?.str("token")
            if (token == null) { err.text = e ?: "Не удалось войти"; return@call }
            Prefs.setToken(this, token); Prefs.setPhone(this, phone)
            v<EditText>(R.id.pinInput).setText("")
            startWork()
        }
    }

    private fun startWork() {
        show(R.id.loginPanel, false); show(R.id.appPanel, true)
        try { startForegroundService(Intent(this, DriverService::class.java)) } catch (_: Exception) { }
        loadState()
        Api.call(this, "GET", "/api/driver/chat") { res, _ -> res?.optJSONArray("list")?.let { Store.setChat(it) } }
        render()
    }

    private fun showLogin() {
        show(R.id.appPanel, false); show(R.id.loginPanel, true)
        Store.takeLostReason(this)?.let { v<TextView>(R.id.loginErr).text = it }
    }

    private fun logout() {
        stopService(Intent(this, DriverService::class.java))
        Prefs.setToken(this, null); Store.clear(); Store.poke()
        showLogin()
    }

    private fun showUpdate(msg: String) {
        show(R.id.updatePanel, true)
        v<TextView>(R.id.updateText).text = msg.ifEmpty { "Обновите приложение" }
    }

    private fun download() {
        Api.call(this, "GET", "/api/app/version?app=driver") { res, err ->
            val url = res?.str("url") ?: return@call Toast.makeText(this, err ?: "Ссылка недоступна", Toast.LENGTH_LONG).show()
            open(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    // ---- действия ----

    private fun loadState() {
        Api.call(this, "GET", "/api/driver/state") { res, _ -> if (res != null) { Store.setConnected(true); Store.setState(res) } }
    }

    /** POST whose answer is the new state. */
    private fun post(path: String, body: JSONObject, then: () -> Unit = {}) {
        Api.call(this, "POST", path, body) { res, err ->
            if (res == null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); render(); return@call }
            Store.setState(res); then()
        }
    }

    private fun answer(what: String) {
        val id = Store.offer?.optJSONObject("order")?.optLong("id") ?: return
        OrderSound.stop()
        post("/api/driver/offer/$what", JSONObject().put("orderId", id))
    }

    private fun orderAction(what: String) {
        val id = Store.order?.optLong("id") ?: return
        post("/api/driver/order/$what", JSONObject().put("orderId", id))
    }

    private fun paid() {
        val o = Store.order ?: return
        val body = JSONObject().put("orderId", o.optLong("id")).put("rating", rating)
            .put("tags", JSONArray(reviewTags.toList())).put("comment", v<EditText>(R.id.reviewComment).text.toString().trim())
        post("/api/driver/order/paid", body) { v<EditText>(R.id.reviewComment).setText("") }
    }

    private fun openOrderChat() {
        val id = Store.order?.optLong("id") ?: return
        Store.orderChatOpen = true; render()
        Api.call(this, "GET", "/api/driver/order/chat?orderId=$id") { res, _ -> res?.optJSONArray("list")?.let { Store.setOrderChat(id, it) } }
    }

    private fun sendOrderChat() {
        val input = v<EditText>(R.id.orderChatInput)
        val text = input.text.toString().trim()
        val id = Store.order?.optLong("id") ?: return
        if (text.isEmpty()) return
        Api.call(this, "POST", "/api/driver/order/chat", JSONObject().put("orderId", id).put("text", text)) { res, err ->
            val m = res?.optJSONObject("msg") ?: return@call Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            input.setText(""); Store.addOrderMsg(m)
        }
    }

    private fun sendChat() {
        val input = v<EditText>(R.id.chatInput)
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        Api.call(this, "POST", "/api/driver/chat", JSONObject().put("text", text)) { res, err ->
            val m = res?.optJSONObject("msg") ?: return@call Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            input.setText(""); Store.addChat(m)
        }
    }

    /** Route in the chosen navigator to the pickup, or to the destination once the passenger is in. */
    private fun navigate(o: JSONObject) {
        val (lat, lng) = point(o) ?: return
        val yandex = Intent(Intent.ACTION_VIEW, Uri.parse("yandexnavi://build_route_on_map?lat_to=$lat&lon_to=$lng"))
        val google = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng"))
        val any = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng"))
        when (Prefs.navApp(this)) {
            "yandex" -> open(yandex)
            "google" -> open(google)
            else -> try { startActivity(yandex) } catch (_: ActivityNotFoundException) { open(any) }
        }
    }

    private fun pickSound() {
        val i = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, OrderSound.uri(this))
        try { @Suppress("DEPRECATION") startActivityForResult(i, REQ_SOUND) } catch (_: ActivityNotFoundException) { toast("Нет выбора звуков") }
    }

    // ---- показ ----

    private fun setTab(t: String) {
        tab = t
        Store.chatVisible = t == "chat"
        if (t == "chat") Store.chatUnread = 0
        render()
    }

    private fun render() {
        if (Prefs.token(this) == null) return
        val s = Store.state
        val offer = Store.offer
        val order = Store.order
        binding = true
        show(R.id.workTab, tab == "work"); show(R.id.ordersTab, tab == "orders")
        show(R.id.chatTab, tab == "chat"); show(R.id.menuTab, tab == "menu")
        v<Button>(R.id.navChat).text = if (Store.chatUnread > 0) "Чат (${Store.chatUnread})" else "Чат"

        val reserve = Net.viaCdn
        show(R.id.reserveBanner, reserve)
        if (reserve) Prefs.reserve(this).let { (t, x) -> v<TextView>(R.id.reserveTitle).text = t; v<TextView>(R.id.reserveText).text = x }

        // статус и связь
        val online = Store.online
        v<View>(R.id.statusDot).setBackgroundResource(if (online) R.drawable.dot_on else R.drawable.dot_off)
        v<TextView>(R.id.statusText).text = if (online) "На линии" else "Не на линии"
        v<TextView>(R.id.statusHint).text = when {
            order != null -> "Выполняете заказ"
            online -> if (Store.auto) "Заказы будут назначаться автоматически" else "Ждём предложения заказов"
            else -> "Выйдите на линию, чтобы получать заказы"
        }
        v<View>(R.id.connDot).setBackgroundResource(if (Store.connected) R.drawable.dot_conn_on else R.drawable.dot_conn_off)
        v<TextView>(R.id.connLine).text = if (!Store.connected) "Нет связи" else if (reserve) "Резервный канал" else "Связь есть"
        v<Button>(R.id.onlineBtn).text = if (online) "Уйти с линии" else "Выйти на линию"
        v<Button>(R.id.onlineBtn).isEnabled = order == null
        v<Switch>(R.id.autoSwitch).isChecked = Store.auto

        renderOffer(if (order == null) offer else null)
        renderTrip(order)
        renderOrders(s)
        renderChat(R.id.chatList, Store.chat)
        renderMenu(s)
        binding = false
        remindPhoto(s)
    }

    /** The photo-control deadline card, once per deadline, as a dialog whose button opens the documents. */
    private fun remindPhoto(s: JSONObject?) {
        val due = s?.optJSONObject("docs")?.str("photoDueAt") ?: return
        if (Prefs.photoReminded(this) == due) return
        val a = workAlerts(s).firstOrNull { it.docKind == "photo_control" } ?: return
        Prefs.setPhotoReminded(this, due)
        AlertDialog.Builder(this).setTitle(a.title).setMessage(a.sub)
            .setPositiveButton(a.button) { _, _ -> DocsActivity.open(this, "photo_control") }.show()
    }

    private fun renderOffer(offer: JSONObject?) {
        val o = offer?.optJSONObject("order")
        show(R.id.offerPanel, o != null)
        if (o == null) return
        v<TextView>(R.id.offerTitle).text = svcTag(o) ?: "Новый заказ"
        v<TextView>(R.id.offerPrice).text = price(o)
        v<TextView>(R.id.offerPay).text = payShort(o)
        v<TextView>(R.id.offerMeta).text = listOfNotNull(offer.optJSONObject("toClient")?.let {
            "До клиента ${it.optInt("min")} мин · ${"%.1f".format(it.optDouble("km"))} км" }, extrasLine(o)).joinToString("\n")
        v<TextView>(R.id.offerAddr).text = addr(o)
        text(R.id.offerComment, o.str("comment"))
        tick()
    }

    private fun renderTrip(o: JSONObject?) {
        val status = o?.optString("status")
        show(R.id.tripCard, o != null && status != "done")
        show(R.id.paidPanel, status == "done")
        show(R.id.orderChatPanel, o != null && Store.orderChatOpen)
        if (o == null) { Store.orderChatOpen = false; return }
        val id = o.optLong("id")
        if (status == "done") { renderPaid(o); return }
        v<TextView>(R.id.tripTitle).text = when (status) {
            "waiting" -> "Ожидание пассажира"
            "riding" -> "В пути"
            else -> "Едете к пассажиру"
        } + (svcTag(o)?.let { " · $it" } ?: "")
        v<TextView>(R.id.tripPrice).text = price(o) + " · " + payShort(o)
        v<TextView>(R.id.tripAddr).text = addr(o)
        text(R.id.tripComment, listOfNotNull(o.str("comment"), extrasLine(o)).joinToString("\n").ifEmpty { null })
        renderDistance()
        v<Button>(R.id.nextBtn).text = when (status) {
            "waiting" -> "Поехали"
            "riding" -> "Завершить поездку"
            else -> "Я на месте"
        }
        show(R.id.noshowBtn, status == "waiting")
        show(R.id.refuseBtn, status != "riding")
        show(R.id.callBtn, o.str("clientPhone") != null)
        show(R.id.waitBox, status == "waiting")
        // список покупок: отметки хранятся по заказу, тап — в корзине / нет
        val svcBox = v<LinearLayout>(R.id.svcBox)
        svcBox.removeAllViews()
        val items = o.optJSONObject("svc")?.optJSONArray("items")
        show(R.id.svcBox, o.optString("service") == "buy")
        if (o.optString("service") == "buy") {
            val bought = Prefs.boughtItems(this, id)
            if (items != null) for (i in 0 until items.length())
                svcBox.addView(TextView(this).apply {
                    text = (if (i in bought) "☑  " else "☐  ") + items.optString(i); textSize = 16f
                    setPadding(0, dp(6), 0, dp(6))
                    setOnClickListener(MainActivitySetClickListener(bought, i, this@MainActivity, id))
                })
            svcBox.addView(Button(this).apply {
                text = "Чек и сумма покупки"; isAllCaps = false
                setOnClickListener { startActivity(Intent(this@MainActivity, ReceiptActivity::class.java).putExtra("orderId", id)) }
            })
        }
        // автозапуск навигатора: один раз на заказ и этап
        val mark = "$id:$status"
        if (Prefs.autoNav(this) && Prefs.autoNavDone(this) != mark && status != "waiting") {
            Prefs.setAutoNavDone(this, mark); navigate(o)
        }
        if (Store.orderChatOpen) renderChat(R.id.orderChatList, Store.orderChat.filter { Store.orderChatId == id })
    }

    private fun renderPaid(o: JSONObject) {
        val id = o.optLong("id")
        if (paidFor != id) { paidFor = id; rating = 0; reviewTags.clear() }
        val price = o.optInt("price")
        v<TextView>(R.id.paidTitle).text = "Поездка завершена"
        v<TextView>(R.id.paidSum).text = rub(price)
        val cash = o.optString("payment").let { it != "card" && it != "online" }
        if (v<TextView>(R.id.paidHint).tag != id) {
            v<TextView>(R.id.paidHint).tag = id
            v<TextView>(R.id.paidHint).text = if (cash) "Возьмите наличные: ${rub(price)}" else payShort(o)
        }
        // купюры для расчёта сдачи
        val details = v<LinearLayout>(R.id.paidDetails)
        details.removeAllViews()
        if (cash) listOf(500, 1000, 2000, 5000).filter { it > price }.forEachIndexed { i, bill ->
            details.addView(Button(this).apply {
                text = rub(bill); isAllCaps = false
                setOnClickListener(MainActivityAmountClickListener(i, rub(bill), bill.toDouble(), this@MainActivity))
            }, LinearLayout.LayoutParams(0, dp(44), 1f))
        }
        val stars = v<LinearLayout>(R.id.starsRow)
        stars.removeAllViews()
        for (n in 1..5) stars.addView(TextView(this).apply {
            text = if (n <= rating) "★" else "☆"; textSize = 32f
            setTextColor(getColor(if (n <= rating) R.color.accent else R.color.muted))
            setPadding(dp(4), 0, dp(4), 0)
            setOnClickListener { rating = n; render() }
        })
        val tags = v<LinearLayout>(R.id.tagsRow)
        tags.removeAllViews()
        val row = FlowRow(this, dp(8))
        val all = o.optJSONArray("reviewTags") ?: JSONArray()
        for (i in 0 until all.length()) {
            val t = all.optString(i); val on = t in reviewTags
            row.addView(TextView(this).apply {
                text = t; setPadding(dp(10), dp(6), dp(10), dp(6))
                setBackgroundResource(if (on) R.drawable.bg_pill_on else R.drawable.bg_pill_off)
                setTextColor(getColor(if (on) R.color.ink else R.color.text))
                setOnClickListener { if (!reviewTags.remove(t)) reviewTags.add(t); render() }
            })
        }
        tags.addView(row)
        // чек в «Мой налог» за наличные и переводы
        val box = v<LinearLayout>(R.id.receiptBox)
        box.removeAllViews()
        val fns = Store.state?.optJSONObject("smz")?.optJSONObject("fns")
        if (o.optString("payment") != "online" && fns?.optString("state") == "ok") {
            box.addView(Button(this).apply {
                text = if (o.optBoolean("fnsReceipt")) "Чек оформлен ✓" else "Оформить чек"; isAllCaps = false
                isEnabled = !o.optBoolean("fnsReceipt")
                setOnClickListener {
                    Api.call(this@MainActivity, "POST", "/api/driver/fns/receipt", JSONObject().put("orderId", id)) { res, err ->
                        if (res == null) toast(err) else { Store.setState(res); toast("Чек отправлен в «Мой налог»") }
                    }
                }
            })
        }
    }

    private fun renderOrders(s: JSONObject?) {
        val list = v<LinearLayout>(R.id.openList)
        list.removeAllViews()
        val arr = s?.optJSONArray("orders") ?: JSONArray()
        val orders = (0 until arr.length()).map { arr.getJSONObject(it) }
        val byZones = Prefs.zonesMode(this) == "zones"
        v<TextView>(R.id.ordersTitle).text = "Открытые заказы: ${orders.size} · " + if (byZones) "по районам" else "списком"
        list.addView(row("Предзаказы", "Заказы на время — взять заранее") {
            startActivity(Intent(this, PreordersActivity::class.java))
        })
        if (orders.isEmpty()) { list.addView(label("Сейчас открытых заказов нет")); return }
        if (!byZones) { orders.forEach { list.addView(orderRow(it)) }; return }
        // районы водителя — наверху
        val mine = HashSet<String>()
        s?.optJSONObject("zones")?.optJSONArray("list")?.let { z ->
            for (i in 0 until z.length()) z.getJSONObject(i).takeIf { it.optBoolean("mine") }?.let { mine.add(it.optString("id")) }
        }
        val g = ZonesListGrouping(orders)
        val counts = g.eachCount()
        counts.keys.sortedBy { if (it in mine) 0 else 1 }.forEach { zid ->
            val rows = orders.filter { g.keyOf(it) == zid }
            list.addView(label((rows[0].optJSONObject("fromZone")?.str("name") ?: "Без района") + " · ${counts[zid]}").apply { setPadding(0, dp(12), 0, 0) })
            rows.forEach { list.addView(orderRow(it)) }
        }
    }

    private fun orderRow(o: JSONObject): View = row(
        price(o) + " · " + payShort(o), addr(o)) {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, OrderInfoActivity::class.java).putExtra(OrderInfoActivity.EXTRA_ID, o.optLong("id")), REQ_ORDER)
    }

    private fun renderChat(listId: Int, msgs: List<JSONObject>) {
        val list = v<LinearLayout>(listId)
        list.removeAllViews()
        for (m in msgs) {
            val mineMsg = m.optString("from") == "driver"
            list.addView(TextView(this).apply {
                text = (m.str("name")?.let { "$it: " } ?: "") + m.optString("text")
                textSize = 15f; setPadding(dp(10), dp(6), dp(10), dp(6))
                if (m.optString("from") == "admin") setBackgroundResource(R.drawable.bg_msg_admin)
                textAlignment = if (mineMsg) View.TEXT_ALIGNMENT_VIEW_END else View.TEXT_ALIGNMENT_VIEW_START
            })
        }
        (list.parent as? ScrollView)?.let { sv -> sv.post { sv.fullScroll(View.FOCUS_DOWN) } }
    }

    private fun renderMenu(s: JSONObject?) {
        val d = s?.optJSONObject("driver") ?: JSONObject()
        v<TextView>(R.id.menuName).text = d.str("name") ?: "Водитель"
        v<TextView>(R.id.menuPhone).text = d.str("phone") ?: Prefs.phone(this)
        v<TextView>(R.id.menuCar).text = listOfNotNull(d.str("car"), d.str("plate")).joinToString(" · ")
        v<TextView>(R.id.menuBalance).text = rub(s?.optJSONObject("money")?.opt("available") ?: 0)
        val st = s?.optJSONObject("stats") ?: JSONObject()
        v<TextView>(R.id.menuToday).text = "Сегодня\n${rub(st.optInt("today"))}"
        v<TextView>(R.id.menuWeek).text = "Неделя\n${rub(st.optInt("week"))}"
        v<TextView>(R.id.menuCommission).text = "Комиссия\n${rub(st.optInt("commission"))}"
        val pass = PassActivity.menuLine(s)
        show(R.id.menuPassCard, pass != null)
        v<TextView>(R.id.menuPassTitle).text = "Смена без комиссии"
        v<TextView>(R.id.menuPassSub).text = pass ?: ""
        val act = s?.optJSONObject("activity")
        show(R.id.menuActCard, act?.optBoolean("on") == true)
        val lvl = ActivityActivity.level(act?.optString("level") ?: "")
        v<TextView>(R.id.menuActTitle).text = "Активность: ${lvl.title}"
        v<TextView>(R.id.menuActSub).text = lvl.perk
        val alerts = workAlertsCount(s) + (s?.optJSONObject("inbox")?.optInt("news") ?: 0)
        show(R.id.alertsBadge, alerts > 0)
        v<TextView>(R.id.alertsBadge).text = alerts.toString()
        v<Button>(R.id.menuThemeRow).text = "Тема: ${ThemeMode.title(this)}"
        v<Button>(R.id.menuSoundBtn).text = "Звук заказа: ${OrderSound.title(this)}"
        v<TextView>(R.id.menuVolumeLabel).text = "Громкость: ${Prefs.soundVolume(this)}%"
        v<SeekBar>(R.id.menuVolume).progress = Prefs.soundVolume(this)
        v<Switch>(R.id.bubbleSwitch).isChecked = Prefs.bubbleOn(this)
        v<Switch>(R.id.autoNavSwitch).isChecked = Prefs.autoNav(this)
        v<Button>(R.id.menuNaviBtn).text = "Навигатор: " + when (Prefs.navApp(this)) {
            "yandex" -> "Яндекс Навигатор"; "google" -> "Google Карты"; else -> "автоматически"
        }
        show(R.id.menuBatteryBtn, !Prefs.batteryAsked(this))
    }

    /** Distance from my location to the pickup, or to the destination while riding. */
    private fun renderDistance() {
        val o = Store.order ?: return
        val p = point(o)
        val me = Store.myLoc
        val km = if (p == null || me == null) null else FloatArray(1).also {
            Location.distanceBetween(me[0], me[1], p.first, p.second, it) }[0] / 1000f
        text(R.id.tripSub, km?.let { "До точки ${"%.1f".format(it)} км" })
    }

    /** Offer countdown and waiting time, twice a second. */
    private fun tick() {
        val now = System.currentTimeMillis() + Store.clockSkew
        Store.offer?.let { v<TextView>(R.id.offerTimer).text = "${maxOf(0L, (it.optLong("expiresAt") - now) / 1000)} с" }
        val o = Store.order ?: return
        if (o.optString("status") != "waiting") return
        val min = maxOf(0L, (now - o.optLong("arrivedAt")) / 60000)
        val free = o.optInt("waitFree", 5)
        val paidWait = min > free
        v<LinearLayout>(R.id.waitBox).setBackgroundResource(if (paidWait) R.drawable.bg_wait_paid else R.drawable.bg_wait_ok)
        v<TextView>(R.id.waitText).text = if (paidWait) "Ожидание $min мин · платное с ${free + 1}-й минуты"
            else "Ожидание $min мин · бесплатно $free мин"
    }

    // ---- мелочи ----

    /** Pickup, or the destination once the passenger is in; null without coordinates. */
    private fun point(o: JSONObject): Pair<Double, Double>? {
        val k = if (o.optString("status") == "riding") "to" else "from"
        return if (o.isNull("${k}Lat") || o.isNull("${k}Lng")) null else Pair(o.optDouble("${k}Lat"), o.optDouble("${k}Lng"))
    }

    private fun price(o: JSONObject) = if (o.isNull("price")) "По тарифу" else rub(o.opt("price"))

    private fun addr(o: JSONObject): String =
        (o.str("fromAddr") ?: "").withEntrance(o.str("fromEntrance")) + (o.str("toAddr")?.let { " → $it" } ?: "")

    private fun row(title: String, sub: String?, onClick: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, dp(10), 0, dp(10))
        addView(TextView(this@MainActivity).apply { text = title; textSize = 17f; setTextColor(getColor(R.color.text)) })
        sub?.let { addView(label(it)) }
        setOnClickListener { onClick() }
    }

    private fun label(s: String) = TextView(this).apply { text = s; textSize = 14f; setTextColor(getColor(R.color.muted)) }

    private fun text(id: Int, s: String?) { show(id, s != null); v<TextView>(id).text = s ?: "" }

    private fun confirm(msg: String, yes: () -> Unit) {
        AlertDialog.Builder(this).setMessage(msg).setPositiveButton("Да") { _, _ -> yes() }.setNegativeButton("Нет", null).show()
    }

    private fun open(i: Intent) { try { startActivity(i) } catch (_: ActivityNotFoundException) { toast("Нет приложения для этого действия") } }
    private fun toast(s: String?) = Toast.makeText(this, s ?: "Ошибка", Toast.LENGTH_LONG).show()
    private fun click(id: Int, f: () -> Unit) = findViewById<View>(id).setOnClickListener { f() }
    private fun show(id: Int, on: Boolean) { findViewById<View>(id).visibility = if (on) View.VISIBLE else View.GONE }
    private fun <T : View> v(id: Int): T = findViewById(id)
    private fun dp(x: Int) = (x * resources.displayMetrics.density).toInt()

    companion object {
        private const val REQ_ORDER = 11
        private const val REQ_SOUND = 12

        /** A bill the passenger hands over: the hint shows the change to give back. */
        fun onAmountClick(index: Int, name: String, amount: Double, activity: MainActivity, view: View) {
            val price = Store.order?.optInt("price") ?: return
            activity.v<TextView>(R.id.paidHint).text = "Пассажир дал $name — сдача ${rub(amount - price)}"
        }

        /** Ticks or unticks a shopping item of a «Купить и привезти» order. */
        fun onSetItemClick(items: Set<Int>, index: Int, activity: MainActivity, orderId: Long, view: View) {
            val bought = items.toMutableSet()
            if (!bought.remove(index)) bought.add(index)
            Prefs.setBoughtItems(activity, orderId, bought)
            activity.render()
        }
    }
}
