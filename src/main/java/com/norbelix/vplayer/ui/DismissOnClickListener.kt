/*
 * Closes the clicked dialog; a null dialog is ignored.
 */
package com.norbelix.vplayer.ui

import android.content.DialogInterface

internal object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
