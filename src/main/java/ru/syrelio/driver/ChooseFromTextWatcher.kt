/*
 * After every edit, hands the current text as the query, with null becoming empty, to
 * chooseFromFill along with the dialog's layout, lists, label and pick callback.
 */
package ru.syrelio.driver

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

// Перестраивает список выбора по введённому тексту.
class ChooseFromTextWatcher internal constructor(
    private val layout: LinearLayout,
    private val top: List<String>,
    private val items: List<String>,
    private val otherLabel: String,
    private val activity: DocsActivity,
    private val dialog: AlertDialog,
    private val onPick: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Only this callback acts, so each change refills the whole list.
     */
    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString() ?: ""
        chooseFromFill(layout, top, items, otherLabel, activity, dialog, onPick, q)
    }
}
