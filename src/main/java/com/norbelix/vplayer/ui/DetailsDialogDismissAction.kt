/*
 * Suspending click handler, run in a CoroutineScope, that dismisses the held dialog and ignores
 * the clicked view.
 */
package com.norbelix.vplayer.ui

import android.app.AlertDialog
import android.view.View
import kotlinx.coroutines.CoroutineScope

class DetailsDialogDismissAction(private val dialog: AlertDialog) {

    suspend fun CoroutineScope.onClick(view: View) {
        dialog.dismiss()
    }
}
