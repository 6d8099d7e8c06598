/*
 * Keeps the driver app's live data in one process-wide object: the latest server state JSON, the
 * connection flag, the general and per-order chats, the phone's own location and the server clock
 * offset. Most mutators change data and then call notifyListeners, which runs every registered
 * listener. Single-slot callbacks such as onCancelled, onLocation, onAuthLost and onUpdateRequired
 * carry one-off events. The getters at the end read fields out of state and fall back to defaults
 * when state is null.
 */
package ru.syrelio.driver

import android.content.Context
import android.content.Intent

import org.json.JSONArray
import org.json.JSONObject

object Store {
    var state: JSONObject? = null; private set
    var connected = false; private set
    val chat = ArrayList<JSONObject>()            // общий чат
    var orderChatId = -1L; private set
    val orderChat = ArrayList<JSONObject>()   // чат по заказу
    var onCancelled: ((String) -> Unit)? = null
    var onLocation: (() -> Unit)? = null            // моё местоположение обновилось
    var activityVisible = false; private set        // экран открыт
    var orderChatOpen = false                       // открыт чат заказа
    var mySpeed = 0f; private set                     // мои скорость/курс
    var myBearing = -1f; private set
    var chatVisible = false                          // экран чата открыт → сообщения не считаем непрочитанными
    var chatUnread = 0                               // непрочитано в чате
    var onAuthLost: (() -> Unit)? = null            // сессия потеряна
    var myLoc: DoubleArray? = null; private set     // последние мои координаты
    var clockSkew = 0L; private set                 // разница часов сервера и телефона (мс)
    var onUpdateRequired: ((String) -> Unit)? = null // сервер требует обновить приложение
    var updateMessage: String? = null; private set

    fun updateRequired(msg: String) {
        updateMessage = msg; onUpdateRequired?.invoke(msg)
    }
    fun clearUpdate() { updateMessage = null }

    fun setOrderChat(orderId: Long, list: JSONArray) {
        orderChatId = orderId; orderChat.clear()
        for (i in 0 until list.length()) orderChat.add(list.getJSONObject(i))
        notifyListeners()
    }

    // сообщение другого заказа сбрасывает чат; дубликаты по id не добавляются
    fun addOrderMsg(m: JSONObject) {
        val oid = m.optLong("orderId")
        // A message for another order resets the chat: with orderChatId 5, a message with orderId
        // 7 clears the list, sets the id to 7 and becomes the only entry.
        if (oid != orderChatId) { orderChatId = oid; orderChat.clear() }
        // optLong gives 0 for a missing id, so only the first message without an id is kept.
        if (orderChat.none { it.optLong("id") == m.optLong("id") }) orderChat.add(m)
        notifyListeners()
    }

    fun setMyLocation(lat: Double, lng: Double, bearing: Float = -1f, speed: Float = 0f) {
        // Only onLocation fires here; registered listeners are not notified.
        myLoc = doubleArrayOf(lat, lng); myBearing = bearing; mySpeed = speed; onLocation?.invoke()
    }

    fun setActivityVisible(v: Boolean) {
        activityVisible = v; notifyListeners()
    }

    // принудительно оповестить подписчиков
    fun poke() {
        notifyListeners()
    }

    /**
     * LinkedHashSet keeps registration order and ignores the same lambda added twice; removal
     * needs that same lambda instance.
     */
    private val listeners = LinkedHashSet<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    fun setState(s: JSONObject) {
        state = s
        val st = s.optLong("serverTime", 0)
        // If the server clock reads 1_000_500 and the phone reads 1_000_000, clockSkew becomes
        // 500. A missing or zero serverTime keeps the previous skew.
        if (st > 0) clockSkew = st - System.currentTimeMillis()   // сверяем часы телефона с сервером
        notifyListeners()
    }
    /**
     * Listeners run only when the value actually changes.
     */
    fun setConnected(c: Boolean) { if (connected != c) { connected = c; notifyListeners() } }
    fun cancelled(reason: String) { onCancelled?.invoke(reason) }
    fun setChat(list: JSONArray) {
        chat.clear(); for (i in 0 until list.length()) chat.add(list.getJSONObject(i)); notifyListeners()
    }
    fun addChat(m: JSONObject) {
        val id = m.optLong("id")
        if (chat.any { it.optLong("id") == id }) return       // уже есть
        // The list is capped at 200 entries: adding a 201st message drops the oldest one at index
        // 0.
        chat.add(m); while (chat.size > 200) chat.removeAt(0)
        // Duplicates return earlier, so they never raise the unread count.
        if (!chatVisible) chatUnread++                        // чат открыт — считать прочитанным сразу
        notifyListeners()
    }
    // Удалить сообщение из чата
    fun deleteChat(id: Long) { chat.removeAll { it.optLong("id") == id }; notifyListeners() }
    // Сессия потеряна. Если это вход с другого телефона — сохраняем причину до takeLostReason.
    fun authLost(ctx: Context, reason: String? = null) {
        // The reason is stored only when it contains this phrase; takeLostReason reads it once and
        // then deletes it.
        if (reason != null && reason.contains("другом телефоне"))
            ctx.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("lost", reason).apply()
        Prefs.setToken(ctx, null); state = null; connected = false
        ctx.stopService(Intent(ctx, DriverService::class.java))
        onAuthLost?.invoke(); notifyListeners()
    }
    fun takeLostReason(ctx: Context): String? {
        val p = ctx.getSharedPreferences("auth", Context.MODE_PRIVATE)
        val r = p.getString("lost", null) ?: return null
        p.edit().remove("lost").apply(); return r
    }
    /**
     * No listeners are notified here, and the order chat, location and clock skew stay as they
     * were.
     */
    fun clear() { state = null; connected = false; chat.clear(); chatUnread = 0 }   // сбросить состояние и чат
    /**
     * Iterating over a copy lets a listener add or remove listeners while they are being called.
     */
    private fun notifyListeners() { listeners.toList().forEach { it() } }
    fun refresh() { notifyListeners() }

    val online get() = state?.optBoolean("online") ?: false
    val order get() = state?.optJSONObject("order")
    val offer get() = state?.optJSONObject("offer")
    /**
     * Defaults to true both when state is null and when the key is absent.
     */
    val auto get() = state?.optBoolean("auto", true) ?: true
}
