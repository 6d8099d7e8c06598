/*
 * Lets the driver set, replace or remove a profile photo. render() rebuilds the whole screen from
 * the avatar object in Store.state. The camera and gallery buttons launch outside apps, and
 * onActivityResult turns their result into a square JPEG on a worker thread, then PUTs it. The
 * server response replaces driver.avatar in Store.state before the screen is rendered again. The
 * sending flag ties these together: it changes the shoot label and blocks new picks until the
 * upload ends or fails.
 */
package ru.syrelio.driver

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONObject

/**
 * Селфи-аватар водителя. Снимок с камеры или фото из галереи режется до квадрата, сжимается
 * до JPEG не больше 640px и отправляется на сервер. Пока новое фото на проверке, показываем его pendingUrl.
 */
class AvatarActivity : ScreenActivity() {

    /**
     * True from an accepted pick result until decoding fails or the upload callback runs; while it
     * is set, the pick buttons ignore taps.
     */
    private var sending = false

    /**
     * Re-rendering on each resume makes the screen show whatever Store.state holds at that moment.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * Falls back to an empty object when the state, driver or avatar is absent, so render() sees
     * status "none" and no URLs.
     */
    private fun currentAvatar(): JSONObject {
        val drv = Store.state?.optJSONObject("driver")
        return drv?.optJSONObject("avatar") ?: JSONObject()
    }

    /**
     * Clears and rebuilds every view, so it is safe to call after any change to the avatar or to
     * sending.
     */
    private fun render() {
        clear()
        topBar("Фото профиля")
        val a = currentAvatar()
        val st = a.optString("status", "none")

        val c = card().apply { gravity = Gravity.CENTER_HORIZONTAL }

        // Круглое превью; заглушка видна, пока фото не загрузилось.
        val frame = FrameLayout(this)
        val iv = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(getColor(R.color.surface2))
            }
            clipToOutline = true
        }
        val ph = text("👤", 46f, R.color.muted, false).apply { gravity = Gravity.CENTER }
        // The placeholder is added first so the image view draws over it; the oval background plus
        // clipToOutline crops the photo to a circle.
        frame.addView(ph, FrameLayout.LayoutParams(dp(128), dp(128)))
        frame.addView(iv, FrameLayout.LayoutParams(dp(128), dp(128)))
        c.addView(frame, LinearLayout.LayoutParams(dp(128), dp(128)).also { it.gravity = Gravity.CENTER_HORIZONTAL; it.topMargin = dp(6) })
        // pendingUrl wins over url, so a photo still under review is what the driver sees; the
        // placeholder is hidden only when loading succeeds.
        Img.load(this, iv, str(a, "pendingUrl") ?: str(a, "url")) { ok -> ph.visibility = if (ok) View.GONE else View.VISIBLE }

        // Any status other than "pending" or "ok", including the default "none", gets the
        // invitation text.
        val (title, sub, col) = when (st) {
            "pending" -> Triple("Фото на проверке", "Обычно проверяем в течение дня. Пока на проверке — у вас остаётся прежнее фото.", R.color.warn_text)
            "ok" -> Triple("Ваше фото", "Пассажиры видят, кто за ними едет, — им спокойнее.", R.color.text)
            else -> Triple("Добавьте своё фото", "По желанию. Пассажиры видят, кто за ними едет, — им спокойнее.", R.color.text)
        }
        c.addView(text(title, 17f, col, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0) })
        c.addView(text(sub, 14f, R.color.muted, false).apply { gravity = Gravity.CENTER; setPadding(0, dp(4), 0, 0) })

        str(a, "reason")?.let {
            c.addView(text("Прошлое фото не подошло: $it", 14f, R.color.danger, false).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0)
            })
        }

        val shootLabel = if (sending) "Отправляю…" else "📷 Сделать селфи"
        c.addView(button(shootLabel, true) { if (!sending) shoot() }, lp(50, 14))
        c.addView(button("Выбрать из галереи", false) { if (!sending) gallery() }, lp(48, 8))
        // The remove button appears only when there is an avatar, approved or under review.
        if (st == "ok" || st == "pending") {
            c.addView(button("Убрать фото", false) { remove() }
                .apply { setTextColor(getColor(R.color.danger)) }, lp(46, 8))
        }

        c.addView(text(
            "✓ Только ваше лицо, хорошо видно\n" +
            "✓ Без солнечных очков, масок и фильтров\n" +
            "✓ Без других людей, животных и надписей", 13.5f, R.color.muted, false
        ).apply { setPadding(0, dp(14), 0, 0); setLineSpacing(0f, 1.2f) })
    }

    // ---------- камера ----------
    companion object {
        /**
         * onActivityResult treats any code other than REQ_CAMERA as a gallery result.
         */
        private const val REQ_CAMERA = 61
        private const val REQ_GALLERY = 62
    }

    /**
     * The same path is written by the camera in shoot() and read back in onActivityResult.
     */
    private fun file(): File = File(PhotoProvider.shotsDir(this), "avatar.jpg")

    private fun shoot() {
        // Deleting the old shot means that if the camera writes nothing, decodeFile finds no file
        // and the upload is skipped.
        file().delete()
        val uri = PhotoProvider.uriFor("avatar")
        // Камера пишет кадр в наш файл по EXTRA_OUTPUT, в onActivityResult читаем его оттуда.
        // Флаги дают камере право читать и писать по uri; ClipData дублирует uri для выдачи прав.
        val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            .also { it.clipData = ClipData.newRawUri("photo", uri) }
        // Просим открыть сразу фронтальную камеру; камера, которая этих extras не знает, их проигнорирует.
        i.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT)
        i.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
        i.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
        try { startActivityForResult(i, REQ_CAMERA) }
        catch (e: ActivityNotFoundException) { toast("На телефоне не найдено приложение камеры") }
        catch (e: SecurityException) { toast("Камера недоступна") }
    }

    /**
     * The picked image comes back as data.data and is read through the content resolver.
     */
    private fun gallery() {
        try {
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                REQ_GALLERY
            )
        } catch (e: Exception) { toast("Не нашлось приложения с фото") }
    }

    @Deprecated("platform API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves sending and the screen untouched.
        if (resultCode != RESULT_OK) return
        sending = true
        render()
        // The URI is taken before the thread starts; the camera branch ignores it and reads the
        // file instead.
        val uri = data?.data
        // Any Throwable during decoding, including running out of memory, becomes null and ends in
        // the error toast on the main thread.
        Thread {
            val jpg: ByteArray? = try {
                when (requestCode) {
                    REQ_CAMERA -> square(decodeFile(file()))
                    else -> uri?.let { square(decodeUri(it)) }
                }
            } catch (e: Throwable) { null }
            main.post {
                if (jpg == null) { sending = false; render(); toast("Не удалось открыть фото"); return@post }
                // The raw JPEG bytes are the request body; on success the returned object becomes
                // the new driver.avatar.
                Api.request(this, "PUT", "/api/driver/avatar", null, jpg, null) { res, err ->
                    sending = false
                    if (res == null) toast(err)
                    else {
                        Store.state?.optJSONObject("driver")?.put("avatar", res)
                        toast("Фото отправлено на проверку")
                    }
                    render()
                }
            }
        }.start()
    }

    /**
     * The first pass reads only the bounds. The sample size then doubles while half the current
     * size is still at least 900. For 4000x3000, 2000 and 1000 pass and 500 does not, so sample is
     * 4 and the decode is 1000x750.
     */
    private fun decodeFile(f: File): Bitmap? {
        if (!f.exists()) return null
        val lim = 900
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, opt)
        var sample = 1
        while (maxOf(opt.outWidth, opt.outHeight) / (sample * 2) >= lim) sample *= 2
        var b = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        // If EXIF cannot be read, the value 1 (normal) is used; only the three rotation tags turn
        // the bitmap, and every other value leaves it as is.
        val rot = when (try { ExifInterface(f.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) } catch (e: Exception) { ExifInterface.ORIENTATION_NORMAL }) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (rot != 0f) b = Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(rot) }, true)
        return b
    }

    /**
     * Uses the same power-of-two sampling as decodeFile but does no EXIF rotation. The stream is
     * opened twice because the bounds pass consumes the first one.
     */
    private fun decodeUri(u: Uri): Bitmap? {
        val lim = 900
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, o) }
        var s = 1
        while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= lim) s *= 2
        return contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }
    }

    // Режем по центру до квадрата и уменьшаем до 640 — аватарке этого хватает.
    private fun square(b: Bitmap?): ByteArray? {
        b ?: return null
        val side = minOf(b.width, b.height)
        // Crops around the centre: a 1000x750 bitmap gives side 750 and offsets 125 and 0. It is
        // then scaled to 640x640 and saved at JPEG quality 85.
        var sq = Bitmap.createBitmap(b, (b.width - side) / 2, (b.height - side) / 2, side, side, null, true)
        if (side > 640) sq = Bitmap.createScaledBitmap(sq, 640, 640, true)
        val out = ByteArrayOutputStream()
        sq.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }

    /**
     * The delete runs only after confirmation. On success the response replaces driver.avatar and
     * the screen is redrawn; on failure only the error is shown.
     */
    private fun remove() {
        AlertDialog.Builder(this)
            .setMessage("Убрать фото профиля? Вместо него будет буква имени.")
            .setPositiveButton("Убрать") { _, _ ->
                Api.call(this, "POST", "/api/driver/avatar/delete") { res, err ->
                    if (res == null) toast(err)
                    else { Store.state?.optJSONObject("driver")?.put("avatar", res); render() }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
