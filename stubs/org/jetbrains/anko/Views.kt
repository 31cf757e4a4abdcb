// Stand-in for Anko's view helpers find<T>(id) and TextView.textColor (org.jetbrains.anko), which no
// registry serves: written for this project from its callers, not the library's code.
package org.jetbrains.anko

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes

/** findViewById that fails loudly when the id is not in the activity's views. */
fun <T : View> Activity.find(@IdRes id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("no view with id $id in $this")

/** findViewById that fails loudly when the id is not in this view's tree. */
fun <T : View> View.find(@IdRes id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("no view with id $id in $this")

/** The text colour: reads currentTextColor, writes with setTextColor. */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
