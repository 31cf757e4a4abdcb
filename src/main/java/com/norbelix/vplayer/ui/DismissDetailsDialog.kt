/*
 * Dismisses the given details dialog, as a suspend extension on a coroutine scope.
 */
package com.norbelix.vplayer.ui

import android.app.AlertDialog
import android.view.View
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.dismissDetailsDialog(
    view: View,
    dialog: AlertDialog
) {
    dialog.dismiss()
}
