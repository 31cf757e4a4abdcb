package com.norbelix.vplayer.ui

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class BottomSheetShowListener(
    private val mBehavior: BottomSheetBehavior<*>,
    private val bottomSheetView: View) : DialogInterface.OnShowListener{
    /**
     * Peek height equals the sheet content height, so the sheet opens showing its whole content.
     */
    override fun onShow(di: DialogInterface?) {
        mBehavior.peekHeight = bottomSheetView.height
    }
}
