package ru.syrelio.driver

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app (MainActivity and its DriverService) under Robolectric against a running
 * stubs/server.py, logs the demo driver in, goes online and prints the screen each time it
 * changes, for -Dseconds (default 120). Drive the passenger's side with curl on /stub/…
 * (see README). Not a test: surefire runs it only when asked with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("taxi", Context.MODE_PRIVATE).edit()
            .putString("server", System.getProperty("server", "http://127.0.0.1:8080")).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.phoneInput).setText(System.getProperty("phone", "79990000001"))
        a.findViewById<EditText>(R.id.pinInput).setText(System.getProperty("pin", "1234"))
        a.findViewById<View>(R.id.loginBtn).performClick()
        var service: DriverService? = null
        var last = ""
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "120").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (service == null && shadowOf(app).nextStartedService != null) {
                service = Robolectric.buildService(DriverService::class.java).create().get()
                a.findViewById<View>(R.id.onlineBtn).performClick()
            }
            val now = a.shown()
            if (now != last) { println("---- screen ----\n$now"); last = now }
            Thread.sleep(100)
        }
        service?.onDestroy()
    }
}
