/*
 * Loads bitmaps into ImageViews on a two-thread pool and keeps them in an in-memory map that is
 * written only inside posts to the main looper. Each view's tag holds the path it last asked for,
 * so a download that finishes after the view was given another path does not overwrite it.
 */
package ru.syrelio.driver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Асинхронная загрузка изображений с сервера с кэшем в памяти. */
object Img {
    private val cache = HashMap<String, Bitmap>()
    private val main = Handler(Looper.getMainLooper())
    private val exec: ExecutorService = Executors.newFixedThreadPool(2)

    fun load(ctx: Context, iv: ImageView, path: String?, done: (Boolean) -> Unit = {}) {
        // Clearing the tag also makes any earlier pending download for this view skip the view.
        if (path == null) { iv.setImageBitmap(null); iv.tag = null; done(false); return }
        iv.tag = path
        cache[path]?.let { iv.setImageBitmap(it); done(true); return }
        val base = Net.base(ctx.applicationContext)
        exec.execute {
            var bmp: Bitmap? = null
            try {
                // A relative path such as "/img/a.png" becomes base followed by "/img/a.png".
                val url = URL(if (path.startsWith("http")) path else base + path)
                val c = url.openConnection() as HttpURLConnection
                c.connectTimeout = 10000; c.readTimeout = 15000
                bmp = try { c.inputStream.use { BitmapFactory.decodeStream(it, null, null) } } finally { c.disconnect() }
            } catch (_: Exception) { }
            // Any exception, or a stream that does not decode, leaves this null, so the view is
            // kept and done receives false.
            val loaded = bmp
            main.post {
                if (loaded != null) cache[path] = loaded
                // Картинку ставим, только если ImageView всё ещё ждёт этот путь
                if (iv.tag == path) { if (loaded != null) iv.setImageBitmap(loaded); done(loaded != null) }
            }
        }
    }
}
