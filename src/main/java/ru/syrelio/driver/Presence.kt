/*
 * Reports to the server whether the driver app is in front. start and stop keep a count of visible
 * screens. While it is above zero, tick pings foreground=true every minute. When it drops to zero,
 * tick stops and hidden sends one foreground=false ping after 2 s, unless a start in between
 * cancels it.
 */
package ru.syrelio.driver

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Присутствие водителя для сервера: пока видна хоть одна активити — пинг раз в минуту
 * с foreground=true; если все скрыты дольше 2 с — один пинг с foreground=false.
 * Счётчик видимых активити не даёт ложно уйти в фон при переходе между экранами.
 */
object Presence {
    private var app: Context? = null
    private var visible = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Sent as true only in the first ping of the process, then cleared for good.
     */
    private var first = true

    /** Активити стала видимой: запускаем регулярный пинг. */
    fun start(ctx: Context) {
        app = ctx.applicationContext
        visible++
        if (visible == 1) {
            handler.removeCallbacks(hidden)
            handler.removeCallbacks(tick)
            handler.post(tick)
        }
    }

    /** Активити ушла в фон: если за 2 с не было нового start — пинг о сворачивании. */
    fun stop() {
        // Extra stop calls cannot push the count below zero.
        if (visible > 0) visible--
        if (visible == 0) {
            handler.removeCallbacks(tick)
            handler.postDelayed(hidden, 2_000)
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            ping(true)
            handler.postDelayed(this, 60_000)
        }
    }

    private val hidden = Runnable { if (visible == 0) ping(false) }

    private fun ping(foreground: Boolean) {
        // Before the first start there is no context, so ping does nothing.
        val c = app ?: return
        val body = JSONObject()
            .put("kind", "driver")
            .put("foreground", foreground)
            .put("versionName", AppInfo.name(c))
            .put("first", first)
        first = false
        Api.call(c, "POST", "/api/app/ping", body)
    }
}
