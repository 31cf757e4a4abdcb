/*
 * When the dialog shows, sets the sheet's peek height to the view's current height, so the
 * collapsed sheet shows the whole view.
 */
package com.norbelix.vplayer.ui

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class BottomSheetShowListener (
    private val behavior: BottomSheetBehavior<*>,
    private val bottomSheetView: View
) : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface) {
        behavior.peekHeight = bottomSheetView.height
    }
}
