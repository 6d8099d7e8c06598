package ru.syrelio.driver

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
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
import org.robolectric.shadows.ShadowToast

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
        stub.call("/stub/min-version", JSONObject().put("version", 0))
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
        val pay = Robolectric.buildActivity(FnsPayActivity::class.java).setup().get()
        waitUntil { pay.shown().contains("К оплате: 20") }
    }
}
