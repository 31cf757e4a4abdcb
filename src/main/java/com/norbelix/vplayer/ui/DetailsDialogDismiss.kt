/*
 * Suspending extension on a coroutine scope that only dismisses the passed dialog.
 */
package com.norbelix.vplayer.ui

import android.app.AlertDialog
import android.view.View
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.dismissDetailsDialog(
        dialog: AlertDialog,
        rootView: View?){
    dialog.dismiss()
}
