package com.norbelix.vplayer.ui

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal class BottomSheetShowListener(
    private val behavior: BottomSheetBehavior<*>,
    private val bottomSheetView: View
) :
    DialogInterface.OnShowListener {

    /**
     * The view's height is only measured once the dialog is shown, so the peek height is set here
     * to reveal the whole sheet.
     */
    override fun onShow(dialog: DialogInterface?) {
        behavior.peekHeight = bottomSheetView.height
    }

}
