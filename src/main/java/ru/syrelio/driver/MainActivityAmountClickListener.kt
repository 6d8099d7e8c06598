/*
 * Click listener that passes its stored index, name, amount and activity, plus the clicked view,
 * to MainActivity.onAmountClick.
 */
package ru.syrelio.driver

import android.view.View

class MainActivityAmountClickListener(val index: Int, val name: String, val amount: Double, val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onAmountClick(this.index, this.name, this.amount, this.activity, view)
    }
}
