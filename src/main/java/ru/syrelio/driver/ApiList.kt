/*
 * Fetches a list with an authorized GET on its own thread pool and passes a JSONArray or an error
 * text to the callback on the main thread. Unlike Api.request, a 401, 403 or 426 here only
 * produces error text.
 */
package ru.syrelio.driver

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Отдельный GET, возвращающий массив. Тело — JSONArray. */
object ApiList {

    private val exec = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    fun get(ctx: Context, path: String, cb: (JSONArray?, String?) -> Unit) {
        val app = ctx.applicationContext
        val token = Prefs.token(app)
        exec.execute {
            var result: JSONArray? = null
            var error: String? = null
            try {
                val r = Net.exchange(app, "GET", path, null, token)
                if (r.code in 200..299) {
                    result = JSONArray(r.text)
                } else {
                    // The error text comes from the body's "error" field. If the body is
                    // unreadable, the text falls back to the status code.
                    val msg = try { JSONObject(r.text).optString("error") } catch (e: Exception) { "" }
                    error = msg.ifEmpty { "Ошибка сервера (${r.code})" }
                }
            } catch (e: Exception) {
                error = "Нет связи с сервером"
            }
            main.post { cb(result, error) }
        }
    }
}
