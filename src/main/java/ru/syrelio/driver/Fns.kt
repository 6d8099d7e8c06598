/*
 * Links and the unbind dialog of «Мой налог» shared by the self-employment screens.
 */
package ru.syrelio.driver

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import org.json.JSONObject

object Fns {
    /** Opens url in a browser; a missing link falls back to the tax office's page. */
    fun open(act: Activity, url: String?) {
        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url ?: "https://npd.nalog.ru"))) }
        catch (_: ActivityNotFoundException) { Toast.makeText(act, "Не найден браузер", Toast.LENGTH_LONG).show() }
    }

    /** Asks first, then unbinds on the server and calls done. */
    fun confirmUnbind(act: Activity, done: () -> Unit) {
        AlertDialog.Builder(act)
            .setTitle("Отключить «Зенит» от «Мой налог»?")
            .setMessage("Чеки перестанут оформляться автоматически.")
            .setPositiveButton("Отключить") { _, _ ->
                Api.call(act, "POST", "/api/driver/fns/unbind", JSONObject()) { res, err ->
                    if (res == null) Toast.makeText(act, err, Toast.LENGTH_LONG).show() else done()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
