package ru.syrelio.driver

import android.content.Context
import android.view.View
import android.widget.TextView
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The gateway host Net.CDN is mapped to the stub, whose /api/gw plays it. */
@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var stub: Stub

    companion object {
        @Volatile var gateway = ""
        init {
            URL.setURLStreamHandlerFactory { p ->
                if (p != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection = URL(gateway + u.file).openConnection()
                }
            }
        }
    }

    @Before fun up() {
        stub = Stub(app); gateway = stub.url; stub.login(app)
        app.getSharedPreferences("taxi", Context.MODE_PRIVATE).edit().putString("server", "http://127.0.0.1:1").commit()
    }
    @After fun down() { Net.viaCdn = false; stub.stop() }

    @Test fun unreachableServerSwitchesToTheGateway() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { Store.state != null }
        assertTrue(Net.viaCdn)
        waitUntil { a.findViewById<View>(R.id.reserveBanner).visibility == View.VISIBLE }
        assertEquals("Резервный канал", a.findViewById<TextView>(R.id.connLine).text.toString())
        a.findViewById<View>(R.id.onlineBtn).performClick()
        waitUntil { Store.online }
        assertTrue(stub.call("/api/driver/state", null, Prefs.token(app)).getBoolean("online"))
    }

    @Test fun gatewayCarriesErrorsButNoPhotos() {
        Net.viaCdn = true
        var err: String? = null
        Api.request(app, "PUT", "/api/driver/avatar", null, byteArrayOf(1, 2), null) { _, e -> err = e }
        waitUntil { err != null }
        assertEquals("Фото и файлы отправьте, когда появится обычный интернет", err)
        err = null
        Api.call(app, "POST", "/api/driver/take", org.json.JSONObject().put("orderId", 5)) { _, e -> err = e }
        waitUntil { err != null }
        assertEquals("Заказ уже взят", err)
    }
}
