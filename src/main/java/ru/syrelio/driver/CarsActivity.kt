/*
 * The driver's cars: each with its colour, plate and year, the one in work marked. Tapping another
 * car makes it the working one; "Добавить машину" opens a form (car, colour, plate, year, owner)
 * that the service checks before the car can be used.
 */
package ru.syrelio.driver

import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import org.json.JSONObject

class CarsActivity : ScreenActivity() {
    private var inForm = false

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); load() }

    private fun load() {
        inForm = false; clear(); topBar("Мои машины")
        box.addView(text("Загрузка…", 15f, R.color.muted, false), lp(WRAP_CONTENT, 16))
        Api.call(this, "GET", "/api/driver/cars") { r, err ->
            if (r == null) showError("Мои машины", err) { load() } else render(r)
        }
    }

    private fun render(r: JSONObject) {
        inForm = false; clear(); topBar("Мои машины")
        val arr = r.optJSONArray("cars")
        val c = card()
        if (arr == null || arr.length() == 0) c.addView(text("Машин пока нет", 15f, R.color.muted, false))
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr!!.getJSONObject(i)
            val title = listOfNotNull(o.str("car"), o.str("color")).joinToString(" ") +
                (if (o.optInt("year") > 0) ", ${o.optInt("year")} г." else "")
            val sub = listOfNotNull(o.str("plate")?.let { StickerActivity.plateFmt(it) },
                when { o.optBoolean("active") -> "в работе"; o.optString("status") == "pending" -> "на проверке"; else -> null }
            ).joinToString(" · ")
            listRow(c, title, sub, if (o.optBoolean("active")) R.color.accent else R.color.muted,
                if (o.optBoolean("active") || o.optString("status") == "pending") null else ({ select(o.optLong("id")) }))
        }
        box.addView(button("Добавить машину", true) { form() }, lp(50, 16))
    }

    private fun select(id: Long) {
        Api.call(this, "POST", "/api/driver/cars/$id/select", JSONObject()) { r, err ->
            if (r == null) toast(err) else { toast("Машина выбрана"); render(r) }
        }
    }

    private fun form() {
        inForm = true; clear(); topBar("Новая машина")
        val c = card(gap = 6)
        fun field(label: String, hint: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
            c.addView(text(label, 13.5f, R.color.muted, false))
            return EditText(this).apply { this.hint = hint; inputType = type; setSingleLine() }.also { c.addView(it) }
        }
        val car = field("Марка и модель", "Kia Rio")
        val color = field("Цвет", "белый")
        val plate = field("Госномер", "А123ВС77")
        val year = field("Год выпуска", "2019", InputType.TYPE_CLASS_NUMBER)
        var owner = ""
        field("Собственник", "ФИО владельца по СТС").addTextChangedListener(OwnerFieldTextWatcher { owner = it })
        bottomBar().addView(button("Отправить на проверку", true) {
            val body = JSONObject().put("car", car.text.toString().trim()).put("color", color.text.toString().trim())
                .put("plate", plate.text.toString().replace(" ", "").uppercase())
                .put("year", year.text.toString().toIntOrNull() ?: 0).put("owner", owner)
            when {
                body.optString("car").isEmpty() || body.optString("plate").isEmpty() -> toast("Укажите машину и госномер")
                body.optInt("year") !in 1980..2100 -> toast("Проверьте год выпуска")
                owner.isEmpty() -> toast("Укажите собственника")
                else -> Api.call(this, "POST", "/api/driver/cars", body) { r, err ->
                    if (r == null) toast(err) else { toast("Машина отправлена на проверку"); render(r) }
                }
            }
        }, lp(50))
    }

    @Deprecated("platform API")
    override fun onBackPressed() { if (inForm) load() else super.onBackPressed() }
}
