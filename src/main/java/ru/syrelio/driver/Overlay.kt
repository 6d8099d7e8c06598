/*
 * Shows a draggable floating icon and a full-width order card as overlay windows above other apps,
 * driven by repeated calls to update with the current offer JSON. update decides visibility:
 * without overlay permission or with the icon off, everything is removed. Otherwise the icon is
 * ensured and the card is shown, kept or removed depending on the offer. The card is rebuilt only
 * when the order id changes, and a main-thread ticker refreshes its countdown every 500 ms until
 * hideCard cancels it. Taps on the icon or card call onOpen, and the card's two buttons pass the
 * order id to onDecline or onAccept.
 */
package ru.syrelio.driver

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * «Поверх других приложений»: плавающий значок (перетаскивается) + карточка заказа поверх любого
 * приложения. Тап по карточке вызывает onOpen; кнопки вызывают onDecline/onAccept.
 */
class Overlay(base: Context) {
    private val wm = base.getSystemService(WindowManager::class.java)
    /**
     * The countdown is posted to and cancelled on this one main-thread handler, so removeCallbacks
     * in hideCard reaches the pending ticker.
     */
    private val main = Handler(Looper.getMainLooper())
    private val ctx = ThemeMode.wrap(base)
    private var bubble: View? = null
    private var bubbleParams: WindowManager.LayoutParams? = null
    private var card: LinearLayout? = null
    private var timerText: TextView? = null
    /**
     * Id of the order on screen, or -1 when no card is attached; showCard compares against it to
     * skip rebuilding the same card.
     */
    private var cardOfferId = -1L
    /**
     * Offer deadline in epoch milliseconds, as read from the offer; the ticker compares it with
     * the local clock plus Store.clockSkew.
     */
    private var expiresAt = 0L

    /**
     * Callbacks default to no-ops so the overlay can run before the owner assigns them.
     */
    var onOpen: () -> Unit = {}
    var onAccept: (Long) -> Unit = {}
    var onDecline: (Long) -> Unit = {}

    /**
     * TYPE_APPLICATION_OVERLAY windows can only be added with this permission, so update checks it
     * on every call.
     */
    fun allowed() = Settings.canDrawOverlays(ctx)

    /** Без разрешения на наложение или при showBubble = false всё скрыто. */
    fun update(showBubble: Boolean, offer: JSONObject?) {
        // hideAll also drops the card, so turning the icon off hides a pending offer too.
        if (!allowed() || !showBubble) { hideAll(); return }
        showBubble()
        if (offer != null) showCard(offer) else hideCard()
    }

    /**
     * The card goes first, then the icon; a removeView exception is ignored and the field is
     * cleared anyway.
     */
    fun hideAll() { hideCard(); bubble?.let { try { wm.removeView(it) } catch (_: Exception) {} }; bubble = null }

    /**
     * Truncates rather than rounds: 14 dp at density 2.75 gives 38.5, stored as 38 px.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and touches outside the window
     * pass through to it.
     */
    private fun params(w: Int, h: Int) = WindowManager.LayoutParams(
        w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT)

    // ── значок: перетаскиваемый; тап (без сдвига) вызывает onOpen ───────────────────────────────
    private fun showBubble() {
        // Repeated update calls reuse the existing icon instead of stacking new windows.
        if (bubble != null) return
        val v = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_notify)
            setColorFilter(ctx.getColor(R.color.ink))
            setBackgroundResource(R.drawable.bg_bubble)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            contentDescription = "Открыть «Пример Такси»"
            elevation = dp(6).toFloat()
        }
        // With TOP|START gravity, x and y are pixel offsets from the top-left corner; the icon
        // starts at the left edge, 220 dp down.
        val p = params(dp(60), dp(60)).apply { gravity = Gravity.TOP or Gravity.START; x = 0; y = dp(220) }
        // Drag state lives in the listener's closure, one set per icon instance.
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var moved = false
        v.setOnTouchListener { _, e ->
            when (e.action) {
                // Returning true on DOWN is what makes the view receive the following MOVE and UP
                // events.
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = p.x; startY = p.y; moved = false; true }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downX; val dy = e.rawY - downY
                    // At density 2.0 the threshold is 16 px; once crossed, the gesture counts as a
                    // drag for the rest of the touch.
                    if (abs(dx) > dp(8) || abs(dy) > dp(8)) moved = true
                    // The icon follows the finger even below the threshold, so small jitter still
                    // moves it while remaining a tap.
                    p.x = startX + dx.toInt(); p.y = startY + dy.toInt()
                    try { wm.updateViewLayout(v, p) } catch (_: Exception) {}; true
                }
                MotionEvent.ACTION_UP -> { if (!moved) onOpen(); true }
                else -> false
            }
        }
        // On failure bubble stays null, so the next update tries to add the icon again.
        try { wm.addView(v, p); bubble = v; bubbleParams = p } catch (_: Exception) { bubble = null }
    }

    // ── карточка (полноширинная сверху): клик вне кнопок → onOpen ───────────────────────────────
    private fun hideCard() {
        card?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        // Resetting the id lets the next offer build a fresh card, even one with the same id.
        card = null; cardOfferId = -1L; timerText = null
        main.removeCallbacks(ticker)
    }

    private val ticker: Runnable = object : Runnable {
        override fun run() {
            // Integer division truncates: 12,700 ms remaining shows "12 с", and a passed deadline
            // is clamped to 0.
            val left = maxOf(0L, (expiresAt - (System.currentTimeMillis() + Store.clockSkew)) / 1000)
            timerText?.text = "${left} с"
            // Reschedules itself only while a card exists, so the loop ends once the card is
            // removed.
            if (card != null) main.postDelayed(this, 500)
        }
    }

    private fun text(s: String, sp: Float, color: Int, bold: Boolean) = TextView(ctx).apply {
        text = s; textSize = sp; setTextColor(ctx.getColor(color))
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun btn(label: String, primary: Boolean, onClick: () -> Unit) = Button(ctx).apply {
        // Clearing stateListAnimator removes the default button elevation and press shadow.
        text = label; isAllCaps = false; stateListAnimator = null
        setBackgroundResource(if (primary) R.drawable.bg_btn_primary else R.drawable.bg_btn_outline)
        setTextColor(ctx.getColor(if (primary) R.color.ink else R.color.text))
        textSize = 16f; typeface = Typeface.DEFAULT_BOLD; maxLines = 1; isSingleLine = true
        setPadding(dp(6), 0, dp(6), 0); minWidth = 0; minimumWidth = 0
        setOnClickListener { onClick() }
    }

    private fun showCard(offer: JSONObject) {
        // An offer without an "order" object leaves the current card untouched.
        val o = offer.optJSONObject("order") ?: return
        val id = o.optLong("id")
        // Read before the id check, so a repeat of the same order can move the deadline the
        // running ticker uses.
        expiresAt = offer.optLong("expiresAt")
        val toClient = offer.optJSONObject("toClient")
        if (id == cardOfferId) return   // это уже та же карточка — не пересоздаём, таймер продолжает идти
        hideCard()
        cardOfferId = id

        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(18), dp(16), dp(18), dp(16))
            elevation = dp(10).toFloat()
            isClickable = true
            setOnClickListener { onOpen() }   // тап по карточке ⇒ onOpen
        }

        // шапка: метка + таймер
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // A non-null svcTag is shown in the accent colour; otherwise the muted fallback label
        // appears, and weight 1 pushes the timer to the right edge.
        head.addView(text(svcTag(o) ?: "Новый заказ", 14f, if (svcTag(o) != null) R.color.accent_text else R.color.muted, true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        timerText = text("", 14f, R.color.ink, true).apply {
            setPadding(dp(10), dp(3), dp(10), dp(3))
            background = GradientDrawable().apply { setColor(ctx.getColor(R.color.accent)); cornerRadius = dp(12).toFloat() }
        }
        head.addView(timerText); box.addView(head)

        // цена + ночной бейдж
        val priceRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(2), 0, 0) }
        val priceText = rub(o.opt("price"))
        // isNull is true for both a missing key and JSON null; in either case the fixed label
        // replaces the formatted price.
        val mainPrice = if (o.isNull("price")) "По тарифу" else priceText
        priceRow.addView(text(mainPrice, 34f, R.color.text, true))
        val nightPct = o.optDouble("nightPct", 0.0)
        // The badge shows a truncated percent: 12.5 becomes "+12%".
        if (nightPct > 0) {
            val nightBadge = text("ночной +${nightPct.toInt()}%", 13f, R.color.night_text, true).apply {
                setPadding(dp(8), dp(3), dp(8), dp(3))
                background = GradientDrawable().apply { setColor(ctx.getColor(R.color.night_bg)); cornerRadius = dp(8).toFloat() }
            }
            priceRow.addView(nightBadge, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(10) })
        }
        box.addView(priceRow)

        fun addr(dot: Int, s: String, bold: Boolean) = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(4), 0, 0)
            addView(View(ctx).apply { background = GradientDrawable().apply { setColor(dot); cornerRadius = dp(5).toFloat() } },
                LinearLayout.LayoutParams(dp(10), dp(10)))
            addView(text(s, 16f, R.color.text, bold).apply { setPadding(dp(10), 0, 0, 0); maxLines = 2 })
        }
        // The pickup row always appears, empty when fromAddr is absent, while the destination row
        // is added only when present.
        box.addView(addr(ctx.getColor(R.color.ok), str(o, "fromAddr") ?: "", true).apply { setPadding(0, dp(8), 0, 0) })
        str(o, "toAddr")?.let { box.addView(addr(ctx.getColor(R.color.danger), it, false)) }
        toClient?.let {
            // The Russian locale uses a decimal comma, so 3.46 km prints as "3,5 км".
            val kmStr = String.format(Locale("ru"), "До клиента %d мин · %.1f км", it.optInt("min"), it.optDouble("km"))
            box.addView(text(kmStr, 15f, R.color.accent_text, true).apply { setPadding(0, dp(6), 0, 0) })
        }

        // подсказка: что произойдёт по тапу
        box.addView(text("Нажмите сюда — откроется заказ в приложении ›", 13f, R.color.accent_text, true).apply { setPadding(0, dp(8), 0, 0) })

        // кнопки Пропустить/Принять
        val btns = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(10), 0, 0) }
        // Buttons consume their own clicks, so they do not trigger the card's onOpen; weights 1
        // and 1.5 split the row 40/60 after the margin.
        btns.addView(btn("Пропустить", false) { onDecline(id) }, LinearLayout.LayoutParams(0, dp(52), 1f))
        btns.addView(btn("Принять", true) { onAccept(id) }, LinearLayout.LayoutParams(0, dp(52), 1.5f).apply { marginStart = dp(10) })
        box.addView(btns)

        // на всю ширину, сверху с отступом
        val p = params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // With TOP gravity and full width, y places the card 40 dp below the top edge.
            gravity = Gravity.TOP
            y = dp(40)
            horizontalMargin = 0f
        }
        // обёртка с отступами по краям
        val wrap = LinearLayout(ctx).apply {
            setPadding(dp(10), 0, dp(10), 0)
            addView(box, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // card holds the outer wrapper, which is what hideCard removes; the ticker starts only
        // after a successful add, and a failure resets the id so the next update retries.
        try { wm.addView(wrap, p); card = wrap; main.post(ticker) } catch (_: Exception) { card = null; cardOfferId = -1L }
    }
}
