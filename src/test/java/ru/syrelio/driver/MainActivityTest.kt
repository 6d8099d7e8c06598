package ru.syrelio.driver

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var stub: Stub

    @Before fun up() { stub = Stub(app) }
    @After fun down() { stub.stop() }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.tap(id: Int) { findViewById<View>(id).performClick() }

    /** Lets DriverService's polls (every 3 s of the looper's clock) run and their answers arrive. */
    private fun servicePolled() { val t = SystemClock.uptimeMillis(); waitUntil { SystemClock.uptimeMillis() > t + 3500 } }

    @Test fun loginChecksEmptyFieldsAndServerAnswer() {
        val a = start()
        a.tap(R.id.loginBtn)
        assertEquals("Введите телефон и PIN", a.text(R.id.loginErr))
        a.findViewById<EditText>(R.id.phoneInput).setText("79990000001")
        a.findViewById<EditText>(R.id.pinInput).setText("9999")
        a.tap(R.id.loginBtn)
        waitUntil { a.text(R.id.loginErr) == "Неверный телефон или PIN" }
        a.findViewById<EditText>(R.id.pinInput).setText("1234")
        a.tap(R.id.loginBtn)
        waitUntil { a.shows(R.id.appPanel) && Store.state != null }
        assertTrue(Prefs.token(app) != null)
        assertEquals(DriverService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun onlineOfferTripPaid() {
        stub.login(app)
        val a = start()
        waitUntil { Store.state != null }
        a.tap(R.id.onlineBtn)
        waitUntil { a.text(R.id.statusText) == "На линии" }
        val service = Robolectric.buildService(DriverService::class.java).create().get()
        stub.call("/stub/order", JSONObject().put("from", "ул. Садовая, 5").put("price", 400))
        waitUntil("offer", 12000) { a.shows(R.id.offerPanel) }
        assertTrue(a.shown().contains("ул. Садовая, 5"))
        a.tap(R.id.acceptBtn)
        waitUntil { a.shows(R.id.tripCard) && Store.order?.optString("status") == "coming" }
        for (s in listOf("waiting", "riding", "done")) {
            a.tap(R.id.nextBtn)
            waitUntil(s) { Store.order?.optString("status") == s }
        }
        assertTrue(a.shows(R.id.paidPanel))
        val id = Store.order!!.optLong("id")
        a.tap("500")                                   // the passenger pays with a 500 note
        assertEquals("Пассажир дал 500 ₽ — сдача 100 ₽", a.text(R.id.paidHint).replace('\u00a0', ' '))
        val stars = a.findViewById<ViewGroup>(R.id.starsRow)
        stars.getChildAt(3).performClick()
        a.tap("Вежливый")
        a.tap(R.id.paidOk)
        waitUntil { Store.order == null }
        assertEquals(4.0, stub.get(app, "/api/driver/order-preview?orderId=$id").getJSONObject("rating").getDouble("avg"), 0.0)
        assertTrue(a.text(R.id.menuToday).startsWith("Сегодня\n400"))
        service.onDestroy()
    }

    @Test fun cancelAndChatsArriveThroughTheService() {
        stub.login(app)
        val a = start()
        waitUntil { Store.state != null }
        stub.call("/stub/order")
        a.tap(R.id.onlineBtn)
        waitUntil { Store.offer != null }
        a.tap(R.id.acceptBtn)
        waitUntil { Store.order != null }
        val service = Robolectric.buildService(DriverService::class.java).create().get()
        a.tap(R.id.orderChatBtn)
        waitUntil { Store.orderChatId == Store.order?.optLong("id") }
        a.findViewById<EditText>(R.id.orderChatInput).setText("Подъезжаю")
        a.tap(R.id.orderChatSend)
        stub.call("/stub/order-msg", JSONObject().put("text", "Жду у подъезда"))
        waitUntil("order chat") { a.shown().let { it.contains("Подъезжаю") && it.contains("Жду у подъезда") } }
        stub.call("/stub/chat", JSONObject().put("text", "Пробка на Садовом"))
        waitUntil("chat") { Store.chat.any { it.optString("text") == "Пробка на Садовом" } }
        stub.call("/stub/cancel", JSONObject().put("reason", "Пассажир передумал"))
        waitUntil("cancel") { ShadowToast.getTextOfLatestToast() == "Пассажир передумал" }
        waitUntil { Store.order == null && !a.shows(R.id.tripCard) }
        service.onDestroy()
    }

    @Test fun loginElsewhereReturnsToLoginWithReason() {
        stub.login(app)
        val a = start()
        waitUntil { Store.state != null }
        stub.call("/api/driver/login", JSONObject().put("phone", "79990000001").put("pin", "1234"))   // another phone
        a.tap(R.id.onlineBtn)
        waitUntil { a.shows(R.id.loginPanel) }
        assertTrue(a.text(R.id.loginErr).contains("другом телефоне"))
        assertNull(Prefs.token(app))
    }

    @Test fun requiredUpdateShowsPanel() {
        stub.login(app)
        stub.call("/stub/min-version", JSONObject().put("version", 99))
        val a = start()
        waitUntil { a.shows(R.id.updatePanel) }
        assertEquals("Вышла новая версия приложения — обновите его", a.text(R.id.updateText))
        val service = Robolectric.buildService(DriverService::class.java).create().get()
        waitUntil("a 426 is an answer") { a.text(R.id.connLine) == "Связь есть" }
        stub.call("/stub/min-version", JSONObject().put("version", 0))
        waitUntil("a poll answered under the lowered version") { Store.state != null }
        service.onDestroy()
        a.tap(R.id.updateRetry)
        waitUntil { Store.state != null && !a.shows(R.id.updatePanel) }
    }

    @Test fun menuOpensEachScreen() {
        stub.login(app)
        val a = start()
        waitUntil { Store.state != null }
        val rows = mapOf(R.id.menuProfileRow to ProfileActivity::class.java, R.id.menuBalanceCard to WalletActivity::class.java,
            R.id.menuPassCard to PassActivity::class.java, R.id.menuActCard to ActivityActivity::class.java,
            R.id.menuAlertsBtn to AlertsActivity::class.java, R.id.menuCarsBtn to CarsActivity::class.java,
            R.id.menuSamBtn to SamActivity::class.java, R.id.menuCallBtn to SupportActivity::class.java)
        for ((id, cls) in rows) {
            a.tap(id)
            assertEquals(cls.name, shadowOf(a).nextStartedActivity.component?.className)
        }
    }

    @Test fun openOrdersAreGroupedByZoneWithMineFirst() {
        val token = stub.login(app)
        stub.call("/api/driver/zones", JSONObject().put("mine", org.json.JSONArray().put("n")), token)
        for (z in listOf("c", "n", "c")) stub.call("/stub/order", JSONObject().put("zone", z).put("from", "из $z"))
        val a = start()
        waitUntil { Store.state != null }
        a.tap(R.id.navOrders)
        val text = a.shown()
        assertTrue(text, text.contains("Север · 1\n") && text.indexOf("Север · 1") < text.indexOf("Центр · 2"))
        val list = a.findViewById<android.view.ViewGroup>(R.id.openList)
        (0 until list.childCount).map { list.getChildAt(it) }.last().performClick()
        assertEquals(OrderInfoActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component?.className)
    }

    @Test fun buyOrderChecklistAndReceipt() {
        stub.login(app)
        val a = start()
        waitUntil { Store.state != null }
        val svc = JSONObject().put("items", org.json.JSONArray().put("Хлеб").put("Молоко")).put("budget", 500)
        stub.call("/stub/order", JSONObject().put("service", "buy").put("svc", svc))
        a.tap(R.id.onlineBtn)
        waitUntil { Store.offer != null }
        a.tap(R.id.acceptBtn)
        waitUntil { Store.order != null && a.shows(R.id.tripCard) && a.shows(R.id.svcBox) }
        a.tap("☐  Молоко")
        assertTrue(a.shown().contains("☑  Молоко"))
        assertEquals(setOf(1), Prefs.boughtItems(app, Store.order!!.optLong("id")))
        a.tap("Чек и сумма покупки")
        val r = Robolectric.buildActivity(ReceiptActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        r.fill("430")
        r.tap("📷")
        r.cameraShoots()
        waitUntil { r.isFinishing }
        assertEquals(430, Store.order!!.optInt("receiptSum"))
    }

    @Test fun offerOverOtherAppsIsAcceptedFromTheCard() {
        stub.login(app)
        ShadowSettings.setCanDrawOverlays(true)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { Store.state != null }
        c.get().tap(R.id.onlineBtn)
        waitUntil { Store.online }
        c.pause()                                        // the driver leaves the app
        val service = Robolectric.buildService(DriverService::class.java).create().get()
        stub.call("/stub/order", JSONObject().put("from", "Аэропорт"))
        val wm = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        waitUntil("card") { wm.views.any { it.shown().contains("Аэропорт") } }
        fun accept(v: View): Boolean = if (v is Button && v.text == "Принять") v.performClick()
            else v is ViewGroup && (0 until v.childCount).any { accept(v.getChildAt(it)) }
        assertTrue(wm.views.first { it.shown().contains("Аэропорт") }.let(::accept))
        waitUntil { Store.order?.optString("fromAddr") == "Аэропорт" }
        assertEquals(MainActivity::class.java.name, shadowOf(service).nextStartedActivity.component?.className)
        service.onDestroy()
    }

    @Test fun cashTripReceiptGoesToMyTax() {
        val token = stub.login(app)
        stub.call("/api/driver/requisites", JSONObject().put("inn", "500100732259"), token)
        stub.call("/api/driver/fns/bind", JSONObject(), token); stub.call("/api/driver/fns/check", JSONObject(), token)
        val a = start()
        waitUntil { Store.state != null }
        stub.call("/stub/order", JSONObject().put("price", 500))
        a.tap(R.id.onlineBtn)
        waitUntil { Store.offer != null }
        a.tap(R.id.acceptBtn)
        for (s in listOf("waiting", "riding", "done")) {
            waitUntil { Store.order != null && Store.order?.optString("status") != s }
            a.tap(R.id.nextBtn)
            waitUntil(s) { Store.order?.optString("status") == s }
        }
        a.tap("Оформить чек")
        waitUntil { a.shown().contains("Чек оформлен ✓") }
        val r = Robolectric.buildActivity(SamReceiptsActivity::class.java).setup().get()
        waitUntil { r.shown().contains("Перевозка пассажира") }
        val sam = Robolectric.buildActivity(SamActivity::class.java).setup().get()
        waitUntil { sam.shown().replace('\u00a0', ' ').contains("Доход в «Мой налог»\n500 ₽\n1 чек") }
        val pay = Robolectric.buildActivity(FnsPayActivity::class.java).setup().get()
        waitUntil { pay.shown().contains("К оплате: 20") }
        fun qr(v: View): Boolean = v is ImageView && v.drawable != null || v is ViewGroup && (0 until v.childCount).any { qr(v.getChildAt(it)) }
        assertTrue(qr(pay.window.decorView))                 // the payment document's QR
    }

    @Test fun locationUpdatesStartOnceThePermissionIsGranted() {
        stub.login(app)
        val a = start()
        waitUntil { Store.state != null }
        val service = Robolectric.buildService(DriverService::class.java).create()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        a.tap(R.id.onlineBtn)
        waitUntil { Store.online }
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app).clearStartedServices()
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.70; longitude = 37.60 })
        val id = stub.call("/stub/order").getJSONObject("order").getLong("id")
        waitUntil { stub.get(app, "/api/driver/order-preview?orderId=$id").optJSONObject("toClient")?.optDouble("km") == 5.8 }
        service.get().onDestroy()
    }

    @Test fun newOpenOrderPlaysTheEfirSound() {
        val token = stub.login(app)
        stub.call("/api/driver/auto", JSONObject().put("auto", false), token)
        val efir = OrderSound.efirUri(app)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, efir), ShadowMediaPlayer.MediaInfo(4000, 0))
        val a = start()
        waitUntil { Store.state != null }
        a.tap(R.id.onlineBtn)
        val service = Robolectric.buildService(DriverService::class.java).create().get()
        waitUntil { Store.online && Store.state!!.has("orders") }
        val player = OrderSound::class.java.getDeclaredField("player").apply { isAccessible = true }
        servicePolled()                                  // it has seen the empty list
        stub.call("/stub/order")
        waitUntil("efir") { (player.get(OrderSound) as MediaPlayer?)?.let { shadowOf(it).dataSource } == DataSource.toDataSource(app, efir) }
        service.onDestroy()
    }

    @Test fun newsIsAnnouncedOnceAsToastOrNotification() {
        stub.login(app)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(DriverService::class.java).create().get()
        waitUntil { Store.state != null }
        servicePolled()                                  // it has counted the unread news
        stub.call("/stub/news", JSONObject().put("title", "Новые тарифы").put("text", "С понедельника"))
        waitUntil("toast", 10000) { ShadowToast.getTextOfLatestToast() == "Новые тарифы" }
        c.pause()
        stub.call("/stub/news", JSONObject().put("title", "Зона «Юг»").put("text", "Открыта"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil("notification", 10000) { nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Зона «Юг»" } }
        assertEquals(1, nm.allNotifications.count { it.extras.getString(Notification.EXTRA_TITLE) == "Зона «Юг»" })
        service.onDestroy()
    }

    @Test fun photoControlDeadlineIsRemindedOnce() {
        stub.login(app)
        val a = start()
        fun dialogs(of: MainActivity) = ShadowDialog.getShownDialogs().filter { (it.context as ContextWrapper).baseContext === of }
        waitUntil { dialogs(a).isNotEmpty() }
        val d = dialogs(a).single() as AlertDialog
        assertTrue(shadowOf(d).message.startsWith("Срок через"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(DocsActivity::class.java.name to "photo_control", i.component?.className to i.getStringExtra("kind"))
        val b = start()
        waitUntil { Store.state != null }
        assertTrue(dialogs(b).isEmpty())
    }

    @Test fun endedShiftSummaryOpensFromTheMenu() {
        val token = stub.login(app)
        stub.call("/api/driver/pass/buy", JSONObject().put("hours", 12).put("price", 300), token)
        val id = stub.call("/stub/order", JSONObject().put("price", 400)).getJSONObject("order").getLong("id")
        stub.call("/api/driver/take", JSONObject().put("orderId", id), token)
        repeat(3) { stub.call("/api/driver/order/next", JSONObject().put("orderId", id), token) }
        stub.call("/stub/shift-end")
        val a = start()
        waitUntil { Store.state?.optJSONObject("pass")?.optJSONObject("ended") != null }
        a.tap(R.id.menuPassCard)
        val p = Robolectric.buildActivity(PassActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val text = p.shown().replace('\u00a0', ' ')
        assertTrue(text, text.contains("Смена закончилась\n") && text.contains("Поездок по смене\n1\nЗаработали\n400 ₽\n"))
        assertTrue(text, text.contains("С комиссией отдали бы\n40 ₽\n") && text.contains("комиссия вышла бы дешевле на\n260 ₽"))
    }
}
