// Stand-in for Anko's Context helpers startActivity<T>(extras), toast and selector
// (org.jetbrains.anko), which no registry serves: written for this project from its callers, not the
// library's code. startActivity builds an explicit Intent with the pairs as extras; toast shows a
// short Toast; selector shows an AppCompat list dialog and reports the picked index.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** Starts activity [T]; each pair becomes an intent extra (Int, Long, String, Boolean or null). */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    putExtras(intent, params)
    startActivity(intent)
}

@PublishedApi
internal fun putExtras(intent: Intent, params: Array<out Pair<String, Any?>>) {
    for ((key, value) in params) {
        when (value) {
            null -> intent.putExtra(key, null as String?)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException(
                "startActivity: extra \"$key\" has an unsupported type ${value.javaClass.name}")
        }
    }
}

/** Shows [message] in a short Toast. */
fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

/** Shows a list dialog of [items]; tapping one calls [onClick] with the dialog and its index. */
fun Context.selector(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (DialogInterface, Int) -> Unit
) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
        .show()
}
