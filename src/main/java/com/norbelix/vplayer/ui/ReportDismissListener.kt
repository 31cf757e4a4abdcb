/*
 * Closes the dialog on any button. It keeps no state, so one shared instance serves every dialog.
 */
package com.norbelix.vplayer.ui

import android.content.DialogInterface

internal object ReportDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
