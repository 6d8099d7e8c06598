package ru.syrelio.driver

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs stubs/server.py on a free port for one test and points the app's "server" setting at it. */
class Stub(ctx: Context) {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val proc = ProcessBuilder("python3", File("stubs/server.py").absolutePath, port.toString())
        .redirectErrorStream(true).start()

    init {
        proc.inputStream.bufferedReader().readLine()   // "listening on …"
        ctx.getSharedPreferences("taxi", Context.MODE_PRIVATE).edit().putString("server", url).commit()
        Net.viaCdn = false
        Store.clear(); Store.setOrderChat(0, org.json.JSONArray())
        // Store outlives a test; the screens of earlier tests stop listening as a new process would
        (Store::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(Store) as MutableSet<*>).clear()
    }

    /** A request from outside the app (passenger, dispatcher, another phone). */
    fun call(path: String, body: JSONObject? = JSONObject(), token: String? = null): JSONObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val s = (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(s)
    }

    /** Logs the demo driver in through the server and saves the token as the app does. */
    fun login(ctx: Context): String {
        val t = call("/api/driver/login", JSONObject().put("phone", "79990000001").put("pin", "1234")).getString("token")
        Prefs.setToken(ctx, t)
        return t
    }

    /** What the server now holds, read with the app's token. */
    fun get(ctx: Context, path: String) = call(path, null, Prefs.token(ctx))

    fun stop() { proc.destroy(); proc.waitFor() }
}

/** Lets the app's background calls finish and their callbacks run on the main looper. */
fun waitUntil(what: String = "condition", ms: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Every text shown in the activity's window, one per line. */
fun Activity.shown(): String = window.decorView.shown()

fun View.shown(): String {
    val out = StringBuilder()
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) out.append(v.text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out.toString()
}

/** Clicks the visible text that is (or else starts with) [label], or the nearest clickable view holding it. */
fun Activity.tap(label: String) {
    fun find(v: View, exact: Boolean): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString().let { if (exact) it == label else it.startsWith(label) }) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), exact)?.let { return it }
        return null
    }
    var v = find(window.decorView, true) ?: find(window.decorView, false) ?: throw AssertionError("no \"$label\" in:\n" + shown())
    while (!v.hasOnClickListeners()) v = v.parent as? View ?: throw AssertionError("\"$label\" is not clickable")
    v.performClick()
}

fun Activity.fill(vararg values: String) {
    val fields = mutableListOf<EditText>()
    fun walk(v: View) { if (v is EditText) fields.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    walk(window.decorView)
    values.forEachIndexed { i, s -> fields[i].setText(s) }
}

/** Plays the camera app: writes a JPEG through the uri the screen handed over, then returns. */
fun Activity.cameraShoots() {
    val i = shadowOf(this).nextStartedActivityForResult
    val uri = i.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    contentResolver.openOutputStream(uri)!!.use {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
    shadowOf(this).receiveResult(i.intent, Activity.RESULT_OK, null)
}
