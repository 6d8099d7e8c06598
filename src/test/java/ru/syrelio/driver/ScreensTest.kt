/*
 * Robolectric tests that open the driver app's screens against a fresh stub server per test and
 * check both the rendered text and what the server ends up holding. Before each test, up() starts
 * a Stub, logs in and loads the driver state into Store, and down() stops that Stub. Screens then
 * run their own network calls. The test pumps the main looper through waitUntil until the expected
 * text appears. Server-side effects are read back with stub.get, which uses the app's saved token,
 * and outside actors are simulated with stub.call on the /stub/ paths.
 */
package ru.syrelio.driver

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The Robolectric application, used as the Context for preferences, intents and Api calls in
     * every test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * lateinit because up() assigns a new Stub for every test; failedLoadShowsErrorWithRetry
     * replaces it mid-test, so down() stops whichever Stub is current.
     */
    private lateinit var stub: Stub

    /**
     * The order matters: Stub's constructor writes the server URL and clears Store, login then
     * saves the token, and only then can loadState reach the server.
     */
    @Before fun up() {
        stub = Stub(app)
        stub.login(app)
        loadState()
    }

    /** Reads the driver's state into Store, as the app's screens find it. */
    private fun loadState() {
        // Cleared first so that the wait below can only succeed on a state fetched now, not one
        // left over from an earlier test.
        Store.clear()
        // The callback ignores a null result, so a failed fetch leaves state null and the wait
        // below times out with an AssertionError after its default 8000 ms.
        Api.call(app, "GET", "/api/driver/state") { r, _ -> r?.let { Store.setState(it) } }
        waitUntil { Store.state != null }
    }
    @After fun down() { stub.stop() }

    /**
     * setup() takes the activity through its start-up lifecycle, so its initial loads are already
     * queued. The default intent carries no extras.
     */
    private fun <T : Activity> open(cls: Class<T>, i: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, i).setup().get()

    @Test fun eachScreenShowsWhatTheServerReturned() {
        val screens = listOf(
            ProfileActivity::class.java to "Сергеевич", WalletActivity::class.java to "Вывод от 100",
            PassActivity::class.java to "12 ч", ActivityActivity::class.java to "80",
            AlertsActivity::class.java to "Срок через", CarsActivity::class.java to "Kia Rio",
            SamActivity::class.java to "Самозанятый", SmzActivity::class.java to "Выплаты",
            FnsPayActivity::class.java to "Оплата налога", FnsNotifsActivity::class.java to "Подтвердите привязку",
            SamReceiptsActivity::class.java to "Мои чеки", SupportActivity::class.java to "88000000000",
            StickerActivity::class.java to "С-00007", ZonesActivity::class.java to "Север",
            PreordersActivity::class.java to "Предзаказ", DocsActivity::class.java to "Документы",
            AvatarActivity::class.java to "Фото", PayoutActivity::class.java to "Сбербанк")
        // mapNotNull keeps only the failing screens, so one run reports every screen that lacks
        // its expected text instead of stopping at the first.
        val missing = screens.mapNotNull { (cls, want) ->
            val a = open(cls)
            // Each screen gets 3000 ms. On timeout, the entry records the class name and the first
            // 300 characters it did show.
            try { waitUntil(cls.simpleName, 3000) { a.shown().contains(want) }; null }
            catch (e: AssertionError) { cls.simpleName + ": " + a.shown().take(300) }
        }
        // Comparing the joined failures with an empty string makes the assertion message list
        // every bad screen with its visible text.
        assertEquals("", missing.joinToString("\n\n"))
    }

    /**
     * Presses the positive button of the most recently shown AlertDialog, so it must follow the
     * tap that opens that dialog.
     */
    private fun confirmDialog() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() }

    @Test fun payoutGoesToTheServerAndShowsInTheWallet() {
        val a = open(PayoutActivity::class.java)
        waitUntil { a.shown().contains("Сбербанк") }
        a.fill("700")
        a.tap("Вывести")
        // Polls the server until a request for 700 has left 800 as the available money.
        waitUntil { stub.get(app, "/api/driver/state").getJSONObject("money").getInt("available") == 800 }
        val w = open(WalletActivity::class.java)
        waitUntil { w.shown().contains("Заявки на вывод") && w.shown().contains("В обработке") }
    }

    @Test fun buyingAShiftTakesItsPrice() {
        val a = open(PassActivity::class.java)
        waitUntil { a.shown().contains("12 ч") }
        a.tap("Купить смену")
        confirmDialog()
        waitUntil { stub.get(app, "/api/driver/pass").optJSONObject("active") != null }
        // After a shift becomes active, the pass balance read from the server must be exactly
        // 1200.
        assertEquals(1200, stub.get(app, "/api/driver/pass").getInt("balance"))
    }

    @Test fun newCarIsCheckedBeforeSending() {
        val a = open(CarsActivity::class.java)
        waitUntil { a.shown().contains("Kia Rio") }
        a.tap("Добавить машину")
        a.fill("Lada Vesta", "серый", "в 456 ор 99", "1900", "Иванов Пётр")
        a.tap("Отправить на проверку")
        // A year of 1900 is rejected locally with a toast, before any request, so no wait is
        // needed here.
        assertEquals("Проверьте год выпуска", ShadowToast.getTextOfLatestToast())
        a.fill("Lada Vesta", "серый", "в 456 ор 99", "2021", "Иванов Пётр")
        a.tap("Отправить на проверку")
        waitUntil { a.shown().contains("Lada Vesta") && a.shown().contains("на проверке") }
        // Index 1 is the entry added after the car already listed. The plate "в 456 ор 99" must
        // arrive with its spaces removed and upper-cased as "В456ОР99".
        assertEquals("В456ОР99", stub.get(app, "/api/driver/cars").getJSONArray("cars").getJSONObject(1).getString("plate"))
    }

    @Test fun tbankPayoutTakesItsLowerFee() {
        // Changes the payout details directly on the server, then reloads Store so the screen sees
        // them.
        stub.call("/api/driver/sbp", JSONObject().put("phone", "+79990000001").put("bank", "Т-Банк").put("name", "Пётр И."), Prefs.token(app))
        loadState()
        val a = open(PayoutActivity::class.java)
        a.fill("735")
        // With 735 entered, the button must show 731, i.e. a fee of 4. The no-break space is
        // replaced so that a formatted amount still matches a plain space.
        waitUntil { a.shown().replace('\u00a0', ' ').contains("Вывести 731 ₽") }
    }

    @Test fun sbpDetailsWithoutPhoneAreRefused() {
        val a = open(ProfileActivity::class.java)
        waitUntil { a.shown().contains("Переводы по СБП") }
        a.tap("Переводы по СБП")
        // Depth-first search returning the first EditText in the dialog's view tree.
        fun phone(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { phone(g.getChildAt(it)) } }
        // Clearing the phone field makes the entered value empty, which must be refused.
        phone(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!!.setText("")
        confirmDialog()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Номер для перевода: +7 и 10 цифр" }
        // The server still holds the phone it had, so the empty value was never stored.
        assertEquals("+79990000001", stub.get(app, "/api/driver/profile").getJSONObject("sbp").getString("phone"))
    }

    @Test fun zonesAreSaved() {
        val a = open(ZonesActivity::class.java)
        waitUntil { a.shown().contains("Север") }
        a.tap("Север")
        a.tap("Сохранить")
        // Index 1 is the second zone in the server's list, and its mine flag must now be true.
        waitUntil { stub.get(app, "/api/driver/state").getJSONObject("zones").getJSONArray("list").getJSONObject(1).getBoolean("mine") }
    }

    @Test fun openOrderIsTakenFromItsCard() {
        // Creates an open order on the stub and keeps the id it was given, which the card is
        // opened with.
        val id = stub.call("/stub/order", JSONObject().put("from", "ул. Садовая, 5")).getJSONObject("order").getLong("id")
        val a = open(OrderInfoActivity::class.java, Intent(app, OrderInfoActivity::class.java).putExtra(OrderInfoActivity.EXTRA_ID, id))
        waitUntil { a.shown().contains("ул. Садовая, 5") }
        a.tap("Взять заказ")
        // Taking succeeds only when Store holds an order with this id and the card has finished
        // itself.
        waitUntil { Store.order?.optLong("id") == id && a.isFinishing }
    }

    @Test fun supportTicketIsCreatedAndAnswered() {
        val a = open(TicketActivity::class.java)
        waitUntil { a.shown().contains("Оплата") }
        a.tap("Оплата")
        a.fill("Не пришла выплата")
        a.tap("Отправить")
        waitUntil { stub.get(app, "/api/driver/support").getJSONArray("tickets").length() == 1 && a.shown().contains("Обращение №") }
        // Splitting on the message and subtracting one counts its occurrences on screen. Exactly
        // one means it shows in the thread and the input was cleared.
        assertEquals("sent once, not left in the reply box", 1, a.shown().split("Не пришла выплата").size - 1)
        val id = stub.get(app, "/api/driver/support").getJSONArray("tickets").getJSONObject(0).getLong("id")
        stub.call("/stub/reply", JSONObject().put("id", id).put("text", "Выплата ушла"))
        // Opening with the ticket id as the "id" extra shows that ticket's thread, including the
        // reply posted through the stub.
        val t = open(TicketActivity::class.java, Intent(app, TicketActivity::class.java).putExtra("id", id))
        waitUntil { t.shown().contains("Выплата ушла") }
    }

    @Test fun selfieGoesThroughThePhotoProviderToTheServer() {
        val a = open(AvatarActivity::class.java)
        waitUntil { a.shown().contains("Фото") }
        a.tap("📷")
        // peek leaves the started intent in place, so cameraShoots can still take it below.
        val i = shadowOf(a).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.action)
        assertEquals("ru.syrelio.driver.photos", i.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.authority)
        a.cameraShoots()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Фото отправлено на проверку" }
        assertEquals("pending", stub.get(app, "/api/driver/state").getJSONObject("driver").getJSONObject("avatar").getString("status"))
    }

    @Test fun openingNewsMarksItRead() {
        val a = open(AlertsActivity::class.java, Intent(app, AlertsActivity::class.java).putExtra("tab", "news"))
        waitUntil { a.shown().contains("Добавлена зона") }
        // The unread news counter must reach 0 in Store; the next line checks that the server
        // agrees.
        waitUntil { Store.state!!.getJSONObject("inbox").getInt("news") == 0 }
        assertEquals(0, stub.get(app, "/api/driver/state").getJSONObject("inbox").getInt("news"))
    }

    @Test fun stickerSheetIsPrinted() {
        val docs = open(DocsActivity::class.java)
        waitUntil { docs.shown().contains(StickerActivity.TITLE) }
        docs.tap(StickerActivity.TITLE)
        // Robolectric only records started activities, so the sticker screen is built from the
        // intent the docs screen started.
        val a = Robolectric.buildActivity(StickerActivity::class.java, shadowOf(docs).nextStartedActivity).setup().get()
        waitUntil { a.shown().contains("С-00007") }
        a.tap("Сохранить PDF / распечатать")
        // Reads the private "view" field of the HtmlPrint object by reflection to observe the
        // WebView it prints from.
        val field = HtmlPrint::class.java.getDeclaredField("view").apply { isAccessible = true }
        // Non-null once the sticker page has been handed to the WebView.
        waitUntil { field.get(HtmlPrint) != null }
        val w = field.get(HtmlPrint) as WebView
        assertTrue(shadowOf(w).lastLoadDataWithBaseURL.data.contains("<h1>Меридиан С-00007</h1>"))
        shadowOf(w).webViewClient.onPageFinished(w, null)   // PrintManager.print ran; the page is let go
        // After the page finishes, HtmlPrint must have dropped its WebView reference.
        assertEquals(null, field.get(HtmlPrint))
        a.tap("Открыть проверку")                            // the inspector's check, without the driver's login
        // Fetches the check page from the URL in the started intent with a plain request that
        // carries no Authorization header.
        val check = java.net.URL(shadowOf(a).nextStartedActivity.dataString).readText()
        assertTrue(check, check.contains("Документ С-00007 недействителен: наклейка не подтверждена"))
    }

    @Test fun photoControlIsShotAndSent() {
        val a = open(DocsActivity::class.java, Intent(app, DocsActivity::class.java).putExtra("kind", "photo_control"))
        waitUntil { a.shown().contains("Фотоконтроль") }
        a.tap("Сфотографировать")
        a.cameraShoots()
        waitUntil { a.shown().contains("Отправить на проверку") }
        a.tap("Отправить на проверку")
        // Sending before a brand is chosen is refused with a toast.
        assertEquals("Выберите марку машины", ShadowToast.getTextOfLatestToast())
        a.tap("Марка машины")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Recursively finds the TextView whose text is exactly the wanted brand and clicks it. It
        // returns what performClick returns.
        fun pick(v: View): Boolean = if (v is TextView && v.text.toString() == "Kia") v.performClick()
            else v is ViewGroup && (0 until v.childCount).any { pick(v.getChildAt(it)) }
        // Fails unless a matching entry was found and its click reached a listener.
        assertTrue(pick(d.window!!.decorView))
        a.fill("Иванов Пётр Сергеевич")
        a.tap("Отправить на проверку")
        waitUntil { stub.get(app, "/api/driver/state").getJSONObject("docs").getJSONObject("open").getString("status") == "pending" }
        assertEquals("Kia", stub.get(app, "/api/driver/state").getJSONObject("docs").getJSONObject("open").getString("brand"))
    }

    @Test fun myTaxIsBoundAfterRequisites() {
        val a = open(SmzActivity::class.java)
        waitUntil { a.shown().contains("ИНН") }
        // Values go to EditTexts in layout order, so the first field gets a five-digit INN, which
        // must be rejected.
        a.fill("12345", "Иванов", "Пётр", "Сергеевич", "044525974", "40817810000000000001")
        a.tap("Сохранить")
        waitUntil { ShadowToast.getTextOfLatestToast() == "ИНН — 12 цифр" }
        // With one value, fill rewrites only the first field, and the other requisites keep their
        // text. The value has 12 digits.
        a.fill("500100732259")
        a.tap("Сохранить")
        waitUntil { stub.get(app, "/api/driver/profile").getString("inn") == "500100732259" }
        val sam = open(SamActivity::class.java)
        waitUntil { sam.shown().contains("Налоговая подтвердила") }
        sam.tap("Подключить")
        waitUntil { sam.shown().contains("Я подтвердил — проверить") }
        sam.tap("Я подтвердил — проверить")
        waitUntil { sam.shown().contains("✓ «Зенит»") }
        sam.tap("Отключить «Зенит» от «Мой налог»")
        confirmDialog()
        // Disconnecting after the confirm dialog must switch the status line to the not-connected
        // mark.
        waitUntil { sam.shown().contains("✕ нет") }
    }

    @Test fun preorderIsTakenThenStarted() {
        // Creates a preorder on the stub with the pickup address that the list and the started
        // order are matched by.
        stub.call("/stub/preorder", JSONObject().put("from", "Вокзал").put("hours", 0.5))
        val a = open(PreordersActivity::class.java)
        waitUntil { a.shown().contains("Вокзал") }
        a.tap("Взять предзаказ")
        waitUntil { a.shown().contains("Выехал к пассажиру") }
        a.tap("Выехал к пассажиру")
        // Starting the preorder must put an order with the same pickup address into Store and
        // close the list screen.
        waitUntil { Store.order?.optString("fromAddr") == "Вокзал" && a.isFinishing }
    }

    @Test fun failedLoadShowsErrorWithRetry() {
        // With the server process stopped, the profile's initial load fails and the error view
        // with a retry button appears.
        stub.stop()
        val a = open(ProfileActivity::class.java)
        waitUntil { a.shown().contains("Нет связи с сервером") }
        // The new Stub uses a new free port, rewrites the server setting and clears Store. login
        // then saves a token from the new server process.
        stub = Stub(app); stub.login(app)
        a.tap("Повторить")
        waitUntil { a.shown().contains("Сергеевич") }
    }
}
