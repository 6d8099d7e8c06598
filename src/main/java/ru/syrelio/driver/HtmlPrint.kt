/*
 * Prints (or saves as PDF) an HTML page of the server: it is fetched with the driver's token and
 * laid out in an off-screen WebView handed to the system print dialog.
 */
package ru.syrelio.driver

import android.app.Activity
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

object HtmlPrint {
    private var view: WebView? = null     // held until the page is laid out

    fun print(act: Activity, path: String, title: String) {
        val app = act.applicationContext
        Thread {
            val r = try { Net.exchange(app, "GET", path, null, Prefs.token(app)) } catch (_: Exception) { null }
            act.runOnUiThread {
                if (r == null || r.code !in 200..299) {
                    Toast.makeText(act, "Не удалось получить документ", Toast.LENGTH_LONG).show(); return@runOnUiThread
                }
                val w = WebView(act); view = w
                w.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(v: WebView, url: String?) {
                        act.getSystemService(PrintManager::class.java).print(title, v.createPrintDocumentAdapter(title),
                            PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
                        view = null
                    }
                }
                w.loadDataWithBaseURL(Net.base(act), r.text, "text/html", "utf-8", null)
            }
        }.start()
    }
}
