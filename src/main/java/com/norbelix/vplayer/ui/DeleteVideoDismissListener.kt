/*
 * Singleton button handler that just dismisses its dialog, ignoring a null one.
 */
package com.norbelix.vplayer.ui

import android.content.DialogInterface

object DeleteVideoDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }

}
