/*
 * Click listener that passes its stored set, index, activity and time, plus the clicked view, to
 * MainActivity.onSetItemClick.
 */
package ru.syrelio.driver

import android.view.View

class MainActivitySetClickListener(val set: Set<*>, val index: Int, val activity: MainActivity, val time: Long) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onSetItemClick(this.set, this.index, this.activity, this.time, view)
    }
}
