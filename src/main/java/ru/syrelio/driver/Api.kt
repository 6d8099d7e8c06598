/*
 * Runs calls to the taxi server on a background pool through Net.exchange and hands each outcome
 * back on the main thread. call is the shorthand for request with no binary body and the saved
 * token. Before the callback runs, request reads the HTTP code and may notify Store that the
 * session is lost or that an update is required. The pool and the main-thread handler are shared
 * by all requests.
 */
package ru.syrelio.driver

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * HTTP-клиент сервера такси:
 *  • при 401/403 — выходит на экран входа;
 *  • при 426 — требует обновление приложения.
 * Колбэки приходят в главном потоке.
 */
object Api {

    /**
     * Cached pool: each request takes an idle thread or gets a new one, so requests run in
     * parallel with no bound.
     */
    private val exec = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /** Обычный JSON-запрос; body = null → запрос без тела. */
    fun call(ctx: Context, method: String, path: String, body: JSONObject? = null,
             cb: (JSONObject?, String?) -> Unit = { _, _ -> }) {
        request(ctx, method, path, body, null, null, cb)
    }

    /**
     * Универсальная отправка.
     *  • body — JSON-тело; raw — бинарное тело;
     *    оба null → запрос без тела (GET/DELETE).
     *  • tokenOverride — свой токен вместо сохранённого.
     *  • таймаут поднимается для бинарного тела.
     *  • cb получает (json, null) при успехе либо (null, текст-ошибка) при неудаче.
     */
    fun request(ctx: Context, method: String, path: String,
                body: JSONObject?, raw: ByteArray?,
                tokenOverride: String?,
                cb: (JSONObject?, String?) -> Unit) {
        val app = ctx.applicationContext
        // Read on the caller's thread before dispatch. Any non-null override is used as is, even
        // an empty one.
        val token = tokenOverride ?: Prefs.token(app)
        val payload = body?.toString()
        // A binary body gets 60_000 instead of 15_000.
        val timeout = if (raw != null) 60_000 else 15_000
        exec.execute {
            var result: JSONObject? = null
            var error: String? = null
            var authLost = false
            var updateNeeded = false
            try {
                val r = Net.exchange(app, method, path, payload, token, raw, timeout)
                // An empty or non-JSON body becomes an empty object. A 2xx answer then still
                // succeeds with {}, and an error such as 502 with an HTML page yields "Ошибка
                // сервера (502)".
                val obj = try { JSONObject(r.text) } catch (e: Exception) { JSONObject() }
                when {
                    r.code in 200..299 -> result = obj
                    else -> {
                        error = obj.optString("error").ifEmpty { "Ошибка сервера (${r.code})" }
                        // Сессия недействительна — на экран входа.
                        authLost = (r.code == 401 || r.code == 403)
                                && path != "/api/driver/login"
                                && tokenOverride == null
                                // запросы подачи заявки не считаются лишением доступа
                                && !path.startsWith("/api/apply")
                        // 426 — принудительное обновление.
                        updateNeeded = r.code == 426
                    }
                }
            } catch (e: Exception) {
                // Any failure from the exchange lands here, so both flags stay false and only this
                // text reaches cb.
                error = "Нет связи с сервером. Проверьте интернет."
            }
            // The flags are only computed on the worker. Store is called on the main thread, auth
            // first, then update, and cb runs last.
            main.post {
                if (authLost) Store.authLost(app, error)
                // обновление требуется независимо от того, что делает cb
                if (updateNeeded) Store.updateRequired(error ?: "")
                cb(result, error)
            }
        }
    }
}
