/*
 * Calls onChange with the field text trimmed at both ends after every edit, passing an empty
 * string when the text is null.
 */
package ru.syrelio.driver

import android.text.Editable
import android.text.TextWatcher

// Отдаёт в onChange обрезанный по краям текст поля.
class OwnerFieldTextWatcher internal constructor(
    private val onChange: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) { onChange(s?.toString()?.trim() ?: "") }
}
