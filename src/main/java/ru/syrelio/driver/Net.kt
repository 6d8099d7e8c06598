/*
 * Sends the app's HTTP requests to the server set in Prefs. When a direct connection cannot be
 * opened, it routes them through the gateway at CDN, which takes the whole request as URL query
 * parameters and wraps the reply in a JSON envelope. exchange is the entry point: it tries the
 * direct channel, falls back to gw and sets the shared viaCdn flag. The flag's setter saves the
 * switch time and posts Store.refresh to the main thread. switchIfBlocked decides the mode up
 * front by checking both channels at once.
 */
package ru.syrelio.driver

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors

object Net {
    const val CDN = "https://cdn.driver-gateway.example"     // единственный канал сверх прямого

    /**
     * Set once by init; while it is null, the viaCdn setter skips saving to preferences.
     */
    @Volatile private var appCtx: Context? = null

    // false — основной канал прямой (по умолчанию); true — запросы идут через шлюз CDN.
    // Включается, когда прямой канал не дозвонился; выключается фоновой проверкой в exchange.
    @Volatile var viaCdn: Boolean = false
        set(v) {
            // Repeated assignments of the same value neither rewrite preferences nor post extra
            // refreshes.
            if (field == v) return
            field = v
            appCtx?.let {
                // Stores the switch time when enabling and 0 when disabling; init reads this key
                // on the next start.
                it.getSharedPreferences("net", Context.MODE_PRIVATE).edit()
                    .putLong("cdnAt", if (v) System.currentTimeMillis() else 0L).apply()
            }
            // The setter also runs on exchange's probe thread, so the refresh is posted to the
            // main looper.
            Handler(Looper.getMainLooper()).post { Store.refresh() }
        }

    /**
     * Time of the last background direct probe, used to start at most one probe per 60 s.
     */
    @Volatile private var probeAt = 0L

    // Залипание CDN: при запуске помним режим CDN ещё 30 минут после переключения.
    fun init(ctx: Context) {
        // Only the first call takes effect; exchange and switchIfBlocked call it every time.
        if (appCtx != null) return
        appCtx = ctx.applicationContext
        val at = ctx.getSharedPreferences("net", Context.MODE_PRIVATE).getLong("cdnAt", 0L)
        // Example: switched 10 minutes ago, 600000 < 1800000, so start in CDN mode; the setter
        // then rewrites cdnAt with the current time, restarting the 30-minute window.
        if (at > 0L && System.currentTimeMillis() - at < 30 * 60 * 1000L) viaCdn = true
    }

    /**
     * exchange does not use this; it reads Prefs.server and CDN directly.
     */
    fun base(ctx: Context) = if (viaCdn) CDN else Prefs.server(ctx)

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun err(code: Int, text: String) = Resp(code, JSONObject().put("error", text).toString())

    // Прямой канал с авто-переключением на CDN при недоступности. Фото/файлы (raw) по CDN не ходят —
    // gw их не несёт; в режиме CDN сразу отказываемся.
    fun exchange(app: Context, method: String, path: String, body: String?, token: String?,
                 raw: ByteArray? = null, readMs: Int = 15000): Resp {
        init(app)
        // The probe runs on its own thread, so this request still goes through gw even if the
        // direct server is back.
        if (viaCdn && System.currentTimeMillis() - probeAt > 60_000L) {
            probeAt = System.currentTimeMillis()
            Thread { if (directAlive(app)) viaCdn = false }.start()
        }
        if (!viaCdn) {
            // Прямо, к текущему серверу из настроек. Только ошибка CONNECT переносит ЭТОТ запрос на гейт.
            val r: Resp? = run direct@{
                val c = URL(Prefs.server(app) + path).openConnection() as HttpURLConnection
                try {
                    c.requestMethod = method
                    c.connectTimeout = 5000
                    c.readTimeout = readMs
                    c.setRequestProperty("Content-Type", if (raw != null) "image/jpeg" else "application/json; charset=utf-8")
                    if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
                    c.setRequestProperty("X-App-Version", AppInfo.code(app).toString())
                    c.setRequestProperty("X-Install-Id", Prefs.installId(app))
                    c.setRequestProperty("X-Device", AppInfo.device())
                    if (raw != null) {
                        // The image size is known in advance, so the body is streamed without
                        // being buffered in full.
                        c.doOutput = true; c.setFixedLengthStreamingMode(raw.size)
                    } else if (body != null) {
                        c.doOutput = true
                    }
                    try { c.connect() } catch (e: IOException) { return@direct null }   // не дозвонились → упасть на гейт
                    raw?.let { d -> c.outputStream.use { it.write(d) } }
                        ?: if (body != null) c.outputStream.use { it.write(body.toByteArray()) } else Unit
                    val code = c.responseCode
                    // errorStream can be null; orEmpty then yields an empty body.
                    val text = (if (code in 200..299) c.inputStream else c.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    Resp(code, text.trim())
                } finally {
                    // Runs on the null-return path too, so a failed connect also releases the
                    // connection.
                    try { c.disconnect() } catch (_: Exception) { }
                }
            }
            if (r != null) return r
            // The gateway cannot carry binary bodies; it is only checked to decide whether to
            // switch mode, and if it is also down the caller gets an IOException.
            if (raw != null) {
                if (!gwAlive(app)) throw IOException("нет связи")
                viaCdn = true
                return err(409, "Фото и файлы отправьте, когда появится обычный интернет")
            }
            // If gw throws, the next line is skipped and the mode stays direct.
            val up = gw(app, method, path, body, token, readMs)
            viaCdn = true                                        // прямой не дозвонился → дальше сразу гейтом
            return up
        }
        // In CDN mode, binary uploads are refused without any network attempt.
        if (raw != null) return err(409, "Фото и файлы отправьте, когда появится обычный интернет")
        return gw(app, method, path, body, token, readMs)
    }

    // Тело — base64url(utf8) в параметре b, ответ — JSON {s,d|e}.
    fun gw(app: Context, method: String, path: String, body: String?, token: String?, readMs: Int = 15000): Resp {
        // The method goes into m without encoding; the path is form-encoded.
        val sb = StringBuilder("$CDN/api/gw?m=$method&p=${enc(path)}")
        if (body != null) {
            // Example: body "{}" encodes to "e30" with no padding.
            val b64 = Base64.encodeToString(body.toByteArray(Charsets.UTF_8),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // 12000 base64 characters is about 9000 bytes of UTF-8 body.
            if (b64.length > 12000) return err(413, "Слишком большой запрос — повторите, когда появится обычный интернет")
            sb.append("&b=").append(b64)
        }
        if (token != null) sb.append("&tk=").append(enc(token))
        // r gives every URL a distinct value; together with useCaches=false no stored reply is
        // reused.
        sb.append("&av=").append(AppInfo.code(app)).append("&ii=").append(enc(Prefs.installId(app)))
            .append("&dv=").append(enc(AppInfo.device())).append("&r=").append(System.nanoTime())
        val c = URL(sb.toString()).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10000
            c.readTimeout = readMs
            c.useCaches = false
            val code = c.responseCode
            // A non-200 status here means the gateway itself failed; the upstream status arrives
            // in s.
            if (code != 200) throw IOException("CDN $code")
            val text = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val env = try { JSONObject(text) } catch (_: JSONException) { throw IOException("CDN: не тот ответ") }
            // A missing s is reported as 502.
            val s = env.optInt("s", 502)
            // If e is present, it wins even when d is also set.
            if (env.has("e")) return err(s, env.optString("e"))
            val d = env.opt("d")
            // A missing or JSON-null d becomes "{}"; a string d comes back without quotes, so "ok"
            // gives text ok.
            return Resp(s, if (d == null || d == JSONObject.NULL) "{}" else d.toString())
        } finally { try { c.disconnect() } catch (_: Exception) { } }
    }

    /**
     * Any 200..499 answer counts as alive because the server responded; a 5xx or an exception
     * gives false.
     */
    fun directAlive(app: Context): Boolean = try {
        val c = URL(Prefs.server(app) + "/api/app/version?app=driver").openConnection() as HttpURLConnection
        c.connectTimeout = 4000; c.readTimeout = 6000; val r = c.responseCode in 200..499; c.disconnect(); r
    } catch (_: Exception) { false }

    /**
     * The code checked is the envelope's s; a non-200 status or a bad envelope throws inside gw
     * and gives false.
     */
    fun gwAlive(app: Context): Boolean = try { gw(app, "GET", "/api/app/version?app=driver", null, null, 8000).code in 200..499 } catch (_: Exception) { false }

    // Прямой жив — остаёмся на нём (false); мёртв, а гейт отвечает — переключиться на CDN (true);
    // false и тогда, когда уходить некуда. Каналы проверяются ПАРАЛЛЕЛЬНО.
    fun switchIfBlocked(app: Context): Boolean {
        init(app)
        if (viaCdn) return true
        // Two threads let both checks run at once; if direct answers first, the result returns
        // without waiting for the gateway, and shutdownNow interrupts it.
        val pool = Executors.newFixedThreadPool(2)
        try {
            val d = pool.submit(Callable { directAlive(app) })
            val g = pool.submit(Callable { gwAlive(app) })
            if (d.get()) return false          // прямой жив → обычный режим
            if (!g.get()) return false         // уходить некуда
            viaCdn = true; return true
        } catch (_: Exception) { return false }
        finally { pool.shutdownNow() }
    }

    /**
     * Status code plus trimmed body text; for gw, text is the envelope's d or an error JSON.
     */
    class Resp(val code: Int, val text: String)
}
