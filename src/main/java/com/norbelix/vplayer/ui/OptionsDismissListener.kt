/*
 * Singleton button handler whose only action is dismissing a non-null dialog.
 */
package com.norbelix.vplayer.ui

import android.content.DialogInterface

object OptionsDismissListener : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }

}
