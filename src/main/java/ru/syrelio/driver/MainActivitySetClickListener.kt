/*
 * Click listener that passes its stored bought items, index, activity and order id, plus the
 * clicked view, to MainActivity.onSetItemClick.
 */
package ru.syrelio.driver

import android.view.View

class MainActivitySetClickListener(val bought: Set<Int>, val index: Int, val activity: MainActivity, val orderId: Long) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onSetItemClick(this.bought, this.index, this.activity, this.orderId, view)
    }
}
