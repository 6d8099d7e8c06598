/*
 * Runs a support-ticket screen in two modes chosen by the "id" extra: with no id it builds a form
 * for a new request (topic, optional trip, text, up to three photos), and with an id it shows the
 * conversation and a reply bar. load() decides the mode, fetches data through Api.call and hands
 * the JSON to renderNew() or renderTicket(), each of which clears the screen and rebuilds it from
 * the fields. Mutable fields such as topic, draft, photos and sending carry the form state across
 * these rebuilds. After send() creates a ticket it stores the new id and uploads the queued photos
 * one at a time, so later loads switch to conversation mode.
 */
package ru.syrelio.driver

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

class TicketActivity : ScreenActivity() {
    /**
     * Ticket id; 0 means new-ticket mode, and send() replaces it with the server-assigned id.
     */
    private var id = 0L
    /**
     * Support data (topics and recent orders) for the new-ticket form; once set, load() does not
     * fetch it again.
     */
    private var support: JSONObject? = null
    /**
     * Last ticket JSON received; load() only shows a full-screen error while this is still null.
     */
    private var ticket: JSONObject? = null
    private var topic: String? = null
    private var orderId = 0L
    /**
     * orderId 0 with a null orderTitle means no trip is attached.
     */
    private var orderTitle: String? = null
    private var input: EditText? = null
    /**
     * Text of the form's EditText, saved before each rebuild so the new EditText can be refilled
     * with it.
     */
    private var draft = ""
    /**
     * Set while a request is in flight; send() and reply() ignore taps while it is true.
     */
    private var sending = false
    /**
     * JPEG bytes from jpeg() waiting to be sent with a new ticket; the form hides the add button
     * once there are three.
     */
    private val photos = ArrayList<ByteArray>()
    private val fmt = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru")).withZone(ZoneId.systemDefault())

    /**
     * Store listener: reloads an open ticket whenever the state reports a positive "tickets" count
     * in "inbox"; in new-ticket mode it does nothing.
     */
    private val onState: () -> Unit = {
        val n = Store.state?.optJSONObject("inbox")?.optInt("tickets") ?: 0
        if (id > 0 && n > 0) load()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getLongExtra("id", 0)
    }

    /**
     * The listener is registered only while the screen is in the foreground, and each resume
     * reloads.
     */
    override fun onResume() {
        super.onResume()
        Store.addListener(onState)
        load()
    }

    override fun onPause() {
        Store.removeListener(onState)
        super.onPause()
    }

    /**
     * Formats an ISO-8601 instant in the device zone; a null or unparsable value gives an empty
     * string instead of an error.
     */
    private fun time(iso: String?): String = try {
        fmt.format(Instant.parse(iso!!))
    } catch (_: Exception) {
        ""
    }

    /**
     * In ticket mode it always refetches; in new-ticket mode it fetches support data only once.
     * That early return keeps a half-filled form intact when the screen resumes after the photo
     * picker.
     */
    private fun load() {
        if (id > 0) {
            Api.call(this, "GET", "/api/driver/tickets/$id") { res, err ->
                if (res == null) {
                    // If a ticket is already on screen, a failed refresh leaves it as is without
                    // any message.
                    if (ticket == null) showError("Обращение", err) { load() }
                    return@call
                }
                ticket = res
                renderTicket(res)
            }
            return
        }
        if (support != null) return
        clear()
        topBar("Новое обращение")
        box.addView(text("Загрузка…", 16f, R.color.muted, false), lp(WRAP_CONTENT, 16))
        Api.call(this, "GET", "/api/driver/support") { res, err ->
            if (res == null) {
                showError("Новое обращение", err) { load() }
                return@call
            }
            support = res
            renderNew()
        }
    }

    /**
     * Rebuilds the whole new-ticket form from the fields; every choice (topic, trip, photo add or
     * remove) updates a field and calls this again.
     */
    private fun renderNew() {
        val sup = support ?: return
        // Read before clear() so text typed since the last rebuild survives.
        input?.let { draft = it.text.toString() }
        clear()
        topBar("Новое обращение")

        box.addView(text("О ЧЁМ?", 13f, R.color.muted, true), lp(WRAP_CONTENT, 14))
        val topics = sup.optJSONArray("topics")
        var row: LinearLayout? = null
        // Topics go two per row: an even index starts a new row and an odd one gets a left margin.
        // With three topics, rows hold [0, 1] and [2], and the last button fills its row by
        // weight.
        for (i in 0 until (topics?.length() ?: 0)) {
            val t = topics!!.getString(i)
            if (i % 2 == 0) {
                row = LinearLayout(this).also {
                    it.orientation = LinearLayout.HORIZONTAL
                    box.addView(it, lp(WRAP_CONTENT, 8))
                }
            }
            // The chosen topic is drawn highlighted because t == topic is passed as the button's
            // second argument.
            val b = button(t, t == topic) {
                topic = t
                renderNew()
            }
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            row!!.addView(b, LinearLayout.LayoutParams(0, dp(44), 1f).also { lp ->
                if (i % 2 == 1) lp.marginStart = dp(8)
            })
        }

        val orders = sup.optJSONArray("orders")
        if (orders != null && orders.length() > 0) {
            box.addView(text("ПОЕЗДКА (НЕОБЯЗАТЕЛЬНО)", 13f, R.color.muted, true), lp(WRAP_CONTENT, 18))
            box.addView(
                button(orderTitle ?: "Выбрать поездку ›", false) { pickOrder() }.apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(dp(16), 0, dp(16), 0)
                },
                lp(48, 8),
            )
        }

        box.addView(text("ОПИШИТЕ, ЧТО СЛУЧИЛОСЬ", 13f, R.color.muted, true), lp(WRAP_CONTENT, 18))
        input = EditText(this).also {
            it.setText(draft)
            it.hint = "Например: пассажир оплатил картой, а деньги не пришли"
            it.setTextColor(getColor(R.color.text))
            it.setHintTextColor(getColor(R.color.muted))
            it.setBackgroundResource(R.drawable.bg_field)
            it.setPadding(dp(14), dp(12), dp(14), dp(12))
            it.minLines = 5
            it.gravity = Gravity.TOP or Gravity.START
            it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            box.addView(it, lp(WRAP_CONTENT, 8))
        }

        box.addView(text("ФОТО (ДО 3, НЕОБЯЗАТЕЛЬНО)", 13f, R.color.muted, true), lp(WRAP_CONTENT, 18))
        val photoRow = LinearLayout(this)
        photoRow.orientation = LinearLayout.HORIZONTAL
        // Each thumbnail removes its own index on tap. The captured i stays valid because the row
        // is rebuilt right after each removal.
        photos.forEachIndexed { i, jpg ->
            val img = ImageView(this)
            img.setImageBitmap(BitmapFactory.decodeByteArray(jpg, 0, jpg.size))
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            img.isClickable = true
            img.setOnClickListener {
                photos.removeAt(i)
                renderNew()
            }
            img.contentDescription = "Убрать фото"
            photoRow.addView(img, LinearLayout.LayoutParams(dp(68), dp(68)).apply { marginEnd = dp(8) })
        }
        if (photos.size < 3) {
            val add = text("＋", 28f, R.color.muted, false).apply {
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_field)
                isClickable = true
                contentDescription = "Добавить фото"
                setOnClickListener { pickPhoto() }
            }
            photoRow.addView(add, LinearLayout.LayoutParams(dp(68), dp(68)))
        }
        box.addView(photoRow, lp(WRAP_CONTENT, 8))
        if (photos.isNotEmpty()) {
            box.addView(text("Нажмите на фото, чтобы убрать", 12.5f, R.color.muted, false), lp(WRAP_CONTENT, 4))
        }

        // The bottom bar is emptied first so repeated rebuilds do not stack send buttons.
        bottomBar().apply {
            removeAllViews()
            addView(
                button(if (sending) "Отправляю…" else "Отправить", true) { send() },
                lp(52, 0),
            )
        }
    }

    /**
     * Lists recent orders with a "no trip" item in front. The dialog index w is shifted by one, so
     * w = 2 selects list[1].
     */
    private fun pickOrder() {
        val sup = support ?: return
        val orders = sup.optJSONArray("orders") ?: return
        val list = (0 until orders.length()).map { orders.getJSONObject(it) }
        val names = list.map { o ->
            "${time(str(o, "createdAt"))} · ${str(o, "from") ?: ""}${str(o, "to")?.let { " → $it" } ?: ""} · ${rub(o.opt("price"))}"
        }
        AlertDialog.Builder(this)
            .setTitle("Какая поездка?")
            .setItems((listOf("Без поездки") + names).toTypedArray()) { _, w ->
                if (w == 0) {
                    orderId = 0
                    orderTitle = null
                } else {
                    orderId = list[w - 1].optLong("id")
                    orderTitle = names[w - 1]
                }
                renderNew()
            }
            .show()
    }

    /**
     * Saves the draft first because the picker result triggers a rebuild. A missing picker app
     * throws, and that exception is caught.
     */
    private fun pickPhoto() {
        input?.let { draft = it.text.toString() }
        try {
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                REQ_PHOTO,
            )
        } catch (_: Exception) {
            toast("Не нашлось приложения с фото")
        }
    }

    @Deprecated("platform API")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from other request codes, and cancelled picks, are ignored.
        if (requestCode != REQ_PHOTO || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        // Any failure while decoding, including out-of-memory errors caught as Throwable, is
        // reported as a photo that cannot be opened.
        val bytes = try {
            jpeg(uri)
        } catch (_: Throwable) {
            null
        }
        if (bytes == null) {
            toast("Не удалось открыть фото")
            return
        }
        // In ticket mode the photo goes straight to the server and the conversation is reloaded;
        // in new-ticket mode it is queued until send().
        if (id > 0) {
            upload(bytes) { load() }
        } else {
            photos.add(bytes)
            renderNew()
        }
    }

    /**
     * Re-encodes the picked image as JPEG at quality 82 with its longest side at most 1600 px. The
     * first pass reads only the bounds, the second decodes with a power-of-two subsample, and a
     * final scale trims any excess. For 4000×3000, sample becomes 2 (2000 ≥ 1600, 1000 < 1600),
     * decoding gives 2000×1500, and k = 0.8 scales it to 1600×1200.
     */
    private fun jpeg(uri: Uri): ByteArray? {
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
        // No positive width means the stream could not be opened or is not a readable image.
        if (opt.outWidth <= 0) return null
        var sample = 1
        while (max(opt.outWidth, opt.outHeight) / (sample * 2) >= 1600) sample *= 2
        var bmp = contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        val longest = max(bmp.width, bmp.height)
        if (longest > 1600) {
            val k = 1600f / longest
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true)
        }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
        return out.toByteArray()
    }

    /**
     * Sends the raw JPEG bytes in a PUT to the current ticket id. done() runs even when the upload
     * fails, after a toast, so a queue keeps moving.
     */
    private fun upload(jpg: ByteArray, done: () -> Unit) {
        Api.request(this, "PUT", "/api/driver/tickets/$id/photo", null, jpg, null) { _, err ->
            if (err != null) toast(err)
            done()
        }
    }

    /**
     * Checks run before sending is set, so a validation failure leaves the form usable. A topic is
     * required, and the trimmed text must have at least 3 characters.
     */
    private fun send() {
        if (sending) return
        val msg = input?.text?.toString()?.trim().orEmpty()
        if (topic == null) {
            toast("Выберите, о чём обращение")
            return
        }
        if (msg.length < 3) {
            toast("Опишите, что случилось")
            return
        }
        sending = true
        draft = msg
        // Rebuilds so the button shows the in-progress label while the request runs.
        renderNew()
        val body = JSONObject().put("topic", topic).put("text", msg)
        if (orderId > 0) body.put("orderId", orderId)
        Api.call(this, "POST", "/api/driver/tickets", body) { res, err ->
            if (res == null) {
                sending = false
                toast(err)
                renderNew()
                return@call
            }
            // Switches this screen to ticket mode; the final load() then shows the conversation
            // instead of the form.
            id = res.optLong("id")
            // A copy, so the sequential uploads consume their own list rather than the photos
            // field.
            val queue = ArrayList(photos)
            // Uploads the queued photos one after another, then shows the created ticket
            fun next() {
                if (queue.isEmpty()) {
                    sending = false
                    toast("Отправлено. Ответ придёт сюда, на «Поддержка» загорится отметка.")
                    // The sent text must not come back as an unsent reply in renderTicket().
                    input?.setText("")
                    load()
                    return
                }
                val jpg = queue.removeAt(0)
                upload(jpg) { next() }
            }
            next()
        }
    }

    /**
     * Rebuilds the conversation view. Unsent reply text is captured before clear() and put into
     * the new input field.
     */
    private fun renderTicket(t: JSONObject) {
        val draftNow = input?.text?.toString().orEmpty()
        clear()
        topBar("Обращение № ${t.optLong("id")}")
        box.addView(
            text(
                "${t.optString("topic")} · ${t.optString("statusTitle")}",
                14f,
                if (t.optString("status") == "answered") R.color.ok else R.color.muted,
                true,
            ),
            lp(WRAP_CONTENT, 4),
        )
        t.optJSONObject("order")?.let { o ->
            box.addView(
                text("Поездка: ${str(o, "from") ?: ""}${str(o, "to")?.let { " → $it" } ?: ""} · ${rub(o.opt("price"))} · ${time(str(o, "createdAt"))}", 13f, R.color.muted, false),
                lp(WRAP_CONTENT, 4),
            )
        }
        // Staff messages align left with a 48 dp gap on the right and get a header; the driver's
        // own align right. Photo messages show a fixed label instead of their text.
        for (i in 0 until (t.optJSONArray("messages")?.length() ?: 0)) {
            val m = t.optJSONArray("messages")!!.getJSONObject(i)
            val staff = m.optBoolean("staff")
            val b = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(9), dp(12), dp(9))
                background = GradientDrawable().apply {
                    setColor(getColor(if (staff) R.color.surface2 else R.color.warn_bg))
                    cornerRadius = dp(16).toFloat()
                }
            }
            if (staff) b.addView(text("Поддержка «Леон»", 12f, R.color.accent_text, true))
            val body = if (m.optBoolean("photo")) "📷 Фото отправлено" else m.optString("text")
            b.addView(text(body, 15f, R.color.text, false).apply { setTextIsSelectable(true) })
            b.addView(text(time(str(m, "createdAt")), 11.5f, R.color.muted, false).apply { setPadding(0, dp(3), 0, 0) })
            box.addView(
                b,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(8)
                    gravity = if (staff) Gravity.START else Gravity.END
                    if (staff) marginEnd = dp(48) else marginStart = dp(48)
                },
            )
        }

        // Only "answered" offers the solved/not-solved choice, and "closed" shows a note. Other
        // statuses add nothing here.
        when (t.optString("status")) {
            "answered" -> {
                card(box, 14).apply {
                    addView(text("Вопрос решён?", 16f, R.color.text, true).apply { gravity = Gravity.CENTER })
                    addView(
                        LinearLayout(this@TicketActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            addView(button("Да, спасибо", true) { close(true) }, LinearLayout.LayoutParams(0, dp(44), 1f))
                            addView(
                                button("Нет", false) { close(false) },
                                LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(8) },
                            )
                        },
                        lp(WRAP_CONTENT, 10),
                    )
                }
            }
            "closed" -> box.addView(
                text("Обращение закрыто. Если вопрос остался — напишите ниже, и оно откроется снова.", 13f, R.color.muted, false),
                lp(WRAP_CONTENT, 14),
            )
        }

        bottomBar().apply {
            removeAllViews()
            addView(
                LinearLayout(this@TicketActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        text("📎", 22f, R.color.muted, false).apply {
                            gravity = Gravity.CENTER
                            isClickable = true
                            contentDescription = "Добавить фото"
                            setOnClickListener { pickPhoto() }
                        },
                        LinearLayout.LayoutParams(dp(44), dp(48)),
                    )
                    // input is replaced here, so reply() and the next rebuild read this field.
                    input = EditText(this@TicketActivity).also { f ->
                        f.setText(draftNow)
                        f.hint = "Сообщение…"
                        f.setTextColor(getColor(R.color.text))
                        f.setHintTextColor(getColor(R.color.muted))
                        f.setBackgroundResource(R.drawable.bg_field)
                        f.setPadding(dp(14), dp(10), dp(14), dp(10))
                        f.maxLines = 4
                        f.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        addView(f, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    }
                    addView(
                        text("➤", 18f, R.color.ink, true).apply {
                            gravity = Gravity.CENTER
                            background = ScreenActivity.circle(getColor(R.color.accent), dp(46))
                            isClickable = true
                            contentDescription = "Отправить"
                            setOnClickListener { reply() }
                        },
                        LinearLayout.LayoutParams(dp(46), dp(46)).apply { marginStart = dp(8) },
                    )
                },
                lp(WRAP_CONTENT, 0),
            )
        }
        // Posted so the scroll runs after layout and lands on the newest message.
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * Ignores empty text and taps while a reply is in flight. sending is reset before the result
     * check, so a failure allows another try and the typed text is kept.
     */
    private fun reply() {
        val f = input ?: return
        val msg = f.text.toString().trim()
        if (msg.isEmpty() || sending) return
        sending = true
        Api.call(this, "POST", "/api/driver/tickets/$id/message", JSONObject().put("text", msg)) { res, err ->
            sending = false
            if (res == null) {
                toast(err)
                return@call
            }
            // Clearing the old field before renderTicket() means the rebuilt input starts empty.
            f.setText("")
            ticket = res
            renderTicket(res)
        }
    }

    /**
     * Sends whether the driver marked the issue solved and redraws from the ticket returned by the
     * server. A "no" answer adds a prompt to write what is still wrong.
     */
    private fun close(solved: Boolean) {
        Api.call(this, "POST", "/api/driver/tickets/$id/close", JSONObject().put("solved", solved)) { res, err ->
            if (res == null) {
                toast(err)
                return@call
            }
            if (!solved) toast("Напишите, что осталось не так — поддержка ответит")
            ticket = res
            renderTicket(res)
        }
    }

    companion object {
        /**
         * Request code that onActivityResult() uses to recognise the photo picker's result.
         */
        private const val REQ_PHOTO = 51
    }
}
