/*
 * Shows one order's shopping screen: a checklist whose ticks persist per order in Prefs, a field
 * for the receipt sum, and buttons that fetch a receipt photo from the camera or a picker. Before
 * leaving for the camera or picker, the sum is saved to Prefs. onActivityResult reads it back,
 * decodes and shrinks the image on a background thread, then uploads the JPEG on the main thread.
 * Every state change redraws the whole screen through render(), which clears all views and
 * rebuilds them from Store.order. A successful upload stores the server reply and closes the
 * screen.
 */
package ru.syrelio.driver

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.EditText
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

/**
 * Экран покупок: водитель отмечает, что уже купил, вводит сумму чека и
 * присылает в заказ фото чека. Сумму пассажир увидит и отдаст при получении.
 */
class ReceiptActivity : ScreenActivity() {
    /**
     * Taken from the intent extra and 0 when absent, so order() then matches only an order whose
     * id is 0 or missing.
     */
    private var orderId = 0L
    /**
     * True while a photo is being read or uploaded; it changes the camera button label and makes
     * both buttons ignore taps.
     */
    private var sending = false
    /**
     * Replaced on every render and prefilled with the sum typed so far, else the order's
     * receiptSum, so sum() always reads the field from the latest build.
     */
    private var sumField: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderId = intent.getLongExtra(EXTRA_ID, 0)
        render()
    }

    /**
     * Returns null when there is no stored order or it belongs to another id, which render() shows
     * as a closed order.
     */
    private fun order(): JSONObject? = Store.order?.takeIf { it.optLong("id") == orderId }

    private fun render() {
        val o = order()
        val typed = sumField?.text?.toString().orEmpty()
        // Each render starts from an empty screen, so calling it again after any change never
        // duplicates views.
        clear()
        topBar("Покупки")
        if (o == null) {
            box.addView(text("Заказ уже закрыт.", 16f, R.color.muted, bold = false), lp(ViewGroup.LayoutParams.WRAP_CONTENT, top = 16))
            return
        }
        val svc = o.optJSONObject("svc") ?: JSONObject()
        val items = svc.optJSONArray("items")

        // Список покупок: тап по строке — отмечено (уже в корзине) / не отмечено.
        card().apply {
            addView(text(
                "Список покупок" +
                    if (!svc.isNull("budget") && svc.optInt("budget") > 0) " · до ${rub(svc.optInt("budget"))}" else "",
                14f, R.color.muted, bold = false
            ))
            // Ticks are stored as item indexes, not names, keyed by orderId, so they follow
            // positions in the items array.
            val bought = Prefs.boughtItems(this@ReceiptActivity, orderId).toMutableSet()
            if (items != null) for (i in 0 until items.length()) {
                val name = items.optString(i)
                val done = i in bought
                val row = text((if (done) "☑  " else "☐  ") + name, 18f,
                    if (done) R.color.muted else R.color.text, bold = !done)
                row.setPadding(0, dp(10), 0, dp(10))
                row.isClickable = true
                // The toggle uses done as captured when the row was built; the render() that
                // follows rebuilds every row from the saved set.
                row.setOnClickListener {
                    if (done) bought.remove(i) else bought.add(i)
                    Prefs.setBoughtItems(this@ReceiptActivity, orderId, bought)
                    render()
                }
                addView(row)
            }
            str(svc, "shop")?.let { addView(text("🏪 Где купить: $it", 15f, R.color.text, bold = false).apply {
                setPadding(0, dp(8), 0, 0)
            }) }
        }

        // Any buyPay other than "transfer", including a missing one, reads as cash.
        val pay = if (svc.optString("buyPay") == "transfer") "переводом" else "наличными"
        card().apply {
            addView(text("Сумма по чеку, ₽", 14f, R.color.muted, bold = false))
            sumField = EditText(this@ReceiptActivity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
                hint = "0"
                if (typed.isNotEmpty()) setText(typed) else if (!o.isNull("receiptSum")) setText(o.optInt("receiptSum").toString())
            }
            addView(sumField)
            addView(text("Пассажир отдаст вам эту сумму $pay при получении.", 14f, R.color.muted, bold = false))
            if (o.optBoolean("hasReceipt")) {
                addView(text("✓ Чек уже отправлен пассажиру — можно отправить заново", 14f,
                    R.color.accent_text, bold = true).apply { setPadding(0, dp(8), 0, 0) })
            }
        }

        box.addView(button(if (sending) "Отправляем…" else "📷 Сфотографировать чек", true) {
            // The sum is checked before leaving the screen, so a photo is never taken without a
            // positive amount.
            if (!sending && checkSum()) shoot()
        }, lp(h = 56, top = 16))
        box.addView(button("Выбрать фото из галереи", false) {
            if (!sending && checkSum()) gallery()
        }, lp(h = 52, top = 10))
    }

    /**
     * Blank, non-numeric or out-of-range input yields 0; for example, " 350 " gives 350.
     */
    private fun sum(): Int = sumField?.text?.toString()?.trim()?.toIntOrNull() ?: 0

    private fun checkSum(): Boolean {
        if (sum() > 0) return true
        toast("Сначала напишите сумму по чеку")
        return false
    }

    private fun shotFile(): File = File(PhotoProvider.shotsDir(this), "receipt.jpg")

    private fun shoot() {
        // Removing the previous shot means an empty camera result leaves no file, and compress()
        // then returns null instead of reusing an old receipt.
        shotFile().delete()
        val uri = PhotoProvider.uriFor("receipt")
        val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Grant flags apply to the intent's data and clipData rather than extras, so the output
        // URI is also placed in clipData for the camera app to write it.
        i.clipData = ClipData.newRawUri("photo", uri)
        // Saved because this activity may be destroyed while the camera is open, losing the
        // field's contents.
        Prefs.setReceiptSum(this, sum())
        try { startActivityForResult(i, REQ_CAMERA) }
        catch (e: ActivityNotFoundException) { toast("На телефоне не найдено приложение камеры") }
        catch (e: SecurityException) { toast("Камера недоступна: ${e.message}") }
    }

    private fun gallery() {
        Prefs.setReceiptSum(this, sum())
        try {
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                REQ_GALLERY
            )
        } catch (e: ActivityNotFoundException) { toast("Не найдена галерея") }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or shot changes nothing.
        if (resultCode != Activity.RESULT_OK) return
        // Сумма сохранена в Prefs при открытии камеры/галереи.
        val savedSum = Prefs.receiptSum(this).takeIf { it > 0 } ?: sum()
        sending = true
        render()
        // Decoding and compressing run off the main thread; the result is handed back through the
        // main looper.
        Thread {
            val bytes = try {
                when (requestCode) {
                    REQ_CAMERA -> compress(shotFile())
                    else -> data?.data?.let { uri ->
                        // Sampled as in compress(), so a large picture is not decoded at full size.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample(bounds) }) }
                            ?.let { jpeg(scale(it)) }
                    }
                }
            } catch (_: Throwable) { null }
            // The temporary shot is deleted on both branches, whether or not reading it succeeded.
            shotFile().delete()
            Handler(Looper.getMainLooper()).post {
                if (bytes == null) {
                    sending = false
                    render()
                    toast("Не получилось прочитать фото. Попробуйте ещё раз.")
                } else {
                    upload(bytes, savedSum)
                }
            }
        }.start()
    }

    private fun upload(bytes: ByteArray, sum: Int) {
        // The sum travels in the query string and the raw JPEG bytes form the request body.
        Api.request(this, "PUT", "/api/driver/orders/$orderId/receipt?sum=$sum", null, bytes, null) { res, err ->
            sending = false
            if (res != null) {
                Store.setState(res)
                toast("Чек отправлен пассажиру: ${rub(sum)}")
                finish()
            } else {
                render()
                AlertDialog.Builder(this)
                    .setTitle("Чек не отправился")
                    .setMessage(err ?: "Ошибка связи")
                    .setPositiveButton("Повторить") { _, _ ->
                        sending = true; render(); upload(bytes, sum)
                    }
                    .setNegativeButton("Отмена", null)
                    .show()
            }
        }
    }

    private fun scale(b: android.graphics.Bitmap): android.graphics.Bitmap {
        val max = maxOf(b.width, b.height)
        // For example, 4000×3000 gives k = 0.4 and a 1600×1200 result; images no larger than 1600
        // on their longer side are returned unchanged.
        if (max <= MAX_SIDE) return b
        val k = MAX_SIDE.toFloat() / max
        return android.graphics.Bitmap.createScaledBitmap(b, (b.width * k).toInt(), (b.height * k).toInt(), true)
    }

    private fun jpeg(b: android.graphics.Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // Quality 82 on the 0–100 JPEG scale.
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, out)
        return out.toByteArray()
    }

    /**
     * Picks the largest power of two that keeps the longer side at least MAX_SIDE; 4000 px gives
     * sample 2 (2000 px), then scale() brings it down to 1600.
     */
    private fun sample(bounds: BitmapFactory.Options): Int {
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        return sample
    }

    private fun compress(f: File): ByteArray? {
        if (!f.exists() || f.length() == 0L) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the dimensions; an outWidth of 0 or less means the file is not a decodable
        // image.
        BitmapFactory.decodeFile(f.path, bounds)
        if (bounds.outWidth <= 0) return null
        var bmp = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample(bounds) }) ?: return null
        bmp = scale(bmp)
        // The angle comes from the original file's EXIF tag and is applied after scaling; mirrored
        // orientations and read errors count as 0.
        val angle = try {
            when (ExifInterface(f.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (e: Exception) { 0f }
        if (angle != 0f) {
            val w = bmp.width; val h = bmp.height
            bmp = android.graphics.Bitmap.createBitmap(bmp, 0, 0, w, h, Matrix().apply { postRotate(angle) }, true)
        }
        return jpeg(bmp)
    }

    companion object {
        const val EXTRA_ID = "orderId"
        /**
         * onActivityResult treats any code other than REQ_CAMERA as a gallery result.
         */
        private const val REQ_CAMERA = 31
        private const val REQ_GALLERY = 32
        private const val MAX_SIDE = 1600
    }
}
